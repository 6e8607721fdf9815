package com.callalin.platform.store.billing;

/**
 * Terminal step: the transaction already holds its final state, so nothing is left to do.
 */
class OrderCompleteState extends OrderState
{
    @Override
    void process(Order order)
    {
    }
}
