package com.callalin.core.toylog.constant;

/**
 * Log levels in rising order of their values. The plex logger keeps DEBUG and above.
 */
public enum NXToyLogLevel {
    VERBOSE(0),
    DEVELOP(1),
    DEBUG(2),
    INFO(3),
    ERROR(4);

    private final int value;

    NXToyLogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
