/*
 * Shows an ID/password sign-in form, sends the entered credentials as a sign-in request, and
 * reports the outcome to an NXPProviderAuthenticationListener. createView builds the form and
 * wires the buttons; the login button reads the password into a char array and hands it to signIn,
 * which checks the input and posts the request. The request callback either shows the server's
 * error text or passes the credentials to the listener and dismisses. On each path through signIn
 * that holds password characters, the array is overwritten with zeros. Back or close reports a
 * cancel failure, except while the progress dialog is showing. setResultListener and
 * setEventHandler are optional, because each call on them is null-checked.
 */
package kr.co.callalin.android.sns.nxcom.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import java.util.Arrays;

import kr.co.callalin.android.sns.nxcom.ui.view.NXPNexonLoginView;
import kr.co.callalin.mdev.android.util.NXDeviceUtil;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.NXInputEditView;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.auth.request.NXToyGetNexonSNByNXKLoginRequest;
import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * Account interface dialog for sign-in\n
 * 로그인 인터페이스 다이얼로그.
 */
public class NXPNXComSignInDialog extends NPDialogBase {
    public static final String TAG = "NXPNXComSignInDialog";

    /**
     * Argument key for an account ID that pre-fills the ID field; createView reads it with "" as
     * the default.
     */
    public static final String KEY_NEXON_ACCOUNT_ID = "key_nexon_id";
    public static final String KEY_TOY_RESULT = "toyresult";


    /**
     * Set in createView and read again by signIn for its error texts, so signIn depends on
     * createView having run first.
     */
    private String localeCode;
    private NXPNexonLoginView nexonLoginView;

    private NXPProviderAuthenticationListener resultListener;
    /**
     * Receives the search-ID and search-password taps; when it is null those buttons do nothing.
     */
    private NPNXComLoginDialog.NPNexonComDialogEvent eventHandler;

