package com.callalin.platform.store;

/**
 * Unchecked, so the store can raise it where no throws clause is declared.
 */
public class NexonStoreException extends RuntimeException {
    public NexonStoreException(String message) {
        super(message);
    }
}
