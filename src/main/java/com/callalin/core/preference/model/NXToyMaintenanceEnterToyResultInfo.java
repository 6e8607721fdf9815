package com.callalin.core.preference.model;

/**
 * Maintenance information kept by NXToyCommonPreferenceController as JSON.
 */
public class NXToyMaintenanceEnterToyResultInfo {
}
