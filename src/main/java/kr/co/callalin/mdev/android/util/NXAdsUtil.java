/*
 * Reads the device's advertising ID and limit-ad-tracking flag from Google Play services on a new
 * background thread, since that lookup blocks. It then hands the outcome to an NPListener on the
 * main thread as an NXToyAdIdResult. getAdvertisingIdAfterCaching wraps that call and, on success,
 * stores the ID in the common preference controller before passing the result on.
 * getCachedAdvertisingId reads the stored value back without any lookup, so it is only as fresh as
 * the last successful caching call.
 */
package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;

import java.io.IOException;

import kr.co.callalin.npaccount.auth.result.NXToyAdIdResult;
import kr.co.callalin.toy.listener.NPListener;

public class NXAdsUtil {

    /**
     * Returns at once and delivers the result later through listener. The handler is created on
     * the caller's thread but bound to the main looper, so the callback always runs on the main
     * thread, whichever thread calls this.
     */
    public static void getAdvertisingId(final Context context, final NPListener listener) {
        final Handler adIdHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            public void run() {

                // These defaults describe failure: no ID, tracking limited and the failure error
                // code. They are overwritten only when Play services returns a non-null Info.
                String advertinsingId = null;
                boolean isLimitAdTrackingEnabled = true;
                int errorCode = NXToyErrorCode.GOOGLE_GET_ADVERTISING_FAILED.getCode();
                String errorMessage = "";
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // A null Info raises no exception, so the result keeps the failure code with
                    // an empty error message.
                    if (adInfo != null) {
                        advertinsingId = adInfo.getId();
                        isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                        // Zero marks success here, while getAdvertisingIdAfterCaching compares
                        // against the SUCCESS code.
                        errorCode = 0;
                        errorMessage = "success";
                        ToyLog.d("getAdvertisingId :" + advertinsingId);
                    }

                } catch (IOException e) {
                    ToyLog.d("getAdvertisingId IOException:" + e.getMessage() );
                    errorMessage = "getAdvertisingId IOException :" + e.getMessage();
                } catch (GooglePlayServicesNotAvailableException e) {
                    ToyLog.d("google play service not available!!");
                    errorMessage = "google play service not available!!";
                } catch (GooglePlayServicesRepairableException e) {
                    ToyLog.d("Google Play Services is not installed, up-to-date, or enabled");
                    errorMessage = "Google Play Services is not installed, up-to-date, or enabled";
                } catch (Exception e) {
                    ToyLog.d("getAdvertisingId Exception :" +e.getMessage());
                    errorMessage = "getAdvertisingId Exception :" + e.getMessage();
                }

                // With no listener the lookup still runs, but its result is dropped.
                if (listener != null ) {

                    final NXToyAdIdResult adIdResult = new NXToyAdIdResult();
                    adIdResult.requestTag = NXToyRequestTag.GetAdId.getValue();

                    adIdResult.errorCode = errorCode;
                    adIdResult.errorText = errorMessage;
                    // errorText and errorDetail carry the same message.
                    adIdResult.errorDetail = errorMessage;
                    adIdResult.result.adId = advertinsingId;
                    adIdResult.result.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;

                    // Posted at the front of the main queue, so the callback runs ahead of
                    // messages already waiting there.
                    adIdHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(adIdResult);
                        }
                    });
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Chains onto getAdvertisingId, so the preference write below happens on the main thread
     * inside the callback, before the caller's listener runs. A failed lookup leaves the
     * previously cached ID unchanged but is still forwarded to the caller.
     */
    public static void getAdvertisingIdAfterCaching(final Context context, final NPListener listener) {

        getAdvertisingId(context, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    NXToyAdIdResult nxToyAdIdResult = (NXToyAdIdResult) result;
                    NXToyCommonPreferenceController.getInstance().setAdvertisingId(nxToyAdIdResult.result.adId);
                }
                if(listener != null)
                    listener.onResult(result);
            }
        });
    }

    /**
     * Returns what the last successful caching call stored and never contacts Play services.
     */
    public static String getCachedAdvertisingId () {
        return NXToyCommonPreferenceController.getInstance().getAdvertisingId();
    }
}
