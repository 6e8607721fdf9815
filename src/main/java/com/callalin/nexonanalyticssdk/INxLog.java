package com.callalin.nexonanalyticssdk;

import java.util.Map;

/**
 * A log handed to NexonAnalytics.enqueueNxLog: its type and its body.
 */
public interface INxLog {
    String getTypeName();

    Map getNxLogBody();
}
