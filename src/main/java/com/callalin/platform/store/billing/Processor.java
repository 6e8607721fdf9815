package com.callalin.platform.store.billing;

import com.callalin.core.toylog.ToyLog;

/**
 * Called before every order step, with the transaction as that step will find it.
 */
class Processor
{
    static void willProcess(Transaction transaction)
    {
        ToyLog.d("Billing will process", "state", transaction.getState(), "stampId", transaction.getStampId(), "error", transaction.getError());
    }
}
