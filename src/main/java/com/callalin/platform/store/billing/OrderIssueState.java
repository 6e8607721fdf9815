/*
 * Requests a server-side issue record, or stamp, for a purchase before the vendor purchase
 * happens. It stores the returned stamp id, developer payload and encrypted user id on the
 * transaction. How the payload is built depends on the vendor's store type. Subclasses can change
 * the next state, the state set on success and the issue type sent, through the three protected
 * hooks, while keeping the request and validation logic.
 */
package com.callalin.platform.store.billing;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.request.NXToyIssueRequest;
import com.callalin.platform.store.billing.result.NXToyIssueResult;
import com.callalin.platform.store.billing.vendor.VendorHolder;
import com.callalin.platform.store.internal.Utility;

import org.json.JSONObject;

class OrderIssueState extends OrderState
{
    public static final String ISSUE_TYPE_NORMAL = "normal";
    public static final String ISSUE_TYPE_PROMOTION = "promotion";

    @Override
    void process(final Order order)
    {
        final Transaction transaction = order.getTransaction();

        ToyLog.d("[Billing#" + order.getLoggerSerialNumber() + "] Attempt to issue request");

        // Without store initialization no request is sent, and the order fails with
        // BillingIabNotInitializedError.
        if (!NexonStore.isInitialized())
        {
            Error error = Error.createError(Constants.ErrorCode.BillingIabNotInitializedError);
            transaction.setError(error);

            order.setOrderState(new OrderFailState());
        }
        else
        {
            // Sends the user, product, client id, meta, service payload and stamp parameters, plus
            // the issue type from the overridable hook.
            NXToyIssueRequest request = new NXToyIssueRequest(transaction.getUserId(), transaction.getProductId(), NexonStore.getClientId(), transaction.getMeta(), transaction.getServicePayload(), transaction.getStampParameters(), getIssueType());

            NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
                @Override
                public void onComplete(NXToyResult result)
                {
                    if (result.errorCode != NXToyErrorCode.SUCCESS.getCode())
                    {
                        Transaction transaction = order.getTransaction();
                        transaction.setError(Error.createError(Utility.wrappingToyErrorToStoreErrorCode(result.errorCode), result.errorText, result.errorDetail));

                        order.setOrderState(new OrderFailState());
                    }
                    else
                    {
                        Transaction transaction = order.getTransaction();

                        NXToyIssueResult issueResult = (NXToyIssueResult) result;
                        String stampId = issueResult.stamp_id;
                        String storeType = VendorHolder.getInstance().getVendorInterface().getStoreType();
                        String encryptedUserId = issueResult.enc_user_id;
                        String developerPayload = null;

                        ToyLog.d("storeType:" + storeType);

                        // "gps" and "sgs" use the server payload as is, and "one" gets a rebuilt
                        // payload. For any other store type the payload stays null, so the check
                        // below fails the order with ServerResponseInvalidError.
                        if ("gps".equals(storeType) || "sgs".equals(storeType))
                        {
                            developerPayload = issueResult.payload;
                        }
                        else if ("one".equals(storeType))
                        {
                            developerPayload = getReprocessedPayloadForOneStore(issueResult.payload);
                        }

                        // Both the stamp id and the payload are needed by later steps; an empty or
                        // missing value from either is treated as a bad server response.
                        if (Utility.isNullOrEmpty(stampId) || Utility.isNullOrEmpty(developerPayload))
                        {
                            ToyLog.e("stampId or developerPayload shouldn't be null  stampId:" + stampId + ", developerPayload:" + developerPayload);
                            transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);

                            order.setOrderState(new OrderFailState());
                        }
                        else
                        {
                            ToyLog.d("transaction.servicePayload:" + transaction.getServicePayload() + " ,  issueResult.payload:" + developerPayload);

                            transaction.setPayload(developerPayload);
                            transaction.setStampId(stampId);
                            transaction.setState( getCompletionState() );
                            transaction.setEncryptedUserId(encryptedUserId);

                            // The state is set before moving on, because the next step and Order's
                            // terminal check both read it.
                            order.setOrderState( getNextOrderState() );
                        }
                    }
                }
            });
        }
    }

    /**
     * By default the order goes on to the vendor purchase, with the transaction marked Issued and
     * the issue type "normal".
     */
    protected OrderState getNextOrderState(){
        return new OrderVendorPurchaseState();
    };

    protected Transaction.State getCompletionState(){
        return Transaction.State.Issued;
    };

    protected String getIssueType() {
        return ISSUE_TYPE_NORMAL;
    }

    /**
     * For OneStore, the server payload is base64 encoded JSON.
     * It is decoded and rebuilt in the format "stamp_id,user_id".
     * @param payloadFromServer server payload which is needed for next step of purchase
     * @return Developer payload in the format "stamp_id,user_id", or null on failure
     */
    private String getReprocessedPayloadForOneStore(String payloadFromServer)
    {
        // Returns null both for a null input and for any exception from decoding, parsing or a
        // missing key. For example, a decoded {"stamp_id":"s1","user_id":"u9"} gives "s1,u9",
        // while a payload missing "user_id" gives null, which the caller then rejects as an
        // invalid server response.
        String result = null;

        if (payloadFromServer != null)
        {
            try
            {
                String payload = Utility.base64DecodeStr(payloadFromServer); //just decode
                JSONObject serverPayload = new JSONObject(payload);

                StringBuilder rebuiltPayload = new StringBuilder();

                rebuiltPayload.append(serverPayload.getString("stamp_id")).append(",").append(serverPayload.getString("user_id"));
                result = rebuiltPayload.toString();
            }
            catch (Exception e)
            {
                ToyLog.e("In getReprocessedPayloadForOneStore, exception:" + e.toString());
            }
        }

        return result;
    }

}
