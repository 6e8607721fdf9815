/*
 * Asks the server to cancel the purchase recorded under the transaction's stamp id, with a fixed
 * "user_cancel" reason. On success it marks the transaction Canceled and completes the order;
 * otherwise it routes to OrderFailState with an error attached.
 */
package com.callalin.platform.store.billing;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.request.NXToyCancelRequest;
import com.callalin.platform.store.internal.Utility;

class OrderCancelState extends OrderState
{
    @Override
    void process(final Order order)
    {
        final Transaction transaction = order.getTransaction();

        ToyLog.d("[Billing#" + order.getLoggerSerialNumber() + "]");

        String stampId = transaction.getStampId();
        // Without a stamp id there is nothing to cancel, so it fails without sending a request;
        // the error's text and detail are both the code's own message.
        if (Utility.isNullOrEmpty(stampId))
        {
            Constants.ErrorCode eCode = Constants.ErrorCode.ParameterInvalidError;
            transaction.setError(Error.createError(eCode.getValue(), eCode.getMessage(), eCode.getMessage()));
            order.setOrderState(new OrderFailState());
        }
        else
        {
            NXToyCancelRequest cancelRequest = new NXToyCancelRequest(stampId, "user_cancel", "canceled by user");
            NXToyRequestPostman.getInstance().postRequest(cancelRequest, new NXToyRequestListener() {
                @Override
                public void onComplete(NXToyResult result)
                {
                    // Server error codes are converted to store error codes, while the server's
                    // text and detail are kept as the error's message and detail.
                    if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                        transaction.setError(Error.createError(Utility.wrappingToyErrorToStoreErrorCode(result.errorCode), result.errorText, result.errorDetail));
                        order.setOrderState(new OrderFailState());
                    } else {
                        transaction.setState(Transaction.State.Canceled);
                        order.setOrderState(new OrderCompleteState());
                    }
                }
            });
        }
    }
}
