/*
 * Wraps an NPListener so that a banned-user result can be shown to the player before it is passed
 * on. onResult checks two things: whether the result's error code is the banned-user code, and
 * whether the shared preference turns the ban dialog on. If both hold, showConfirmPopup shows a
 * confirm dialog on the UI thread, and dispatchResult runs only once the dialog is closed.
 * Otherwise dispatchResult runs at once. Each constructor sets exactly one of the two downstream
 * callbacks and leaves the other null, and dispatchResult clears every stored reference as it
 * forwards.
 */
package kr.co.callalin.npaccount.services;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.util.NXActivityUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPBanUserHandler implements NPListener {
    /**
     * Kept until the first dispatch, then set to null.
     */
    private Activity activity;
    private NPListener npListener;
    private NXPBanUserCallback banUserCallback;


    public NXPBanUserHandler(@NonNull Activity activity, @Nullable NPListener npListener) {
        this.activity = activity;
        this.npListener = npListener;
        this.banUserCallback = null;
    }

    public NXPBanUserHandler(@NonNull Activity activity, @Nullable NXPBanUserCallback banUserCallback) {
        this.activity = activity;
        this.npListener = null;
        this.banUserCallback = banUserCallback;
    }

    @Override
    public void onResult(final NXToyResult result) {
        boolean isBannedUser;
        // Only an exact match with the banned-user code counts; every other error code, success
        // included, leaves the flag false.
        if (result.errorCode == NXToyErrorCode.AUTH_BANNED_USER.getCode()) {
            isBannedUser = true;
        } else {
            isBannedUser = false;
        }

        boolean useBanDialog = NXToyCommonPreferenceController.getInstance().useBanDialog();

        if (isBannedUser && useBanDialog) {
            // For example, errorText "blocked" with errorCode 5 gives the dialog text
            // "blocked(5)".
            String errorMessage = result.errorText + "(" + result.errorCode + ")";
            showConfirmPopup(activity, errorMessage, new PopupCallback() {
                @Override
                public void onDismiss() {
                    // Both flags are true on this path, even when the activity had stopped and no
                    // dialog actually appeared.
                    dispatchResult(true, true, result);
                }
            });
        } else {
            // Here useBanDialog can still be true while the user is not banned, so callbacks get
            // the real value of each flag.
            dispatchResult(isBannedUser, useBanDialog, result);
        }
    }


    /**
     * Each field is copied to a local and nulled before the callback runs. After the first call
     * the handler holds no callbacks, so later results reach no one. The ban callback is called
     * before the plain listener.
     */
    private void dispatchResult(boolean isBannedUser, boolean useBanDialog, NXToyResult toyResult) {
        activity = null;

        NXPBanUserCallback tmpBanUserCallback = banUserCallback;
        banUserCallback = null;

        if (tmpBanUserCallback != null) {
            tmpBanUserCallback.onHandled(isBannedUser, useBanDialog, toyResult);
        }

        NPListener tmpNpListener = npListener;
        npListener = null;
        if (tmpNpListener != null) {
            tmpNpListener.onResult(toyResult);
        }
    }

    interface PopupCallback {
        void onDismiss();
    }

    private void showConfirmPopup(final @NonNull Activity activity, final String message, final @Nullable PopupCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A stopped activity cannot host a dialog, so the result is dispatched straight
                // away rather than being lost.
                if (NXActivityUtil.isNotRunningActivity(activity)) {
                    if (callback != null) {
                        callback.onDismiss();
                    }
                } else {
                    final String confirmTitle = NXToyLocaleManager.getInstance(activity.getApplicationContext()).getString(R.string.confirm);

                    NXPAlertDialog.Builder builder = new NXPAlertDialog.Builder(activity);
                    // The confirm button and cancelling (for example with back) both lead to
                    // onDismiss, so either way of closing the dialog passes the result on.
                    builder.setMessage(message)
                            .setPositiveButton(confirmTitle, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (callback != null) {
                                        callback.onDismiss();
                                    }
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (callback != null) {
                                        callback.onDismiss();
                                    }
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * isShownPopup receives the useBanDialog flag passed to dispatchResult.
     */
    public interface NXPBanUserCallback {
        void onHandled(boolean isBanned, boolean isShownPopup, NXToyResult toyResult);
    }
}
