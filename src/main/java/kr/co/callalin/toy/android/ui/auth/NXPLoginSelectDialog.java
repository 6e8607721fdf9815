/*
 * Shows a login-choice dialog built from a list of membership ids that travels through the
 * fragment arguments. Tapping a button parses its login type, hides the dialog behind a progress
 * indicator and starts an account login. loginListener handles the outcome on the UI thread:
 * success is passed to resultListener and the dialog closes, while error codes branch to user
 * recovery, already-logged-in resolution, an alert or a toast. Back press and the close button
 * report a user-cancel result, but only while no progress dialog is showing.
 */
package kr.co.callalin.toy.android.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.setting.NPOptionManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
import kr.co.callalin.toy.android.ui.auth.view.NXPLoginSelectView;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPLoginSelectDialog extends NPDialogBase implements NXPLoginSelectView.NXPLoginButtonClickListener {
    public static final String TAG = "NXPLoginSelectDialog";
    /**
     * Bundle key under which newInstance stores the membership id list and createView reads it
     * back.
     */
    public static final String KEY_MEMBERSHIP_INFO = "useMembershipInfo";

    private NXToyLocaleManager localeManager;

    private ArrayList<Integer> membershipList;
    private NXPLoginSelectView loginSelectView;
    private NPListener resultListener;

    /**
     * Bundle.putIntegerArrayList takes an ArrayList, so an ArrayList argument is stored as the
     * same object and any other List is copied; a null list makes the ArrayList constructor throw
     * NullPointerException.
     */
    public static NXPLoginSelectDialog newInstance(Activity activity, List<Integer> useMembershipList) {
        ArrayList<Integer> memberships;
        if (useMembershipList instanceof ArrayList) {
            memberships = (ArrayList<Integer>) useMembershipList;
        } else {
            memberships = new ArrayList<>(useMembershipList);
        }

        NXPLoginSelectDialog loginSelectDialog = new NXPLoginSelectDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putIntegerArrayList(KEY_MEMBERSHIP_INFO, memberships);
        loginSelectDialog.setArguments(bundle);

        return loginSelectDialog;
    }

    /**
     * Assigns membershipList and localeManager before calling createDefaultView, which reads both.
     */
    @Override
    public View createView() {
        membershipList = getArguments().getIntegerArrayList(KEY_MEMBERSHIP_INFO);
        localeManager = NXToyLocaleManager.getInstance(applicationContext);
        loginSelectView = createDefaultView();
        return loginSelectView;
    }

    public NXPLoginSelectView createDefaultView() {
        // 각 selectview 출력되는 view들을 설정함
        NXPLoginSelectView view = (NXPLoginSelectView) View.inflate(applicationContext, R.layout.nxp_login_select_view, null);
        NXToyCommonPreferenceController prefController = NXToyCommonPreferenceController.getInstance();

        boolean useTPA = prefController.useTPA();
        boolean useNexonCI = NPOptionManager.getInstance().getOptions().useNexonCI();
        boolean useGbKrpc = prefController.isAvailableGbKrpcEnvironment();
        boolean useGbArena = prefController.isAvailableGbArenaEnvironment();

        // If any of the three flags is set, the title is shown as an image with its text hidden;
        // otherwise the localized login string is the title text.
        if (useGbKrpc || useTPA || useNexonCI) {
            view.setTitleTextVisibility(View.GONE);
            view.setTitleImageVisibility(View.VISIBLE);
        } else {
            view.setTitleText(localeManager.getString(R.string.nplogin_login));
        }

        // Terms and privacy links are added only when the Arena environment is available; their
        // clicks go to termsAndPrivacyPolicylinkButtonClickListener.
        if (useGbArena) {
            view.setTermsAndPrivacyPolicy(termsAndPrivacyPolicylinkButtonClickListener);
        }

        view.setDescriptionText(localeManager.getString(R.string.np_login_guide_msg));
        // Sorts membershipList in place, so the field itself holds the display order handed to the
        // view.
        NPLoginUIUtil.sortDisplayPriority(membershipList);
        view.setMembershipList(membershipList);
        view.setOnLoginButtonClickListener(this);
        // Closing goes through onBackPressed, so it reports the same cancel result as the back
        // key.
        view.setOnCloseButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        return view;
    }

    /**
     * Does nothing while the progress dialog is showing, so a running login or recovery cannot be
     * cancelled. Otherwise the localized cancel message is used as both text and detail, under
     * LOGIN_USER_CANCELED and the Login tag, before the dialog closes.
     */
    @Override
    public void onBackPressed() {
        if (isShowingProgressDialog() == false) {
            if (resultListener != null) {
                String message = localeManager.getString(R.string.npres_logincancel);
                resultListener.onResult(new NXToyResult(
                        NXToyErrorCode.LOGIN_USER_CANCELED.getCode(),
                        message,
                        message,
                        NXToyRequestTag.Login.getValue()));
            }

            super.onBackPressed();
        }
    }

    public void setResultListener(NPListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Receives the result of recoverUser and handles it on the UI thread. A ban error with the ban
     * dialog enabled returns with nothing else done. Any other error shows a toast such as
     * "Fail(123)" for text "Fail" and code 123, and the dialog stays open. Success replaces text
     * and detail with the success string, forwards the result and dismisses.
     */
    private NPListener recoverUserListener = new NPListener() {
        @Override
        public void onResult(final NXToyResult result) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();

                    // 밴 에러 처리 체크
                    if (result.errorCode == NXToyErrorCode.AUTH_BANNED_USER.getCode() && NXToyCommonPreferenceController.getInstance().useBanDialog()) {
                        // 밴 다이얼로그 사용 시 여기서는 처리하지 않음
                        return;
                    }

                    if (result.errorCode != 0) {
                        String text = result.errorText + "(" + result.errorCode + ")";
                        NXToastUtil.show(applicationContext, text, Toast.LENGTH_SHORT);
                    } else {
                        result.errorText = localeManager.getString(R.string.npres_loginsuccess);
                        result.errorDetail = localeManager.getString(R.string.npres_loginsuccess);

                        if (resultListener != null) {
                            resultListener.onResult(result);
                        }
                        dismiss();
                    }

                }
            });
        }
    };

    /**
     * Serves both the button login in onClick and resolveAlreadyLoginedUser, so results from
     * resolving an already logged-in account go through the same branching again.
     */
    private NPListener loginListener = new NPListener() {
        @Override
        public void onResult(NXToyResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();

                    if (result.errorCode == 0) {
                        // 로그인 성공 시
                        result.errorText = localeManager.getString(R.string.npres_loginsuccess);
                        result.errorDetail = localeManager.getString(R.string.npres_loginsuccess);

                        if (resultListener != null) {
                            resultListener.onResult(result);
                        }

                        dismiss();
                    } else {
                        // 로그인 실패 시
                        Activity activity = getActivity();
                        // onClick hid the view, so it is made visible again on failure. If the
                        // activity or the view is gone, onBackPressed reports a cancel; its
                        // progress check passes because the progress dialog was dismissed above.
                        if (activity != null && getView() != null) {
                            getView().setVisibility(View.VISIBLE);

                            // 밴 에러 처리 체크
                            if (result.errorCode == NXToyErrorCode.AUTH_BANNED_USER.getCode() && NXToyCommonPreferenceController.getInstance().useBanDialog()) {
                                // 밴 다이얼로그 사용 시 여기서는 처리하지 않음
                            } else if (result.errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode()) {
                                // 회원복구 API 호출
                                recoverUser(activity);
                            } else if (result.errorCode == NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode()) {
                                // 이미 로그인된 계정 처리
                                resolveAlreadyLoginedUser(activity);
                            } else if (result.errorCode == NXToyErrorCode.NEED_CHANNELING_AGREE.getCode()) {
                                // 사전동의 미설정 시 에러 팝업 출력
                                showErrorPopup(activity, result);
                            } else {
                                // Any unhandled code ends as a toast of text plus code in
                                // parentheses, and the dialog stays open for another try.
                                String text = result.errorText + "(" + result.errorCode + ")";
                                NXToastUtil.show(applicationContext, text, Toast.LENGTH_SHORT);
                            }
                        } else {
                            onBackPressed();
                        }
                    }
                }
            });
        }
    };

    /**
     * The clicked view's tag is compared with the localized terms-of-use link text: a match opens
     * the terms URL, and any other non-empty tag opens the policy URL, in a full-screen web view.
     */
    private View.OnClickListener termsAndPrivacyPolicylinkButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String selectedText = (String) v.getTag();
            if (NXStringUtil.isNull(selectedText) == false) {

                String url = "";
                if (selectedText.equals(localeManager.getString(R.string.npres_auth_arena_terms_of_use_link))) {
                    url = NXPArenaUtil.getTermURL();
                } else {
                    url = NXPArenaUtil.getPolicyURL();
                }

                Activity activity = getActivity();
                NXPWebInfo webInfo = new NXPWebInfo();
                webInfo.setFullScreen(true);
                webInfo.setUrl(url);

                NXBoardManager.getInstance(activity.getApplicationContext()).showWeb(activity, webInfo, null);
            }
        }
    };

    /**
     * The progress dialog shown here blocks onBackPressed and onClick until recoverUserListener
     * dismisses it.
     */
    private void recoverUser(@NonNull Activity activity) {
        // 회원복구 API호출
        showProgressDialog();

        NPAccount naccount = NPAccount.getInstance(activity);
        naccount.recoverUser(activity, recoverUserListener);
    }

    /**
     * Hands loginListener to the resolve call, so its result goes through the login success and
     * error handling again.
     */
    private void resolveAlreadyLoginedUser(@NonNull Activity activity) {
        // 이미 로그인된 계정 처리 API호출
        showProgressDialog();

        NPAccount naccount = NPAccount.getInstance(activity);
        naccount.resolveAlreadyLoginedUser(activity, loginListener);
    }

    /**
     * The alert only shows text and code; confirming just closes it and the login dialog stays
     * open.
     */
    private void showErrorPopup(Activity activity, NXToyResult result) {
        String message = result.errorText + " (" + result.errorCode + ")";
        new NXPAlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(localeManager.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Currently, Do Nothing.
                    }
                })
                .create()
                .show();
    }

    /**
     * The argument is the clicked button's login type as a string; the progress check returns
     * early so a second tap cannot start a parallel login.
     */
    @Override
    public void onClick(@Nullable String buttonLoginType) {
        if (isShowingProgressDialog()) {
            ToyLog.d("Another Login operation is in progress..");
            return;
        }

        // login process start
        int loginType = NXToyLoginType.LoginTypeNotLogined.getValue();
        // A null or non-numeric tag makes parseInt throw, so loginType keeps LoginTypeNotLogined
        // and then goes through the same isValidLoginType check.
        try {
            loginType = Integer.parseInt(buttonLoginType);
        } catch (Exception ex) {
            ToyLog.d("tag is not number type. exception:" + ex.toString());
        }

        if (NXToyLoginType.isValidLoginType(loginType) == false) {
            ToyLog.d("login type is invalid!! loginType:" + loginType);
            return;
        }

        // The progress dialog is shown before the login starts, so back press and further taps are
        // ignored until loginListener dismisses it.
        showProgressDialog();
        View rootView = getView();
        if (rootView != null) {
            // 로그인 진행 중에는 뷰를 숨김
            rootView.setVisibility(View.INVISIBLE);
        }

        NPAccount.getInstance(getActivity()).login(getActivity(), loginType, loginListener);
    }
}
