package com.callalin.platform.store.billing;

/**
 * Marks the transaction Failed; the error was set by the step that failed.
 */
class OrderFailState extends OrderState
{
    @Override
    void process(Order order)
    {
        order.getTransaction().setState(Transaction.State.Failed);
        order.setOrderState(new OrderCompleteState());
    }
}
