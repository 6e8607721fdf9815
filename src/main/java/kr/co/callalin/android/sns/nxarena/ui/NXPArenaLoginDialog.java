/*
 * Shows an account ID and password login dialog and turns the server's answer into either a single
 * result for the caller or a follow-up screen. The ID field is prefilled from a private preference
 * file. The password is hashed with SHA-512 and sent in a sign-in request together with two UUIDs
 * from the common preferences and a session rebuilt from the JSON that newInstance stores in the
 * arguments. Success and pending-resolution codes are serialized with the updated session into a
 * Bundle and handed once to the listener before the dialog closes. Other codes show inline field
 * errors, open verification, reset or reactivation flows, or a generic error alert.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import java.util.Arrays;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.nxarena.api.request.NXPSendEmailForUnprotectNUserRequest;
import kr.co.callalin.android.sns.nxarena.ui.view.NXPArenaLoginView;
import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.mdev.android.util.NXDeviceUtil;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.auth.request.NXToySignInRequest;
import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

/**
 * Child dialogs report back through their own NPAuthListener. A verification success re-runs
 * onLogin, and a child's 90203 makes this dialog back out as well.
 */
public class NXPArenaLoginDialog extends NPDialogBase
{
    /**
     * Argument key holding the session JSON that getSession parses on every login attempt.
     */
    private static final String KEY_EXTRA_DATA = "extraData";
    /**
     * Name of the private preference file that caches the last successful account ID between
     * dialog instances.
     */
    private static final String ARENA_SHARED_PREFERENCE_NAME = "nxarenainfo";
    private static final String ARENA_ACCOUNT_ID_SHARED_KEY = "nxarenaid";

    public static final String TAG = "NXPArenaLoginDialog";

    /**
     * Nulled in dismiss, so code running after dismissal must not rely on it.
     */
    private NXPArenaLoginView loginView;
    /**
     * Cleared by invokeResult after its first use, so the caller receives at most one result per
     * listener registration.
     */
    private NPAuthListener resultListener;

    //----------------------------------------------------------
    // Creation
    //----------------------------------------------------------

    public static NXPArenaLoginDialog newInstance(Activity activity, String extraData)
    {
        // Must be used instead of the constructor, because getSession reads KEY_EXTRA_DATA from
        // the arguments and getArguments would otherwise have nothing to read.
        NXPArenaLoginDialog dialog = new NXPArenaLoginDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        // A null or empty extraData makes getSession fall back to an empty session, so the login
        // is sent with npsn "0".
        args.putString(KEY_EXTRA_DATA, extraData);

        dialog.setArguments(args);

        return dialog;
    }

    //----------------------------------------------------------
    // Dialog Life Cycle
    //----------------------------------------------------------

