/*
 * Static entry points for store operations, each reporting back through a caller-supplied
 * callback. Product lookup goes straight to the vendor held by VendorHolder, and restore hands off
 * to Restore. Payment and finish wrap a Transaction in an Order, whose state chain runs and
 * reports the final transaction once. Most paths show LoadingProgressBar before starting and
 * dismiss it in the completion callback. handleActivityResult passes Activity results on to the
 * vendor, which the purchase screens it opens depend on.
 */
package com.callalin.platform.store.billing;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.vendor.VendorHolder;
import com.callalin.platform.store.billing.vendor.interfaces.ProductInterface;
import com.callalin.platform.store.billing.vendor.interfaces.PurchaseInterface;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;
import com.callalin.platform.store.internal.LoadingProgressBar;
import com.callalin.platform.store.internal.Utility;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Billing
{
    private static final String TAG = Billing.class.getName();

    public interface RequestProductsCallback
    {
        void onRequestProductsCompleted(List<Product> productList, Error error);
    }

    /**
     * The result list holds one Product per vendor detail, in vendor order, followed by an id-only
     * Product for each requested id the vendor did not return. For example, requesting [a, b, c]
     * when the vendor returns c and a gives [c, a, b], with b built from its bare id. On a vendor
     * error the list is empty and only the Error is set. A null callback means the result is
     * dropped.
     */
    public static void requestProducts(final List<String> productIds, final RequestProductsCallback callback)
    {
        VendorHolder.getInstance().getVendorInterface().requestProductDetails(productIds, new VendorInterface.IABProductDetailsCallback() {
            @Override
            public void onResult(List<ProductInterface> detailList, Constants.ErrorCode error)
            {
                List<Product> resultList = new ArrayList<>();
                Error resultError = null;

                if (error != null)
                {
                    resultError = Error.createError(error);
                }
                else
                {
                    // Works on a copy so that removing matched ids never touches the caller's
                    // list. LinkedList.remove(Object) drops only the first match, so an id
                    // requested twice but returned once still yields one id-only Product.
                    LinkedList<String> totalPIdList = new LinkedList<>();
                    totalPIdList.addAll(productIds);

                    for (ProductInterface productDetails : detailList)
                    {
                        resultList.add(new Product(productDetails));
                        totalPIdList.remove(productDetails.getProductId());
                    }

                    for (String invalidPId : totalPIdList)
                    {
                        resultList.add(new Product(invalidPId));
                    }
                }

                if (callback != null)
                {
                    callback.onRequestProductsCompleted(resultList, resultError);
                }
            }
        });
    }

    public interface RequestPaymentCallback
    {
        void onRequestPaymentCompleted(Transaction transaction);
    }

    @Deprecated
    public static void requestPayment(String productId, String userId, JSONObject meta, final Activity activity, final RequestPaymentCallback callback)
    {
        // The shorter deprecated overload is the same call with no service payload.
        requestPayment(productId, userId, meta, null, activity, callback);
    }

    @Deprecated
    public static void requestPayment(String productId, String userId, JSONObject meta, JSONObject servicePayload, final Activity activity, final RequestPaymentCallback callback)
    {
        LoadingProgressBar.show(activity);

        // A new transaction starts Initialized, which Order.process maps to its vendor-check
        // state.
        Transaction transaction = new Transaction(Transaction.State.Initialized)
                .setProductId(productId)
                .setUserId(userId)
                .setMeta(meta)
                .setServicePayload(servicePayload);

        Order order = new Order(transaction);
        order.setActivity(activity);

        order.process(new Order.ProcessCallback() {
            @Override
            public void onCompleted(Transaction transaction)
            {
                LoadingProgressBar.dismiss();
                if (callback != null)
                {
                    callback.onRequestPaymentCompleted(transaction);
                }
            }
        });
    }

    /**
     * Unlike the deprecated overloads, this one also sends stamp parameters, and it dismisses the
     * progress bar only in some outcomes, as described at the callback below.
     */
    public static void requestPayment(final PaymentInfo paymentInfo, final Activity activity, final Billing.RequestPaymentCallback callback)
    {
        LoadingProgressBar.show(activity);

        String itemId = paymentInfo.getItemId();
        String characterId = paymentInfo.getCharacterId();

        // Only non-empty ids are added, so if both are empty the transaction carries an empty JSON
        // object rather than null.
        JSONObject stampParameter = new JSONObject();

        try {
            if (Utility.isNotEmpty(itemId)) {
                stampParameter.put("item_id", itemId);
            }
            if (Utility.isNotEmpty(characterId)) {
                stampParameter.put("character_id", characterId);
            }
        }catch (JSONException e) {
        }

        Transaction transaction = new Transaction(Transaction.State.Initialized)
                .setProductId(paymentInfo.getProductId())
                .setUserId(paymentInfo.getUserId())
                .setMeta(paymentInfo.getMeta())
                .setServicePayload(paymentInfo.getServicePayload())
                .setStampParameters(stampParameter);

        Order order = new Order(transaction);
        order.setActivity(activity);
        order.process(new Order.ProcessCallback() {
            @Override
            public void onCompleted(Transaction transaction)
            {
                // The bar is dismissed on any error, or on success only when paymentInfo is not
                // serverless. A successful serverless payment leaves the indicator showing until
                // something else dismisses it, such as finish(), which dismisses it in every
                // outcome.
                if (transaction.getError() != null)
                {
                    LoadingProgressBar.dismiss();
                }

                if (transaction.getError() == null && !paymentInfo.isServerless()){
                    LoadingProgressBar.dismiss();
                }

                if (callback != null)
                {
                    callback.onRequestPaymentCompleted(transaction);
                }
            }
        });
    }


    public interface RestoreCallback
    {
        void onRestored(List<Transaction> transactionList);
    }

    /**
     * The indicator is shown only when showProgressIndicator is true, but the completion path
     * dismisses it regardless.
     */
    public static void restore(final Activity activity, @NonNull RestoreInfo restoreInfo, boolean showProgressIndicator, final RestoreCallback callback)
    {
        if(showProgressIndicator)
            LoadingProgressBar.show(activity);

        Restore.restore(restoreInfo, new Restore.RestoreCallback() {
            @Override
            public void onRestored(List<Transaction> transactionList)
            {
                LoadingProgressBar.dismiss();
                if (callback != null)
                {
                    callback.onRestored(transactionList);
                }
            }
        });
    }


    /**
     * If no vendor is held, the result is ignored.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        VendorInterface vendorManager = VendorHolder.getInstance().getVendorInterface();
        if (vendorManager != null)
        {
            vendorManager.handleActivityResult(requestCode, resultCode, data);
        }
    }


    public interface FinishCallback
    {
        void onFinished(@NonNull Transaction transaction);
    }

    /**
     * The transaction starts Verified, so Order.process goes straight to OrderFinishState. A null
     * or empty token fails locally with BillingParameterInvalidError and makes no request. On that
     * path the state stays Verified, and nothing is reported when callback is null.
     */
    public static void finish(String stampToken, final FinishCallback callback)
    {
        final Transaction transaction = new Transaction(Transaction.State.Verified)
                .setStampToken(stampToken);

        if (Utility.isNullOrEmpty(stampToken))
        {
            LoadingProgressBar.dismiss();
            if (callback != null)
            {
                Error error = Error.createError(Constants.ErrorCode.BillingParameterInvalidError);
                transaction.setError(error);
                callback.onFinished(transaction);
            }
        }
        else
        {
            Order order = new Order(transaction);
            order.process(new Order.ProcessCallback() {
                @Override
                public void onCompleted(Transaction transaction)
                {
                    LoadingProgressBar.dismiss();
                    if (callback != null)
                    {
                        callback.onFinished(transaction);
                    }
                }
            });
        }
    }

	/**
	 * Bypasses Order entirely and calls the vendor purchase directly, using promoToken as the
	 * product id with an empty payload. Only store type "gps" is supported; any other type fails
	 * with BillingVendorServiceUnavailableError. If no vendor is held, nothing runs and the
	 * callback is never called.
	 */
	public static void simulatePromoPayment(Activity activity, String promoToken, final RequestPaymentCallback callback) {
		VendorInterface vendorManager = VendorHolder.getInstance().getVendorInterface();

		if (vendorManager != null) {
			final Transaction transaction = new Transaction(Transaction.State.Initialized);
			transaction.setProductId(promoToken);

			String storeType = vendorManager.getStoreType();
			if (!"gps".equals(storeType)) {
				if (callback != null) {
					transaction.setError(Error.createError(Constants.ErrorCode.BillingVendorServiceUnavailableError));
					transaction.setState(Transaction.State.Failed);
					callback.onRequestPaymentCompleted(transaction);
					ToyLog.d(TAG, "Promo purchase service unavailable in store");
				}
			} else {
				vendorManager.purchaseProduct(activity, promoToken, "", null, new VendorInterface.IABPurchaseCallback() {
					@Override
					public void onSuccess(PurchaseInterface billingVendorResult) {
						// On success the vendor's fields are copied in, but the state is not
						// changed, so it stays Initialized.
						ToyLog.d("Promo Vendor purchase succeed.");

						transaction.setProductId(billingVendorResult.getProductId());
						transaction.setPayload(billingVendorResult.getDeveloperPayload());
						transaction.setPurchaseData(billingVendorResult.getPurchaseData());
						transaction.setPurchaseId(billingVendorResult.getPurchaseId());

						if (callback != null) {
							callback.onRequestPaymentCompleted(transaction);
						}
					}

					@Override
					public void onFailed(Constants.ErrorCode error) {
						ToyLog.d("Promo Vendor purchase failure.");
						transaction.setError(Error.createError(error));

						// A user cancel maps to Canceled, and every other vendor error maps to
						// Failed; the Error is set in both cases.
						if (error == Constants.ErrorCode.BillingVendorPurchaseUserCancel) {
							transaction.setState(Transaction.State.Canceled);
						} else {
							transaction.setState(Transaction.State.Failed);
						}

						if (callback != null) {
							callback.onRequestPaymentCompleted(transaction);
						}
					}
				});
			}
        }
    }
}
