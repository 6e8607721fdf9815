/*
 * Shows a login dialog for an id and password account and hands every user action to an
 * NPNexonComDialogEvent handler, reporting outcomes to an NPAuthListener. newInstance stores the
 * last account id and a JSON session string in the arguments, and createView turns them into the
 * prefilled id and the NXToySession sent with each login. A login passes the id and a char array
 * password to the handler. The handler's callback is moved to the UI thread, wipes the array and
 * branches on the error code; the NEED_AUTH branch chains onPrepareNXAuth and then
 * onNeedShowNXAuth. setEventHandler and setResultListener should be called before the view is
 * created and before any login answers.
 */
package kr.co.callalin.android.sns.nxcom.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;

import java.util.Arrays;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.google.NPGoogleSignIn;
import kr.co.callalin.android.sns.nxcom.ui.view.NXPNexonLoginView;
import kr.co.callalin.mdev.android.util.NXDeviceUtil;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.NXInputEditView;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.auth.result.NXToyNXKEncryptResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

public class NPNXComLoginDialog extends NPDialogBase {

    /**
     * Receives each action the dialog passes on; methods that expect an answer get an
     * NPAuthListener whose onResult the dialog handles.
     */
    public interface NPNexonComDialogEvent {
        void onLogin(Activity activity, String id, char[] password, NXToySession session, NPAuthListener listener);
        void onNeedShowNXAuth(Activity activity, NXToySession session, String encrypt, NPAuthListener listener);
        void onPrepareNXAuth(Activity activity, NXToySession session, NPAuthListener listener);
        void onSignUpNXCom(Activity activity, NPAuthListener listener);
        void onSearchID(Activity activity);
        void onSearchPassword(Activity activity);
    }

    public static final String KEY_NEXON_ACCOUNT_ID = "key_nexon_id";
    /**
     * Bundle key under which the JSON of an NXToyResult, or a subclass, travels; onBackPressed
     * writes it and the login callbacks read it.
     */
    public static final String KEY_TOY_RESULT = "toyresult";
    public static final String TAG = "NPNXComLoginDialog";
    /**
     * Argument key for the JSON form of an NXToySession; an empty or missing value gives a fresh
     * session in setSession.
     */
    public static final String KEY_EXTRA_DATA = "extraData";
    public static final String KEY_TOY_SESSION = "toysession";

    private String localeCode;
    private NXPNexonLoginView nexonLoginView;
    /**
     * Parsed once in createView; its service id goes into the auth request, and it is passed to
     * onLogin and onNeedShowNXAuth.
     */
    private NXToySession session;

    private NPAuthListener resultListener;

    /**
     * Read in createView by the instanceof check, so it has to be set before the view is built for
     * sign-up and search to be hidden.
     */
    private NPNexonComDialogEvent eventHandler;


    private NPGoogleSignIn googleSignIn;

    public NPNXComLoginDialog() {

    }


