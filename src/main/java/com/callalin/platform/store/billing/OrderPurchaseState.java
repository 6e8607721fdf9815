/*
 * Runs the server-purchase step of an order. It checks that the transaction carries a stamp id and
 * vendor purchase data, posts them to the server, and picks the order's next state from the reply.
 * A failed reply records an error on the transaction and switches the order to OrderFailState. For
 * three particular server error codes, the vendor purchase is also consumed before failing. A
 * successful reply must carry both a stamp id and a stamp token, which are copied onto the
 * transaction before it is marked Purchased and the order moves to OrderVendorPreConsumeState.
 */
package com.callalin.platform.store.billing;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.request.NXToyPurchaseRequest;
import com.callalin.platform.store.billing.result.NXToyPurchaseResult;
import com.callalin.platform.store.billing.vendor.VendorHolder;
import com.callalin.platform.store.internal.Utility;

import org.json.JSONException;
import org.json.JSONObject;

class OrderPurchaseState extends OrderState {
    OrderPurchaseState() {}

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();
        ToyLog.d("[Billing#" + order.getLoggerSerialNumber() + "] Attempt to server purchase");

        final String stampId = transaction.getStampId();
        final String purchaseData = transaction.getPurchaseData();

        // Both values feed the purchase request. If either is empty, the step ends locally with no
        // network call, and the parameter error code's message is used as both message and detail.
        if (Utility.isNullOrEmpty(stampId) || Utility.isNullOrEmpty(purchaseData)) {
            Constants.ErrorCode eCode = Constants.ErrorCode.ParameterInvalidError;
            transaction.setError(Error.createError(eCode.getValue(), eCode.getMessage(), eCode.getMessage()));
            order.setOrderState(new OrderFailState());
            ToyLog.d("Parameter is invalid. stampId:" + stampId + "   purchaseData:" + purchaseData);
            return;
        }

        NXToyPurchaseRequest purchaseRequest = new NXToyPurchaseRequest(stampId, purchaseData);

        NXToyRequestPostman.getInstance().postRequest(purchaseRequest, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    //If receipt is invalid, we should consume force.
                    int errorCode = result.errorCode;
                    // For these three codes the vendor purchase is consumed before the order
                    // fails. The consume call gets a null callback, so its outcome does not change
                    // the failure path that follows.
                    if ((errorCode == Constants.ErrorCode.AlreadyConsumedReceipt.getValue())
                            || (errorCode == Constants.ErrorCode.PurchaseCanceled.getValue())
                            || (errorCode == Constants.ErrorCode.InvalidTransactionFlow.getValue())) {
                        String purchaseData = order.getTransaction().getPurchaseData();
                        String productId = null;

                        try {
                            // Purchase data is decoded from Base64 and read as JSON. If parsing
                            // throws, productId stays null and the consume call below still runs
                            // with it.
                            productId = new JSONObject(Utility.base64DecodeStr(purchaseData)).optString("product_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String purchaseId = order.getTransaction().getPurchaseId();
                        VendorHolder.getInstance().getVendorInterface().consumeProduct(productId, purchaseId, null);
                        ToyLog.i("receipt is invalid. force consume completed. productId:" + productId + ", purchaseId:" + purchaseId);
                    }

                    Transaction transaction = order.getTransaction();
                    // The server's error code is mapped to a store error code, while the server's
                    // text and detail are kept unchanged.
                    transaction.setError(Error.createError(
                            Utility.wrappingToyErrorToStoreErrorCode(result.errorCode),
                            result.errorText,
                            result.errorDetail
                    ));
                    order.setOrderState(new OrderFailState());
                } else {
                    Transaction transaction = order.getTransaction();
                    NXToyPurchaseResult purchaseResult = (NXToyPurchaseResult) result;
                    String stampId = purchaseResult.stamp_id;
                    String stampToken = purchaseResult.stamp_token;

                    // A success reply without both stamp values is treated as an invalid server
                    // response. This way the order never reaches Purchased without a stamp token.
                    if (Utility.isNullOrEmpty(stampId) || Utility.isNullOrEmpty(stampToken)) {
                        ToyLog.e("stampId shouldn't be null " + " stampId:" + stampId + ", stampToken:" + stampToken);
                        transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);
                        order.setOrderState(new OrderFailState());
                        return;
                    }

                    // The stamp id from the reply replaces the value that was sent in the request.
                    transaction.setStampId(stampId);
                    transaction.setStampToken(stampToken);
                    transaction.setState(Transaction.State.Purchased);
                    order.setOrderState(new OrderVendorPreConsumeState());
                }
            }
        });
    }
}
