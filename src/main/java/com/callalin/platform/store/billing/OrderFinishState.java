/*
 * Tells the server to finish the purchase identified by the transaction's stamp token. On success
 * it marks the transaction Finished and hands the order to OrderCompleteState; on failure, or if
 * there is no token, it goes to OrderFailState.
 */
package com.callalin.platform.store.billing;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.request.NXPFinishRequest;
import com.callalin.platform.store.internal.Utility;

public class OrderFinishState extends OrderState
{
    @Override
    void process(final Order order)
    {
        final Transaction transaction = order.getTransaction();

        ToyLog.d("[Billing#" + order.getLoggerSerialNumber() + "]");

        String stampToken = transaction.getStampToken();

        // A missing token fails before any request is sent, so Billing.finish's own empty-token
        // check and this one both lead to an error, not a server call.
        if (Utility.isNullOrEmpty(stampToken))
        {
            Constants.ErrorCode eCode = Constants.ErrorCode.ParameterInvalidError;
            transaction.setError(Error.createError(eCode.getValue(), eCode.getMessage(), eCode.getMessage()));
            order.setOrderState(new OrderFailState());

            ToyLog.d("Parameter is invalid. stampToken:" + stampToken);
        }
        else
        {
            NXPFinishRequest request = new NXPFinishRequest(stampToken);
            NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
                @Override
                public void onComplete(NXToyResult result)
                {
                    // Fetched again from the order; this is the same object as the outer
                    // transaction, since Order holds a single Transaction.
                    Transaction transaction = order.getTransaction();

                    // Any non-success code is converted to a store error code and keeps the
                    // server's text and detail.
                    if (result.errorCode != NXToyErrorCode.SUCCESS.getCode())
                    {
                        transaction.setError(Error.createError(Utility.wrappingToyErrorToStoreErrorCode(result.errorCode), result.errorText, result.errorDetail));
                        order.setOrderState(new OrderFailState());
                    }
                    else
                    {
                        transaction.setState(Transaction.State.Finished);
                        order.setOrderState(new OrderCompleteState());
                    }
                }
            });
        }
    }
}
