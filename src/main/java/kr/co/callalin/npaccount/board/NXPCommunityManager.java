/*
 * Loads community data for the service client and device country, then opens a community dialog.
 * Server error codes are first remapped. Maintenance still opens the dialog, flagged as
 * maintenance, while any other non-success code is sent to the failure listener instead. The
 * manager is a stateless singleton: each call builds its own request and dialog.
 */
package kr.co.callalin.npaccount.board;

import android.app.Activity;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.board.request.NXToyGetCommunityRequest;
import kr.co.callalin.npaccount.board.result.NXToyGetCommunityResult;
import kr.co.callalin.npaccount.listener.NPBannerClickListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.toy.android.ui.board.NXPCommunityDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPCommunityManager {

    /**
     * The instance lives in a holder class, so it is created on the first getInstance call.
     */
    public static NXPCommunityManager getInstance() {
        return NXPCommunityManager.Singleton.instance;
    }

    /**
     * Uses thread id 0, which is passed to the dialog unchanged.
     */
    public void showCommunity(final Activity activity, final NPBannerClickListener bannerClickListener, final NPCloseListener closeListener, final NPListener failedListener) {
        showCommunity(activity, 0L, bannerClickListener, closeListener, failedListener);
    }

    public void showCommunity(final Activity activity, final long threadId, final NPBannerClickListener bannerClickListener, final NPCloseListener closeListener, final NPListener failedListener) {
        // The request needs the stored service client id and the country code from the locale
        // manager for this application context.
        String clientId = NXToyCommonPreferenceController.getInstance().getServiceClientId();
        String country = NXToyLocaleManager.getInstance(activity.getApplicationContext()).getCountry().getCountryCode();
        NXToyGetCommunityRequest getCommunityRequest = new NXToyGetCommunityRequest(clientId, country);

        // The request is posted asynchronously and all further work happens in onComplete.
        NXToyRequestPostman.getInstance().postRequest(getCommunityRequest, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                // The cast assumes the postman returns NXToyGetCommunityResult for this request
                // type.
                final NXToyGetCommunityResult communityResult = (NXToyGetCommunityResult) result;

                // these server error codes are offset into the community-not-available range
                switch (communityResult.errorCode) {
                    case 1:
                    case 4:
                    case 7:
                    case 8:
                    case 14:
                    case 99:
                        // For example, server code 4 becomes COMMUNITY_NOT_AVAILABLE's code plus
                        // 4. Codes outside the listed cases pass through unchanged.
                        communityResult.errorCode = NXToyErrorCode.COMMUNITY_NOT_AVAILABLE.getCode() + communityResult.errorCode;
                        break;
                }

                // The check runs after remapping, so it compares against the final code.
                boolean isMaintenance = communityResult.errorCode == NXToyErrorCode.COMMUNITY_MAINTENANCE.getCode();

                // Failures go only to failedListener. If that listener is null, the error is
                // dropped and no dialog appears.
                if (communityResult.errorCode != NXToyErrorCode.SUCCESS.getCode() && !isMaintenance) {
                    if (failedListener != null) {
                        // The error is copied into a plain NXToyResult tagged ShowCommunity, so
                        // the caller sees the show-community tag instead of the request's own
                        // result type.
                        NXToyResult errorResult = new NXToyResult();
                        errorResult.errorCode = communityResult.errorCode;
                        errorResult.errorText = communityResult.errorText;
                        errorResult.errorDetail = communityResult.errorDetail;
                        errorResult.requestTag = NXToyRequestTag.ShowCommunity.getValue();
                        failedListener.onResult(errorResult);
                    }

                    return;
                }

                // The dialog receives the whole result, the requested thread id and the
                // maintenance flag. Both listeners are attached before it is shown.
                NXPCommunityDialog communityDialog = NXPCommunityDialog.newInstance(communityResult, threadId, isMaintenance);
                communityDialog.setBannerClickListener(bannerClickListener);
                communityDialog.setCloseListener(closeListener);
                communityDialog.showDialog(activity, NXPCommunityDialog.TAG);
            }
        });
    }

    private static class Singleton {
        public static final NXPCommunityManager instance = new NXPCommunityManager();
    }
}
