package com.callalin.nexonanalyticssdk.exception;

/**
 * A failure of the SDK's log database.
 */
public class NxDatabaseException extends Exception {
    public NxDatabaseException(String message) {
        super(message);
    }
}
