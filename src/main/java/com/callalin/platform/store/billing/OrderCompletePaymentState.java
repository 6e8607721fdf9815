package com.callalin.platform.store.billing;

/**
 * Terminal step of a payment: the transaction is PaymentCompleted and waits for finish.
 */
class OrderCompletePaymentState extends OrderState
{
    @Override
    void process(Order order)
    {
    }
}