    /**
     * @hide
     *
     * Create without additional direct dialog and DialogFragment, create instance using the Factory Method.\n
     * 추가적으로 dialog 와 DialogFragment 를 생성하지 않고, Factory Method 를 이용하여 인스턴스를 생성한다.
     *
     * @param activity the currently active Activity.\n
     *                 현재의 활성화 된 Activity.
     */
    public static NXPNXComSignInDialog newInstance(Activity activity, String nexonAccountId) {
        NXPNXComSignInDialog dialog = new NXPNXComSignInDialog();

        // createView reads the theme and account ID back through getArguments instead of from
        // fields.
        Bundle args = new Bundle();
        args.putInt("android:theme", NPDialogBase.getToyDefaultTheme(activity));
        args.putString(KEY_NEXON_ACCOUNT_ID, nexonAccountId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View createView() {
        nexonLoginView = (NXPNexonLoginView) View.inflate(applicationContext, R.layout.nxp_nexon_login_view, null);

        localeCode = NXToyCommonPreferenceController.getInstance().getLocale();
        nexonLoginView.setIdEditHint(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_id_hint));
        // The login button is enabled only when both fields are non-empty. Each listener checks
        // its own text and then the other field, e.g. ID "a" with an empty password gives false.
        nexonLoginView.setIdTextChangeListener(new NXInputEditView.NPTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    nexonLoginView.setLoginButtonEnabled(false);
                } else {
                    nexonLoginView.setLoginButtonEnabled(!nexonLoginView.getPasswordText().isEmpty());
                }
            }
        });
        nexonLoginView.setPasswordEditHint(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_pw_hint));
        nexonLoginView.setPasswordTextChangeListener(new NXInputEditView.NPTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the password clears the previous error message.
                nexonLoginView.setErrorMessage("");
                if (s.length() == 0) {
                    nexonLoginView.setLoginButtonEnabled(false);
                } else {
                    nexonLoginView.setLoginButtonEnabled(!nexonLoginView.getIdText().isEmpty());
                }
            }
        });

        String lastNXComId = getArguments().getString(KEY_NEXON_ACCOUNT_ID, "");
        // A blank ID such as "  " is skipped, so the field stays empty.
        if (NXStringUtil.isNotBlank(lastNXComId)) {
            nexonLoginView.setIdText(lastNXComId);
        }

        nexonLoginView.setLoginButton(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_login),
                new NXClickListener() {
                    @Override
                    protected void onSwallowClick(View v) {
                        Context ctx = v.getContext();

                        // The network check runs before the password is read, so when offline the
                        // typed password stays in the field and nothing is sent.
                        if (!NXDeviceUtil.isAvailableNetwork(ctx)) {
                            NXToastUtil.show(ctx, NXLocalizedString.getText(ctx, localeCode, R.string.npres_check_network), 0);
                            return;
                        }

                        // The ID is trimmed. The password is taken from the Editable as a char
                        // array so it can be zeroed later instead of living on as a String.
                        String name = nexonLoginView.getIdText().trim();
                        Editable passwordEditable = nexonLoginView.getPasswordTextEditable();
                        if (passwordEditable == null) {
                            ToyLog.e("EditText is null.");
                            return;
                        }
                        final char[] password = NXCharUtil.getChars(passwordEditable);

                        // The field is cleared before the request is sent, so after a failed
                        // attempt the user must type the password again.
                        nexonLoginView.clearPasswordText();
                        nexonLoginView.setErrorMessage("");

                        signIn(name, password);
                    }
        });

        nexonLoginView.setSignUpVisibility(View.GONE);
        nexonLoginView.setSearchIdButton(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_searchid_btn), new NXClickListener() {
            @Override
            public void onSwallowClick(View v) {
                if (eventHandler != null) {
                    eventHandler.onSearchID(getActivity());
                }
            }
        });
        nexonLoginView.setSearchPwButton(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_searchpw_btn), new NXClickListener() {
            @Override
            public void onSwallowClick(View v) {
                if (eventHandler != null) {
                    eventHandler.onSearchPassword(getActivity());
                }
            }
        });
        nexonLoginView.setOnCloseButtonClickListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View v) {
                 onBackPressed();
            }
        });

        // Starts disabled even when an ID is pre-filled, because the password field is empty at
        // this point.
        nexonLoginView.setLoginButtonEnabled(false);

        return nexonLoginView;
    }

    @Override
    public void onBackPressed() {
        // While the progress dialog shows a request in flight, back and close are ignored: no
        // cancel is reported and the dialog stays open. Otherwise the listener gets failure code
        // 90201 before the dialog closes.
        if (!isShowingProgressDialog()) {
            if (resultListener != null) {
                resultListener.onFailure(90201, "user cancel");
            }

            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        // Blanks both fields and drops the view reference. The null check means a second dismiss
        // skips this step.
        if (nexonLoginView != null) {
            nexonLoginView.setIdText("");
            nexonLoginView.clearPasswordText();
            nexonLoginView = null;
        }

        super.dismiss();
    }

    /**
     * Settings that are called when log-in is successful.\n
     * 로그인 성공시 호출되는 callback 설정.
     *
     * @param resultListener callback will be invoked when the login is successful.\n
     *                       로그인 성공시 호출될 callback.
     */
    public void setResultListener(NXPProviderAuthenticationListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * @hide
     *
     * Sets the callback object to handle events between sign-in window of the login interface.\n
     * 로그인 인터페이스의 callback object 설정.
     *
     * @param eventHandler callback object to handle events between sign-in window.\n
     *                     로그인 창 사이의 이벤트를 처리하기위한 callback object.
     */
    public void setEventHandler(NPNXComLoginDialog.NPNexonComDialogEvent eventHandler) {
        this.eventHandler = eventHandler;
    }

    private void signIn(String name, char[] password) {
        // Validation order: a blank name shows the need-ID message and zeroes any password, e.g.
        // name "" with password "abc" leaves the array as three zero chars. An empty password
        // shows the need-password message. Only when both are present is a request sent.
        if (NXStringUtil.isNullOrBlank(name)) {
            nexonLoginView.setErrorMessage(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_need_id));
            if (NXCharUtil.isNotEmpty(password)) {
                Arrays.fill(password, (char) 0);
            }
        } else if (NXCharUtil.isNullOrEmpty(password)) {
            nexonLoginView.setErrorMessage(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_need_pw));
        } else {
            showProgressDialog();

            // The request gets the same char array the caller holds, so the array must not be
            // zeroed until onComplete runs.
            NXToyGetNexonSNByNXKLoginRequest request = new NXToyGetNexonSNByNXKLoginRequest(name, password);
            NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
                @Override
                public void onComplete(NXToyResult result) {
                    // The progress dialog is hidden first, so back and close work again for both
                    // outcomes.
                    dismissProgressDialog();

                    // On any non-success code the password is zeroed and the server's error text
                    // is shown, and the dialog stays open for another attempt.
                    if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                        Arrays.fill(password, (char) 0);
                        nexonLoginView.setErrorMessage(result.errorText);
                    } else {
                        if (resultListener != null) {
                            // Built with the NXCom login type, the trimmed name and the password
                            // array. The zeroing below runs only after onSuccess returns, so the
                            // listener reads the characters before they are cleared.
                            NXPProviderAuthenticationInfo authenticationInfo = new NXPProviderAuthenticationInfo(
                                    NXToyLoginType.LoginTypeNXCom.getValue(), name, password
                            );
                            resultListener.onSuccess(authenticationInfo);
                        }

                        Arrays.fill(password, (char) 0);

                        // Closes the dialog through the overridden dismiss, which also blanks the
                        // form.
                        dismiss();
                    }
                }
            });
        }
    }
}
