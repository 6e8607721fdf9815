package com.callalin.core.toylog.logger;

import com.callalin.core.toylog.constant.NXToyLogLevel;
import com.callalin.core.toylog.model.NXToyStackTraceInfo;

import java.util.Map;

/**
 * A destination for log entries. NXToyLogManager keeps at most one logger per class.
 */
public abstract class NXToyLogger {

    public abstract void addLog(NXToyLogLevel logLevel, String integrationTestCode, String message, Map features, NXToyStackTraceInfo stackTraceInfo);
}
