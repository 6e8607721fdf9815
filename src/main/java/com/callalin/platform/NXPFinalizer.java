package com.callalin.platform;

/**
 * Held in a static "finalizer" field by each SDK singleton. NXPDisposalUtil calls finalize() to drop
 * the instance, so the next getInstance builds a fresh one.
 */
public abstract class NXPFinalizer {

    @Override
    public abstract void finalize();
}