    @Override
    public View createView()
    {
        // Inflated with the application context rather than the activity.
        loginView = (NXPArenaLoginView) View.inflate(applicationContext, R.layout.nxp_nexon_arena_login_view, null);

        // set ID field
        SharedPreferences sharedPreferences = getArenaSharedPreference();
        // A missing preference file or missing key both yield an empty ID field.
        String accountIdFromCache = sharedPreferences == null ? "" : sharedPreferences.getString(ARENA_ACCOUNT_ID_SHARED_KEY, "");
        loginView.setIdText(accountIdFromCache);

        // set listeners
        loginView.setLoginButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View view1)
            {
                final Context mContext = view1.getContext();
                // The network check runs before the fields are read or cleared, so an offline tap
                // keeps what the user typed and only shows a toast.
                if (!NXDeviceUtil.isAvailableNetwork(mContext))
                {
                    NXToastUtil.show(mContext, getLocalizedString(R.string.npres_check_network), Toast.LENGTH_SHORT);
                    return;
                }
                
                // 아이디 / 비밀번호 접근
                final String userName = loginView.getIdText().trim();
                // Without an Editable the click aborts after logging, and no request is sent.
                Editable editable = loginView.getPasswordTextEditable();
                if (editable == null)
                {
                    ToyLog.e("EditText is null.");
                    return;
                }
                // Characters are copied out of the Editable instead of through a String, and the
                // field is then cleared right away, so the typed password does not stay visible
                // after the tap.
                char[] passwordChars = NXCharUtil.getChars(editable);

                // 로그인 클릭시 Editable 초기화
                loginView.clearPasswordText();

                // 비밀번호 SHA-512 해시
                byte[] bytes = NXByteUtil.charArrayToBytes(passwordChars);
                // Only the hash reaches onLogin; the raw bytes are overwritten with zeros
                // immediately after hashing.
                String passwordWithSHA512 = NXCrypto.sha512(bytes);
                Arrays.fill(bytes, (byte) 0);
                onLogin(userName, passwordWithSHA512);
            }
        });
        loginView.setCreateAccountButtonListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View view1)
            {
                showSignUpView();
            }
        });
        loginView.setForgotPasswordButtonListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View view1)
            {
                showForgotPasswordView();
            }
        });
        loginView.setCloseButtonListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View view)
            {
                onBackPressed();
            }
        });
        loginView.setBackButtonListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View view)
            {
                onBackPressed();
            }
        });
        loginView.setLoginButtonEnabled(false);
        return loginView;
    }

    @Override
    public void onBackPressed()
    {
        // While a request or a child dialog holds the progress dialog, back is ignored, so the
        // user cannot cancel mid-flow and trigger a second result.
        if (isShowingProgressDialog())
        {
            // 로딩 중에는 backkey 무시
            return;
        }

        Bundle bundle = new Bundle();
        // Cancellation reports code 90201 with a JSON NXToyResult in the "toyresult" key, the same
        // key the login outcomes use, so the caller can parse every result in one way.
        bundle.putString("toyresult", NXJsonUtil.toJsonString(new NXToyResult(90201, "user cancel", "user cancel")));
        invokeResult(90201, "user cancel", bundle);
        super.onBackPressed();
    }

    @Override
    public void dismiss()
    {
        // The null check lets dismiss run more than once; the ID and password fields are wiped
        // before the view reference is dropped.
        if (loginView != null)
        {
            // reset text
            loginView.setIdText("");
            loginView.clearPasswordText();
            loginView = null;
        }

        super.dismiss();
    }

    //----------------------------------------------------------
    // Setter
    //----------------------------------------------------------

    public void setResultListener(NPAuthListener listener)
    {
        resultListener = listener;
    }

    //----------------------------------------------------------
    // Util
    //----------------------------------------------------------

    private NXToySession getSession()
    {
        // Each call parses a new session from the arguments, so changes made during one attempt
        // are never written back and a later attempt starts again from the original JSON.
        String extraData = getArguments().getString(KEY_EXTRA_DATA, "");
        if (NXStringUtil.isNotNull(extraData))
        {
            NXToySession session = NXJsonUtil.fromObject(extraData, NXToySession.class);
            return session;
        }
        else
        {
            return new NXToySession();
        }
    }

    private void onLogin(final String accountId, final String password)
    {
        // Both UUIDs come from the shared preference controller; if either is null, no request is
        // sent and only a toast appears.
        NXToyCommonPreferenceController commonPreferenceController = NXToyCommonPreferenceController.getInstance();
        String uuid = commonPreferenceController.getUUID();
        String uuid2 = commonPreferenceController.getUUID2();
        final Activity activity = getActivity();

        if (!NXStringUtil.isNull(uuid) && !NXStringUtil.isNull(uuid2))
        {
            final NXToySession session = getSession();

            // A guest session sends its own npsn, for example npsn 1234 becomes "1234". Every
            // other login type sends "0".
            String npsn = "0";
            if (session.getType() == NXToyLoginType.LoginTypeGuest.getValue())
            {
                npsn = String.valueOf(session.getNpsn());
            }

            // Dismissed as the first step of onComplete, whatever the outcome, so the back key
            // works again afterwards.
            showProgressDialog();

            // The hashed password is turned back into a char array for the request, and the login
            // type is always the Arena type.
            NXToySignInRequest request = new NXToySignInRequest(npsn, accountId, password.toCharArray(), uuid, uuid2, NXToyLoginType.LoginTypeNXArena.getValue(), new NXToySignInRequestOptionalBody(applicationContext, accountId, null));
            NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener()
            {
                @Override
                public void onComplete(NXToyResult result)
                {
                    dismissProgressDialog();

                    Activity mActivity = getActivity();
                    NXToyLoginResult loginResult = (NXToyLoginResult) result;
                    NXToyErrorCode errorCode;

                    // The session is filled only on success. USING_NPSN_USER and the pending cases
                    // pass along the session as it was parsed, without the new token.
                    if (result.errorCode == NXToyErrorCode.SUCCESS.getCode())
                    {
                        // 성공 시에 account cache, tocken 저장
                        NXToyLoginResult.ResultSet resultSet = loginResult.result;
                        session.setNpsn(resultSet.npSN);
                        session.setNPToken(resultSet.npToken);
                        session.setUMKey(resultSet.umKey);
                        session.setType(NXToyLoginType.LoginTypeNXArena.getValue());
                        session.setAccountId(accountId);

                        if (NXStringUtil.isValidEmail(accountId))
                        {
                            session.setEmailId(accountId);
                        }

                        // Caching the ID here is what lets the next createView prefill it.
                        SharedPreferences sharedPreferences = getArenaSharedPreference();
                        if (sharedPreferences != null)
                        {
                            sharedPreferences.edit().putString(ARENA_ACCOUNT_ID_SHARED_KEY, accountId).apply();
                        }
                    }

                    // The integer code is mapped to the enum so the switch can route it. Any code
                    // without its own case, including network failures, reaches the default
                    // branch.
                    errorCode = NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(result.errorCode);
                    switch (errorCode)
                    {
                        // Both codes end the dialog with the result and the serialized session
                        // under "toyresult" and "toysession".
                        case SUCCESS:
                        case USING_NPSN_USER:
                            Bundle bundle = new Bundle();
                            bundle.putString("toyresult", NXJsonUtil.toJsonString(result));
                            bundle.putString("toysession", NXJsonUtil.toJsonString(session));
                            invokeResult(result.errorCode, result.errorText, bundle);
                            dismiss();
                            break;
                        case USING_NPSN_USER_NEED_RESOLVE:
                        case WITHDRAWAL_PROCESSING_BY_THE_USER:
                            // The account ID and hashed password are stored as pending auth info
                            // in the session, so the caller's follow-up step can reuse the
                            // credentials without asking again.
                            NXPProviderAuthenticationInfo providerAuthenticationInfo = new NXPProviderAuthenticationInfo(NXToyLoginType.LoginTypeNXArena.getValue(),
                                accountId, password.toCharArray(), accountId);
                            session.setPendingAuthInfo(providerAuthenticationInfo);
                            bundle = new Bundle();
                            bundle.putString("toyresult", NXJsonUtil.toJsonString(result));
                            bundle.putString("toysession", NXJsonUtil.toJsonString(session));
                            invokeResult(result.errorCode, result.errorText, bundle);
                            dismiss();
                            break;
                        // Field errors keep the dialog open and show the server's text under the
                        // matching field; no result is reported, so the listener stays registered.
                        case ARENA_AUTH_INVALID_ID_FORMAT:
                        case ARENA_AUTH_NOT_AVAILABLE_ID:
                            loginView.setIdErrorMessage(result.errorText);
                            break;
                        case ARENA_AUTH_WRONG_PASSWORD:
                            loginView.setPasswordErrorMessage(result.errorText);
                            break;
                        case ARENA_AUTH_NEED_ARENA_VERIFICATION:
                            // Receives the already hashed password, so a successful verification
                            // can repeat the login without new input.
                            showVerificationCodeView(accountId, password);
                            break;
                        case ARENA_AUTH_PASSWORD_RESET_REQUIRED:
                            // The cancel button does nothing beyond closing the alert; the reset
                            // button opens the change-password dialog for this account ID.
                            final NXPAlertDialog alertDialog = new NXPAlertDialog.Builder(mActivity)
                                .setMessage(getLocalizedString(R.string.npres_auth_arena_password_reset_required_description))
                                .setTitle(getLocalizedString(R.string.npres_auth_arena_password_reset_required_title))
                                .setNegativeButton(getLocalizedString(R.string.npres_auth_arena_password_reset_required_cancel), new NXClickListener() {
                                    @Override
                                    protected void onSwallowClick(View view)
                                    {

                                    }
                                })
                                .setPositiveButton(getLocalizedString(R.string.npres_auth_arena_password_reset_required_reset_password), new NXClickListener() {
                                    @Override
                                    public void onSwallowClick(View view)
                                    {
                                        showResetPasswordViewForSModeUser(accountId);
                                    }
                                })
                                .create();
                            alertDialog.show();
                            break;
                        case ARENA_AUTH_REACTIVATION_REQUIRED:
                            // Reactivation first asks the server to send an email and only then
                            // opens the reset dialog; cancelling leaves the login dialog as it
                            // was.
                            NXPAlertDialog alert = new NXPAlertDialog.Builder(mActivity)
                                .setMessage(getLocalizedString(R.string.npres_auth_arena_reactivation_required))
                                .setTitle(getLocalizedString(R.string.npres_auth_arena_reactivation_required_title))
                                .setNegativeButton(getLocalizedString(R.string.npres_auth_arena_reactivation_required_cancel), new NXClickListener() {
                                    @Override
                                    protected void onSwallowClick(View view)
                                    {

                                    }
                                })
                                .setPositiveButton(getLocalizedString(R.string.npres_auth_arena_reactivation_required_reactivate), new NXClickListener() {
                                    @Override
                                    public void onSwallowClick(View view)
                                    {
                                        sendVerificationCodeForUnprotectNModeUser(accountId);
                                    }
                                })
                                .create();
                            alert.show();
                            break;

                        // 네트워크 에러 등등 에러 코드들은 공통 팝업으로 처리 한다.
                        default:
                            // Only the error text and code are shown here; no result is reported
                            // and the login dialog stays open for another try.
                            NXPArenaUtil.showErrorAlert(mActivity, result.errorText, result.errorCode);
                            break;
                    }
                }
            });
        }
        else
        {
            NXPArenaUtil.showToastMessage(activity, "UUID is null");
        }
    }

    /**
     * Strings are resolved with the locale saved in the common preferences, not the device locale,
     * so every text in the dialog follows the app's chosen language.
     */
    private String getLocalizedString(@StringRes int stringRes)
    {
        return NXLocalizedString.getText(applicationContext, NXToyCommonPreferenceController.getInstance().getLocale(), stringRes);
    }

    //----------------------------------------------------------
    // Sub View
    //----------------------------------------------------------

    private void showSignUpView()
    {
        final Activity activity = getActivity();
        // Opens the sign-up page without a progress dialog, so back and the other buttons stay
        // active.
        NXPArenaUtil.showWeb(activity, NXPArenaUtil.getSignUpURL());
    }

    private void showForgotPasswordView()
    {
        // The progress dialog blocks the back key until the child reports; onResult dismisses it
        // first so that the onBackPressed call below is not ignored.
        showProgressDialog();
        final Activity activity = getActivity();
        NXPArenaSendCodeDialog dialog = NXPArenaSendCodeDialog.newInstance(activity);
        dialog.setResultListener(new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetailMessage, Bundle args)
            {
                dismissProgressDialog();

                // In that case onBackPressed also reports 90201 to this dialog's own listener.
                if (errorCode == 90203)
                {
                    // 왔던 화면으로 back back
                    onBackPressed();
                }
                else if (errorCode == NXToyErrorCode.SUCCESS.getCode() && args != null)
                {
                    // On success the email entered in the child dialog replaces the ID field; any
                    // other code only clears the progress dialog.
                    String inputEmail = args.getString("KEY_EMAIL_ID", "");
                    loginView.setIdText(inputEmail);
                }
            }
        });

        dialog.showDialog(activity, "NXPArenaSendCodeDialog");
    }

    private void showVerificationCodeView(final String accountId, final String password)
    {
        // The progress dialog is shown before the child dialog, so this dialog cannot be backed
        // out of while verification is open.
        showProgressDialog();
        final Activity activity = getActivity();
        NXPArenaVerificationCodeDialog dialog = NXPArenaVerificationCodeDialog.newInstance(activity, accountId);
        dialog.setResultListener(new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetailMessage, Bundle args)
            {
                dismissProgressDialog();

                if (errorCode == 90203)
                {
                    // 왔던 화면으로 back back
                    onBackPressed();
                }
                else if (errorCode == NXToyErrorCode.SUCCESS.getCode())
                {
                    // Repeats the sign-in with the same account ID and hash, which goes through
                    // the result switch again from the start.
                    onLogin(accountId, password);
                }
            }
        });

        dialog.showDialog(activity, "NXPArenaVerificationCodeDialog");
    }

    private void sendVerificationCodeForUnprotectNModeUser (final String email)
    {
        // The progress dialog covers the time while the email is sent; on failure a generic error
        // alert is shown and the reset dialog is not opened.
        showProgressDialog();
        String locale = NXToyCommonPreferenceController.getInstance().getLocale();
        NXPSendEmailForUnprotectNUserRequest request = new NXPSendEmailForUnprotectNUserRequest(email, locale);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener()
        {
            @Override
            public void onComplete(NXToyResult result)
            {
                dismissProgressDialog();

                if (result.errorCode != NXToyErrorCode.SUCCESS.getCode())
                {
                    NXPArenaUtil.showErrorAlert(getActivity(), result.errorText, result.errorCode);
                }
                else
                {
                    // The reset dialog opens only after the server confirms the email was sent.
                    showResetPasswordViewForNModeUser(email);
                }
            }
        });
    }

    private void showResetPasswordViewForNModeUser(String email)
    {
        showProgressDialog();
        final Activity activity = getActivity();
        // The reset dialog receives the mode value 1 and the email it should act on.
        NXPArenaResetPasswordDialog dialog = NXPArenaResetPasswordDialog.newInstance(activity, 1, email);
        dialog.setResultListener(new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetailMessage, Bundle args)
            {
                dismissProgressDialog();

                // Only 90203 is acted on here; any other code from the reset dialog just removes
                // the progress dialog.
                if (errorCode == 90203)
                {
                    // 왔던 화면으로 back back
                    onBackPressed();
                }
            }
        });
        dialog.showDialog(activity, "NXPArenaResetPasswordDialog");
    }

    private void showResetPasswordViewForSModeUser(String email)
    {
        showProgressDialog();
        final Activity activity = getActivity();
        // Unlike the N-mode path, this opens the change-password dialog with mode value 2, and no
        // email is sent first.
        NXPArenaChangePasswordDialog dialog = NXPArenaChangePasswordDialog.newInstance(activity,
            2,
            email);
        dialog.setResultListener(new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetailMessage, Bundle args)
            {
                dismissProgressDialog();

                // A 90203 from the change-password dialog closes this dialog too and reports a
                // cancel.
                if (errorCode == 90203)
                {
                    // 왔던 화면으로 back back
                    onBackPressed();
                }
            }
        });
        dialog.showDialog(activity, "NXPArenaChangePasswordDialog");
    }

    /**
     * Nulling the listener after the call makes later results, such as a cancel during dismissal,
     * go nowhere instead of reaching the caller twice.
     */
    private void invokeResult(int errorCode, String errorMessage, Bundle args)
    {
        if (resultListener != null)
        {
            resultListener.onResult(errorCode, errorMessage, args);
            resultListener = null;
        }
    }

    /**
     * Returns null when there is no application context. Both callers check for null and then skip
     * the cache read or write.
     */
    private SharedPreferences getArenaSharedPreference()
    {
        SharedPreferences sharedPreferences = null;

        if (applicationContext != null)
        {
            sharedPreferences = applicationContext.getSharedPreferences(ARENA_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        }

        return sharedPreferences;
    }
}
