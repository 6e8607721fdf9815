/*
 * Drives one Transaction through a chain of OrderState objects. process() picks the first state
 * from the transaction's current state. Each state does its work and calls setOrderState with the
 * next one. setOrderState passes each step through the BreakPoint gate, runs it, and fires the
 * ProcessCallback once the transaction reaches a terminal state. A serial number tags every log
 * line for the order.
 */
package com.callalin.platform.store.billing;

import android.app.Activity;

import com.callalin.core.toylog.ToyLog;

class Order
{
    private static final String TAG = Order.class.getName();

    /**
     * Static, so it is shared by every Order in the process; the first Order gets 1111 and each
     * later one gets the next value.
     */
    static private Integer g_serialNumberCounter = 1111;

    private Integer loggerSerialNumber = null;
    private Transaction transaction = null;
    private ProcessCallback processCallback = null;
    private Activity activity;

    Order(Transaction transaction)
    {
        this.transaction = transaction;

        this.loggerSerialNumber = generateSerialNumber();
    }

    void process(ProcessCallback callback)
    {
        ToyLog.d("==================================");

        this.processCallback = callback;
        // Resuming is keyed on the transaction state. For example, a Verified transaction skips
        // straight to finishing, and PaymentCompleted goes to the token refresh.
        switch (this.transaction.getState())
        {
            case Initialized:
                setOrderState(new OrderVendorCheckState());
                break;
            case PromotionInitialized:
                setOrderState(new OrderPromotionVendorCheckState());
                break;
            case VendorPurchased:
                setOrderState(new OrderPurchaseState());
                break;
            case PaymentCompleted:
                setOrderState(new OrderRefreshTokenState());
                break;
            case Verified:
                setOrderState(new OrderFinishState());
                break;
            // Any other state, such as Issued or Finished, is rejected with
            // BillingInvalidTransactionStateError and routed to OrderFailState.
            default:
                ToyLog.e("In process, transaction state not matched. state:" + this.transaction.getState());
                transaction.setError(Error.createError(Constants.ErrorCode.BillingInvalidTransactionStateError));
                setOrderState(new OrderFailState());
                break;
        }
    }

    void setOrderState(final OrderState orderState)
    {
        // The gate is told whether the step is a completion step. If it returns an error, the
        // planned step is replaced by OrderCompleteState and the transaction is marked Canceled.
        BreakPoint.checkContinue(orderState.getClass().getSimpleName(), isCompletedOrderState(orderState), new BreakPoint.ActionCallback()
        {
            @Override
            public void onContinued(Error error)
            {
                OrderState processOrderState = orderState;
                if (error != null)
                {
                    transaction.setError(error);
                    transaction.setState(Transaction.State.Canceled);
                    processOrderState = new OrderCompleteState();
                }

                processOrderState(processOrderState);

                // Checked after the step's process() returns. If steps advance synchronously, a
                // nested setOrderState may already have reported. Nulling the callback keeps outer
                // frames from reporting the same transaction again, so it fires at most once.
                if (isCompletedTransactionState(transaction))
                {
                    if (processCallback != null)
                    {
                        processCallback.onCompleted(transaction);
                        processCallback = null;
                    }
                }
            }
        });
    }

    void processOrderState(final OrderState orderState)
    {
        // Runs before each step, even when orderState is null.
        Processor.willProcess(this.transaction);

        if (orderState != null)
        {
            ToyLog.d("--------------------------------");
            ToyLog.d("[Billing#" + getLoggerSerialNumber() + "] " + orderState.getClass().getSimpleName() + " will process.");
            ToyLog.d("[" + transaction + "]");

            orderState.process(this);
        }
    }

    /**
     * PaymentCompleted counts as terminal. So a transaction entering process() as PaymentCompleted
     * is reported as soon as the refresh step returns, unless that step moved it to another state.
     */
    boolean isCompletedTransactionState(Transaction transaction)
    {
        switch (transaction.getState())
        {
            case PaymentCompleted:
            case Finished:
            case Canceled:
            case Failed:
                return true;
            default:
                return false;
        }
    }

    boolean isCompletedOrderState(OrderState orderState)
    {
        return (orderState instanceof OrderCompletePaymentState || orderState instanceof OrderCompleteState);
    }

    Transaction getTransaction()
    {
        return transaction;
    }

    Integer getLoggerSerialNumber()
    {
        return loggerSerialNumber;
    }

    private Integer generateSerialNumber()
    {
        return g_serialNumberCounter++;
    }

    Activity getActivity()
    {
        return activity;
    }

    void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    interface ProcessCallback
    {
        void onCompleted(Transaction transaction);
    }
}
