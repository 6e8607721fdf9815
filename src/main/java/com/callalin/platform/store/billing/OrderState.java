package com.callalin.platform.store.billing;

/**
 * One step of an Order. A step does its work and moves the order on with order.setOrderState.
 */
abstract class OrderState
{
    abstract void process(Order order);
}
