package com.callalin.platform.store.billing;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.internal.Utility;

/**
 * Entry for a stamp the server reports paid but not finished: it is complete as it is when it
 * carries its stamp token, which the game needs for finish.
 */
class OrderRefreshTokenState extends OrderState
{
    @Override
    void process(Order order)
    {
        Transaction transaction = order.getTransaction();

        ToyLog.d("[Billing#" + order.getLoggerSerialNumber() + "] stampId:" + transaction.getStampId());

        if (Utility.isNullOrEmpty(transaction.getStampId()) || Utility.isNullOrEmpty(transaction.getStampToken()))
        {
            transaction.setError(Constants.ErrorCode.ParameterInvalidError);
            order.setOrderState(new OrderFailState());
        }
        else
        {
            order.setOrderState(new OrderCompletePaymentState());
        }
    }
}