    /**
     * createView reads extraData and the account id back with empty-string defaults, so either may
     * be null here.
     */
    public static NPNXComLoginDialog newInstance(Activity activity, String nexonAccountId, String extraData) {
        NPNXComLoginDialog dialog = new NPNXComLoginDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putString(KEY_EXTRA_DATA, extraData);
        bundle.putString(KEY_NEXON_ACCOUNT_ID, nexonAccountId);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View createView() {
        nexonLoginView = (NXPNexonLoginView) View.inflate(applicationContext, R.layout.nxp_nexon_login_view, null);

        // Has to run before any login, because onLogin and processGoNXAuth both read session.
        setSession(getArguments().getString(KEY_EXTRA_DATA, ""));

        localeCode = NXToyCommonPreferenceController.getInstance().getLocale();

        nexonLoginView.setIdEditHint(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_id_hint));
        nexonLoginView.setIdTextChangeListener(new NXInputEditView.NPTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                // Login is enabled only when both fields hold text, and each listener checks the
                // other field: typing "a" as the id while the password is empty keeps it off.
                if (text.length() == 0) {
                    nexonLoginView.setLoginButtonEnabled(false);
                }
                else {
                    boolean isEnable = nexonLoginView.getPasswordText().isEmpty() == false;
                    nexonLoginView.setLoginButtonEnabled(isEnable);
                }
            }
        });
        nexonLoginView.setPasswordEditHint(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_pw_hint));
        nexonLoginView.setPasswordTextChangeListener(new NXInputEditView.NPTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                // Any password edit also clears the message left by a failed login.
                nexonLoginView.setErrorMessage("");
                if (text.length() == 0) {
                    nexonLoginView.setLoginButtonEnabled(false);
                }
                else {
                    boolean isEnable = nexonLoginView.getIdText().isEmpty() == false;
                    nexonLoginView.setLoginButtonEnabled(isEnable);
                }
            }
        });

        String lastNXComId = getArguments().getString(KEY_NEXON_ACCOUNT_ID, "");
        // Prefills the last used id, so the user only has to type the password.
        if (NXStringUtil.isNotNull(lastNXComId)) {
            nexonLoginView.setIdText(lastNXComId);
        }

        nexonLoginView.setLoginButton(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_login), new NXClickListener() {

            @Override
            protected void onSwallowClick(View view) {
                Context context = view.getContext();
                // With no network the user gets a toast and no request is started.
                if (NXDeviceUtil.isAvailableNetwork(context) == false) {
                    NXToastUtil.show(context, NXLocalizedString.getText(context, NPNXComLoginDialog.this.localeCode, R.string.npres_check_network), Toast.LENGTH_SHORT);
                    return;
                }

                // Surrounding spaces are trimmed from the id before it is sent and before it is
                // returned on success.
                String id = NPNXComLoginDialog.this.nexonLoginView.getIdText().trim();
                Editable passwordTextEditable = NPNXComLoginDialog.this.nexonLoginView.getPasswordTextEditable();
                if (passwordTextEditable == null) {
                    ToyLog.e("EditText is null.");
                    return;
                }
                // The password is copied into a char array and the field is emptied at once; the
                // login callback later zeroes this array.
                char[] password = NXCharUtil.getChars(passwordTextEditable);
                NPNXComLoginDialog.this.nexonLoginView.clearPasswordText();
                onLogin(id, password);
            }
        });


        nexonLoginView.setSignUpButton(NXLocalizedString.getText(applicationContext, localeCode, R.string.nxjoin_description), new NXClickListener() {
            @Override
            public void onSwallowClick(View view) {
                signUpNXCom();
            }
        });
        nexonLoginView.setSearchIdButton(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_searchid_btn), new NXClickListener() {
            @Override
            public void onSwallowClick(View view) {
                searchID();
            }
        });
        nexonLoginView.setSearchPwButton(NXLocalizedString.getText(applicationContext, localeCode, R.string.nplogin_searchpw_btn), new NXClickListener() {
            @Override
            public void onSwallowClick(View view) {
                searchPassword();
            }
        });
        // The e-mail and NX.net providers have no sign-up or account search pages.
        if (eventHandler instanceof NPEmail) {
            nexonLoginView.setSignUpVisibility(View.GONE);
            nexonLoginView.setSearchVisibility(View.GONE);
        }
        nexonLoginView.setOnCloseButtonClickListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View view) {
                onBackPressed();
            }
        });

        // Starts disabled because the password field is empty, even when the id was prefilled.
        nexonLoginView.setLoginButtonEnabled(false);


        return nexonLoginView;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is running, so no cancel result can arrive on top of a
        // pending login.
        if(isShowingProgressDialog()) return;

        if (resultListener != null) {
            Bundle bundle = new Bundle();
            // A cancel reports code 90201 to the result listener, with the same code inside a JSON
            // NXToyResult under KEY_TOY_RESULT.
            bundle.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(new NXToyResult(90201, "user canceled", "")));
            resultListener.onResult(90201, "user cancel", bundle);
        }

        super.onBackPressed();
    }


    @Override
    public void dismiss() {
        // Empties both fields and drops the view reference; the null check makes a repeated
        // dismiss skip this step.
        if (nexonLoginView != null) {
            nexonLoginView.setIdText("");
            nexonLoginView.clearPasswordText();
            nexonLoginView = null;
        }

        super.dismiss();

    }

    public void setGoogleSignIn(NPGoogleSignIn googleSignIn) {
        this.googleSignIn = googleSignIn;
    }

    public void setResultListener(NPAuthListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setEventHandler(NPNexonComDialogEvent eventHandler) {
        this.eventHandler = eventHandler;
    }

    private void setSession(String extraData) {
        if (NXStringUtil.isNotNull(extraData)) {
            // Rebuilds the session from the JSON passed in newInstance; any other text, such as
            // null or empty, gives a new blank session.
            session = NXJsonUtil.fromObject(extraData, NXToySession.class);
        }
        else {
            session = new NXToySession();
        }
    }

    /**
     * Sends one login through the handler and maps the answer to closing the dialog, showing an
     * alert or showing an inline error.
     */
    private void onLogin(String id, final char[] password) {
        nexonLoginView.setErrorMessage("");

        // Without a handler nothing happens, not even a progress dialog.
        if (eventHandler == null) return;

        showProgressDialog();

        NPAuthListener authListener = new NPAuthListener() {
            @Override
            public void onResult(final int errorCode, final String errorMessage, final Bundle bundle) {
                // Every answer is posted to the UI thread before any view or dialog is touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // The password array is zeroed on every answer, success or failure.
                        Arrays.fill(password, '\0');

                        String toyResultString = bundle.getString(KEY_TOY_RESULT);
                        // The same JSON is read as NXToyLoginResult, because both the error text
                        // and the auth tokens are needed below.
                        final NXToyLoginResult toyResult = NXJsonUtil.fromObject(toyResultString, NXToyLoginResult.class);

                        if (errorCode == NXToyErrorCode.SUCCESS.getCode()) {

                            // On success the typed id is added to the handler's bundle, which is
                            // forwarded with code 0 before the dialog closes; resultListener is
                            // called without a null check here, so it must be set by then.
                            bundle.putString(KEY_NEXON_ACCOUNT_ID, id);
                            resultListener.onResult(0, "", bundle);
                            dismiss();
                        }
                        else if (NXToyErrorCode.NEED_AUTH.getCode() == errorCode) {


                            // Asks whether to continue: No just closes the alert and leaves the
                            // login dialog open, while Yes starts processGoNXAuth with the parsed
                            // login result.
                            String authMsg = NXLocalizedString.getText(applicationContext, localeCode, R.string.nxauth2_text);
                            String noBtnTitle = NXLocalizedString.getText(applicationContext, localeCode, R.string.no);
                            String yesBtnTitle = NXLocalizedString.getText(applicationContext, localeCode, R.string.yes);
                            new NXPAlertDialog.Builder(getActivity())
                                    .setMessage(authMsg)
                                    .setNegativeButton(noBtnTitle, null)
                                    .setPositiveButton(yesBtnTitle, new NXClickListener() {
                                        @Override
                                        public void onSwallowClick(View view) {
                                            processGoNXAuth(toyResult);
                                        }
                                    })
                                    .show();
                        }
                        else if (NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode() == errorCode
                            || NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode() == errorCode
                            || NXToyErrorCode.USING_NPSN_USER.getCode() == errorCode) {

                            // These account states go to the caller with the server's error text
                            // and close the dialog rather than showing an inline error.
                            resultListener.onResult(errorCode, toyResult.errorText, bundle);
                            dismiss();
                        }
                        else if (errorCode == NXToyErrorCode.AUTH_BANNED_USER.getCode() && NXToyCommonPreferenceController.getInstance().useBanDialog()
                                && isRunningActivity()) {
                            String buttonText = NXLocalizedString.getText(applicationContext, localeCode, R.string.confirm);
                            String msg = toyResult.errorText + "(" + toyResult.errorCode + ")";
                            new NXPAlertDialog.Builder(getActivity())
                                    .setMessage(msg)
                                    .setPositiveButton(buttonText, null)
                                    .show();
                        }
                        else {
                            nexonLoginView.setErrorMessage(toyResult.errorText);
                        }
                    }
                });

            }
        };


        // The handler gets the same array that is zeroed when it answers, so it has to use or copy
        // the password before calling back.
        eventHandler.onLogin(getActivity(), id, password, session, authListener);



    }

    /**
     * Second step for NEED_AUTH: prepares the extra auth with the tokens from the failed login,
     * then hands the returned encrypt value to the handler.
     */
    private void processGoNXAuth(NXToyResult toyLoginResult) {
        if (eventHandler == null) return;

        // The cast holds because the only caller passes the NXToyLoginResult parsed in onLogin.
        NXToyLoginResult result = (NXToyLoginResult) toyLoginResult;

        NXToySession requestToySession = new NXToySession();
        requestToySession.setNpsn(result.result.npSN);
        requestToySession.setNPToken(result.result.npToken);
        requestToySession.setUMKey(result.result.umKey);
        // The request session is built from the login result's npSN, token and umKey, with the
        // login type fixed and the service id copied from the dialog's session.
        requestToySession.setType(NXToyLoginType.LoginTypeNXCom.getValue());
        requestToySession.setServiceId(session.getServiceId());

        showProgressDialog();

        NPAuthListener authListener = new NPAuthListener() {
            @Override
            public void onResult(final int errorCode, String errorMessage, Bundle bundle) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        String toyResultString = bundle.getString(KEY_TOY_RESULT);
                        NXToyNXKEncryptResult encryptResult = NXJsonUtil.fromObject(toyResultString, NXToyNXKEncryptResult.class);
                        // On code 0 the dialog's own session, not the request session built above,
                        // goes to onNeedShowNXAuth together with the encrypt string.
                        if (errorCode == 0) {

                            // The outcome of showing the auth step is ignored, and the login
                            // dialog stays as it is.
                            NPAuthListener authListener = new NPAuthListener() {
                                @Override
                                public void onResult(int errorCode, String errorMessage, Bundle bundle) {
                                    //nothing to do
                                }
                            };


                            eventHandler.onNeedShowNXAuth(getActivity(), session, encryptResult.result.encrypt, authListener);
                        }
                        else {
                            // When the prepare step fails, its error text is shown inline and no
                            // further step runs.
                            nexonLoginView.setErrorMessage(encryptResult.errorText);
                        }
                    }
                });
            }
        };

        eventHandler.onPrepareNXAuth(getActivity(), requestToySession, authListener);
    }

    /**
     * Public, so sign-up can also be started from outside the view's button; on success only the
     * id field changes, and the password still has to be typed.
     */
    public void signUpNXCom() {
        if (eventHandler == null) return;
        NPAuthListener authListener = new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorMessage, Bundle bundle) {
                if (errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    // On sign-up success, KEY_NEXON_ACCOUNT_ID holds the new id as plain text, and it
                    // is put in the id field.
                    String NXComId = bundle.getString(KEY_NEXON_ACCOUNT_ID, "");
                    nexonLoginView.setIdText(NXComId);
                }
            }
        };
        eventHandler.onSignUpNXCom(getActivity(), authListener);
    }

    /**
     * Search for id and password only forwards the activity; neither expects an answer, so no
     * progress dialog is shown.
     */
    private void searchID() {
        if (eventHandler == null) return;
        eventHandler.onSearchID(getActivity());
    }

    private void searchPassword() {
        if (eventHandler == null) return;
        eventHandler.onSearchPassword(getActivity());
    }
}
