/*
 * Recovers unfinished purchases in two phases that run one after the other, starting on the main
 * thread. First the vendor inventory is queried, and each returned purchase becomes a Transaction
 * that is pushed through Order.process. Then the server is asked for the user's restore stamps,
 * each of which becomes a PaymentCompleted Transaction that is processed the same way. Orders run
 * strictly one at a time, each starting only after the previous one reports completion. The
 * caller's callback fires once with the server-side transactions, and gets an empty list when the
 * user id is empty, the server returns an error, or no usable stamp comes back.
 */
package com.callalin.platform.store.billing;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.request.NXToyRestoreRequest;
import com.callalin.platform.store.billing.result.NXToyRestoreResult;
import com.callalin.platform.store.billing.vendor.VendorHolder;
import com.callalin.platform.store.billing.vendor.interfaces.PurchaseInterface;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;
import com.callalin.platform.store.internal.Utility;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Restore {
    private static final String TAG = Restore.class.getName();
    private static final int TX_CONSUMED_STATUS = 30;
    private static final int EMPTY_INT = -18937;

    /**
     * Receives the transactions built from the server's restore reply, after each of them has gone
     * through Order.process.
     */
    interface RestoreCallback {
        void onRestored(List<Transaction> transactionList);
    }

    /**
     * Posting to the main looper starts the whole restore on the main thread even when called from
     * another thread, and this method returns before any work is done. Delivery restore begins
     * only after payment restore has resolved every vendor purchase.
     */
    static void restore(@NonNull final RestoreInfo restoreInfo, final RestoreCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToyLog.d("==================================================");
                ToyLog.d("*** Start to Restore ***");

                restorePayment(restoreInfo, new RestorePaymentCallback() {
                    @Override
                    public void onRestored() {
                        String userId = restoreInfo.getUserId();
                        restoreDelivery(userId, callback);
                    }
                });
            }
        });
    }

    /**
     * Check not consumed item & go to consume process
     */
    private static void restorePayment(@NonNull final RestoreInfo restoreInfo, final RestorePaymentCallback callback) {
        VendorInterface vendorInterface = VendorHolder.getInstance().getVendorInterface();

        // An empty inventory result skips straight to delivery restore without creating any order.
        vendorInterface.queryInventory(new VendorInterface.IABQueryInventoryCallback() {
            @Override
            public void onResult(List<PurchaseInterface> purchases) {
                ToyLog.d("In restorePayment, Restore purchases size:" + purchases.size());
                if (purchases.size() == 0) {
                    callback.onRestored();
                } else {
                    ToyLog.i("In restorePayment, Vendor Purchase Restore. purchases:" + purchases.size(), "restoreInfo", restoreInfo);

                    LinkedList<Transaction> transactions = new LinkedList<Transaction>();
                    String userId = restoreInfo.getUserId();

                    for (int i = 0; i < purchases.size(); i++) {
                        PurchaseInterface vp = purchases.get(i);
                        String payload = vp.getDeveloperPayload();
                        VendorInterface vendorInterface = VendorHolder.getInstance().getVendorInterface();
                        // If the developer payload yields no stamp id, the purchase is restored as
                        // PromotionInitialized with the caller's service payload and meta, plus
                        // the character id as a stamp parameter when one is present. Otherwise it
                        // starts at VendorPurchased with the stamp id it carries.
                        String stampId = vendorInterface.getStampIdFromDeveloperPayload(payload);
                        Transaction transaction;

                        if (Utility.isNullOrEmpty(stampId)) {
                            ToyLog.e("In restorePayment, stampId is null. promotion purchase type!!!");
                            String characterId = restoreInfo.getCharacterId();
                            JSONObject stampParameters = new JSONObject();

                            // A JSONException only leaves character_id out of the stamp
                            // parameters; the transaction is still built.
                            try {
                                if (Utility.isNotEmpty(characterId)) {
                                    stampParameters.put("character_id", characterId);
                                }
                            } catch (JSONException e) {
                            }

                            transaction =
                                    new Transaction(Transaction.State.PromotionInitialized)
                                            .setProductId(vp.getProductId())
                                            .setUserId(userId)
                                            .setPurchaseId(vp.getPurchaseId())
                                            .setPurchaseData(vp.getPurchaseData())
                                            .setServicePayload(restoreInfo.getServicePayload())
                                            .setMeta(restoreInfo.getMeta())
                                            .setStampParameters(stampParameters)
                            ;
                        } else {
                            transaction =
                                    new Transaction(Transaction.State.VendorPurchased)
                                            .setProductId(vp.getProductId())
                                            .setStampId(stampId)
                                            .setUserId(userId)
                                            .setPurchaseId(vp.getPurchaseId())
                                            .setPurchaseData(vp.getPurchaseData())
                            ;
                        }

                        ToyLog.i("In restorePayment, Vendor Purchase Transaction:" + transaction);
                        transactions.add(transaction);
                    }

                    // The payment phase reports done only after every vendor transaction has been
                    // resolved.
                    resolve(transactions, new ResolveCallback() {
                        @Override
                        public void onResolved() {
                            callback.onRestored();
                        }
                    });
                }
            }
        });
    }

    /**
     * Consumes the list from its head. Each call pops one transaction, runs a new Order on it, and
     * recurses from that order's completion callback, so orders never overlap. Each order's
     * outcome is only logged, and a failed order does not stop the rest. Example: with [A, B], A
     * is processed, then B, then the list is empty and onResolved fires. A null or empty list
     * resolves at once.
     */
    private static void resolve(final LinkedList<Transaction> transactions, final ResolveCallback resolveCallback) {
        if(transactions == null || transactions.isEmpty()) {
            resolveCallback.onResolved();
        } else {
            final Transaction transaction = transactions.pop();
            final Order order = new Order(transaction);

            order.process(new Order.ProcessCallback() {
                public void onCompleted(Transaction transaction) {
                    ToyLog.d("*** Restored - " + transaction);
                    resolve(transactions, resolveCallback);
                }
            });
        }
    }

    private interface ResolveCallback {void onResolved();}
    private interface RestorePaymentCallback {void onRestored();}

    /**
     * Server Already Consumed item list call
     */
    private static void restoreDelivery(String userId, final RestoreCallback callback) {
        // An empty user id skips the server request, and the callback receives an empty list.
        if (Utility.isNullOrEmpty(userId)) {
            callback.onRestored(new LinkedList<>());
            ToyLog.d("Parameter is invalid. userId:" + userId);
            return;
        }

        NXToyRestoreRequest restoreRequest = new NXToyRestoreRequest(userId);

        NXToyRequestPostman.getInstance().postRequest(restoreRequest, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                // Any nonzero error code yields an empty list rather than an error.
                if (result.errorCode != 0) {
                    callback.onRestored(new LinkedList<Transaction>());
                } else {
                    LinkedList<Transaction> transactions = new LinkedList<Transaction>();
                    NXToyRestoreResult restoreResult = (NXToyRestoreResult) result;
                    List<NXToyRestoreResult.RestoreStamp> infos = restoreResult.restore_stamps;

                    for (int i = 0; infos != null && i < infos.size(); i++) {
                        NXToyRestoreResult.RestoreStamp info = infos.get(i);
                        ToyLog.d("restoreItem:" + info);
                        Transaction transaction = null;
                        String stampId = info.stamp_id;
                        String stampToken = info.stamp_token;
                        String productId = null;
                        JSONObject servicePayload = null;
                        JSONObject stampParameters = null;

                        // Stamps missing an id or a token are skipped and never reach the
                        // callback.
                        if (Utility.isNullOrEmpty(stampId) || Utility.isNullOrEmpty(stampToken)) {
                            ToyLog.e("In makeConsumedStateTransaction, Purchased Info invalid. info:" + info);
                            continue;
                        } else {
                            // When several product ids are listed, only the first is used. When
                            // none are listed, productId stays null.
                            List<String> pIdList = info.product_ids;
                            if (pIdList != null && pIdList.size() > 0) {
                                productId = pIdList.get(0);
                            }

                            String encodedServicePayload = info.service_payload;

                            // Service and stamp payloads are Base64-decoded and parsed into JSON.
                            // A missing payload stays null here, which Transaction's setters
                            // replace with an empty JSONObject.
                            if (Utility.isNotEmpty(encodedServicePayload)) {
                                encodedServicePayload = Utility.base64DecodeStr(encodedServicePayload);
                                servicePayload = Utility.toJSONObject(encodedServicePayload);
                            }

                            String encodedStampPayload = info.stamp_payload;
                            if (Utility.isNotEmpty(encodedStampPayload)) {
                                encodedStampPayload = Utility.base64DecodeStr(encodedStampPayload);
                                stampParameters = Utility.toJSONObject(encodedStampPayload);
                            }

                            transaction =
                                    new Transaction(Transaction.State.PaymentCompleted)
                                            .setProductId(productId)
                                            .setStampId(stampId)
                                            .setStampToken(stampToken)
                                            .setServicePayload(servicePayload)
                                            .setStampParameters(stampParameters)
                            ;

                            ToyLog.d("restore Transaction info:" + transaction);
                            transactions.add(transaction);
                        }
                    }

                    if (transactions == null || transactions.size() == 0) {
                        callback.onRestored(new LinkedList<Transaction>());
                    } else {
                        // resolve pops from the list it receives, so it is given a copy. Example:
                        // with three stamps, the copy is emptied while the callback still receives
                        // all three transactions.
                        LinkedList<Transaction> cloneTransactions = (LinkedList<Transaction>) transactions.clone();
                        resolve(cloneTransactions, new ResolveCallback() {
                            @Override
                            public void onResolved() {
                                ToyLog.d("==================================================");
                                callback.onRestored(transactions);
                            }
                        });
                    }
                }
            }
        });
    }
}
