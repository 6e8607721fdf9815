/*
 * Runs the account-change screen of the account menu dialog. createView stores the dialog,
 * activity, result listener and current login type, inflates the change view, and sends button
 * taps either back to the initial state or into changeAccount. changeAccount may show a loading
 * dialog and asks NPAccount to switch accounts, with the outcome going to loginListener. On the UI
 * thread, loginListener branches on the error code: it may start user recovery (finished by
 * recoverUserListener), resolve an already-logged-in user (which calls loginListener again), show
 * an error popup, show a toast, or hand the result to the menu's listener and close the dialog.
 * createView must run before the other methods, because it is the only place the fields are set.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu.implement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import java.util.List;

import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.setting.NPOptionManager;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NXPAccountMenuDialog;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuState;
import kr.co.callalin.toy.android.ui.auth.accountmenu.view.NXPAccountMenuChangeView;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * NXPAccountMenuChangeState.java
 *
 * 계정메뉴 변경 상태에 대한 작업을 담당하는 클래스입니다.
 */
public class NXPAccountMenuChangeState implements NXPAccountMenuState {
    private Activity activity;
    private NPListener listener;
    private NPAccount account;
    /**
     * Read once in createView, so it holds the login type from before the switch; loginListener
     * compares it with the guest type to pick the result type.
     */
    private int currentLoginType;
    private NXPAccountMenuDialog accountMenuDialog;
    private NPLoadingDialog loadingDialog;
    private NXPAccountMenuChangeView changeView;
    private NXToyLocaleManager localeManager;

    /**
     * 계정 변경 요청 콜백 함수 입니다.
     */
    private NPListener loginListener = new NPListener() {
        @Override
        public void onResult(final NXToyResult result) {
            // Results can arrive after the activity has finished or been destroyed; in that case
            // the result is only logged and dropped.
            if (isActivityAvailable(activity) == false) {
                ToyLog.i("NXPAccountMenuChangeState - activity is not available");
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A banned user with the ban dialog enabled only closes the loading dialog and
                    // reports nothing here; with it disabled, the nonzero code falls through to
                    // the error toast below.
                    if (result.errorCode == NXToyErrorCode.AUTH_BANNED_USER.getCode()) {
                        if(NXToyCommonPreferenceController.getInstance().useBanDialog()) {
                            loadingDialog.dismiss();
                            return;
                        }
                    }
                    else if (result.errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode()) {
                        // A plain result is passed straight to the caller and the menu closes. A
                        // login result copies withdrawExpiresIn into the session's pending auth
                        // info, if there is one, and starts recovery; the loading dialog stays up
                        // until recoverUserListener dismisses it.
                        if(!(result instanceof NXToyLoginResult)) {
                            loadingDialog.dismiss();
                            listener.onResult(result);
                            accountMenuDialog.dismiss();
                        } else {
                            final NXToyLoginResult loginResult = (NXToyLoginResult)result;
                            NXToySession session = NXToySessionManager.getInstance().getSession();
                            NXPProviderAuthenticationInfo providerAuthenticationInfo = session.getPendingAuthInfo();
                            if(providerAuthenticationInfo != null) {
                                providerAuthenticationInfo.setWithdrawExpiresIn(loginResult.result.withdrawExpiresIn);
                            }
                            account.recoverUser(activity, recoverUserListener);
                        }
                        return;
                    }
                    else if (result.errorCode == NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode()) {
                        // The resolve request reports back to this same listener, so the loading
                        // dialog is left open until that second result arrives.
                        resolveAlreadyLoginUser();
                        return;
                    }
                    else if (result.errorCode == NXToyErrorCode.NEED_CHANNELING_AGREE.getCode()) {
                        // showErrorPopup dismisses the loading dialog itself and leaves the menu
                        // open.
                        showErrorPopup(result);
                        return;
                    }

                    if (result.errorCode == 0) {
                        loadingDialog.dismiss();

                        if (!(result instanceof NXToyLoginResult)) {
                            listener.onResult(result);
                            accountMenuDialog.dismiss();
                        } else {
                            NXToyLoginResult loginResult = (NXToyLoginResult) result;

                            // Example: a guest user whose result type is 0 or 1 gets it forced to
                            // 1, and the result is delivered at once without a popup. A non-guest
                            // user, or a guest with any other type, gets type 2 and the success
                            // popup first.
                            if (currentLoginType == NXToyLoginType.LoginTypeGuest.getValue()
                                    && (loginResult.result.loginResultType == 0 || loginResult.result.loginResultType == 1)) {
                                loginResult.result.loginResultType = 1;
                                listener.onResult(result);
                                accountMenuDialog.dismiss();
                            } else {
                                loginResult.result.loginResultType = 2;
                                loginSuccessAlertDialog(result);
                            }
                        }
                    } else {
                        loadingDialog.dismiss();
                        // Builds the toast text as the error text followed by the code in
                        // parentheses, with no space between them; the menu stays open so another
                        // account can be tried.
                        String toastMsg = result.errorText + "(" + result.errorCode + ")";
                        NXToastUtil.show(activity, toastMsg, 0);
                    }
                }
            });
        }
    };

    /**
     * Completes the withdrawal-recovery path that loginListener starts. A banned user with the ban
     * dialog enabled gets no message here. Success shows the same confirmation popup as a normal
     * switch, and failure shows a toast.
     */
    private NPListener recoverUserListener = new NPListener() {
        @Override
        public void onResult(NXToyResult result) {
            if(isActivityAvailable(activity) == false) {
                ToyLog.i("NXPAccountMenuChangeState - activity is not available");
                return;
            }

            loadingDialog.dismiss();

            if(result.errorCode == NXToyErrorCode.AUTH_BANNED_USER.getCode()) {
                if(NXToyCommonPreferenceController.getInstance().useBanDialog()) return;
            }

            final NXToyResult fResult = result;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fResult.errorCode == 0) {
                        loginSuccessAlertDialog(fResult);
                    } else {
                        String toastMsg = fResult.errorText + "(" + fResult.errorCode + ")";
                        NXToastUtil.show(activity, toastMsg, 0);
                    }
                }
            });
        }
    };

    /**
     * 계정메뉴 변경 상태에 따른 UI 를 생성합니다.
     *
     * @param dialog 계정메뉴 다이얼로그
     * @return 계정메뉴 변경 상태에 따른 뷰
     */
    @Override
    public View createView(NXPAccountMenuDialog dialog) {
        // These assignments are the only place the fields get values. The dialog's changeState
        // calls createView before setCloseButtonClickListener, which depends on changeView being
        // set.
        accountMenuDialog = dialog;
        activity = accountMenuDialog.getActivity();
        listener = accountMenuDialog.getToyResultListener();
        account = NPAccount.getInstance(activity);
        // This is the pre-switch snapshot that the guest check in loginListener relies on.
        currentLoginType = account.getLoginType();

        loadingDialog = new NPLoadingDialog(activity);
        final Context context = activity.getApplicationContext();
        localeManager = NXToyLocaleManager.getInstance(context);
        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        changeView = (NXPAccountMenuChangeView)inflater.inflate(R.layout.nxp_account_menu_change, null);

        NXToyCommonPreferenceController prefController = NXToyCommonPreferenceController.getInstance();
        boolean useTPA = prefController.useTPA();
        boolean useNexonCI = NPOptionManager.getInstance().getOptions().useNexonCI();
        final boolean useGbKrpc = prefController.isAvailableGbKrpcEnvironment();
        final boolean useGbArena = prefController.isAvailableGbArenaEnvironment();

        // The title image appears when any one of the three environment or option flags is on.
        if(useGbKrpc || useTPA || useNexonCI) {
            changeView.setTitleImageVisibility(View.VISIBLE);
        }
        // Terms and privacy links are enabled only in the arena environment; otherwise
        // onLinkButtonClickListener is never attached.
        if(useGbArena) {
            setTermsAndPrivacyPolicy();
        }


        // Reads the membership id list that newInstance put in the dialog arguments under
        // KEY_MEMBERSHIP, and orders it by display priority before the view builds its buttons.
        List<Integer> membershipType = accountMenuDialog.getArguments().getIntegerArrayList(NXPAccountMenuDialog.KEY_MEMBERSHIP);
        NPLoginUIUtil.sortDisplayPriority(membershipType);
        changeView.setAccountDescription(currentLoginType);
        changeView.setMembershipList(membershipType);

        changeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.backBtn) {
                    onBackButtonPressed(dialog);
                } else {
                    // Any tap other than the back button is treated as an account button whose tag
                    // carries an integer login type.
                    changeAccount(v.getTag());
                }
            }
        });

        return changeView;
    }

    /**
     * 계정메뉴의 닫기 버튼에 OnClickListener 를 설정합니다.
     *
     * @param listener 닫기 버튼 클릭 리스너
     */
    @Override
    public void setCloseButtonClickListener(View.OnClickListener listener) {
        changeView.setCloseButtonClickListener(listener);
    }

    /**
     * 계정메뉴 변경 페이지로 진입시 사용한 하드웨어 백버튼에 대한 이벤트를 처리합니다.
     *
     * @param dialog 계정메뉴 다이얼로그
     */
    @Override
    public void onBackPressed(NXPAccountMenuDialog dialog) {
        onBackButtonPressed(dialog);
    }


    /**
     * 계정 변경 뷰에서 뒤로가기 버튼을 클릭했을 때 처리하는 메소드 입니다.
     * <p>
     * 이전 페이지(계정메뉴 초기 상태)로 돌아갑니다.
     * </p>
     *
     * @param dialog 계정메뉴 다이얼로그
     */
    private void onBackButtonPressed(NXPAccountMenuDialog dialog) {
        // Going back builds a fresh initial state, which inflates its own view; nothing from this
        // state is carried over.
        dialog.changeState(new NXPAccountMenuInitialState());
    }

    private void showErrorPopup(final NXToyResult result){
        String errorText = result.errorText + " (" + result.errorCode + ")";
        // The confirm handler is empty, so the menu dialog stays open after the popup.
        NXPAlertDialog alertDialog = new NXPAlertDialog.Builder(activity)
                .setMessage(errorText)
                .setPositiveButton(localeManager.getString(R.string.confirm), new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                    }
                })
                .create();
        alertDialog.show();
        loadingDialog.dismiss();
    }

    /**
     * 로그인 완료 시 안내 팝업을 처리하는 메소드 입니다.
     *
     * @param result 로그인 결과
     */
    private void loginSuccessAlertDialog(final NXToyResult result){
        // The confirm button and cancelling both report the same result and close the menu, so the
        // caller gets the result whichever way the popup is closed.
        NXPAlertDialog.Builder builder = new NXPAlertDialog.Builder(activity);
        String yes = localeManager.getString(R.string.confirm);

        builder.setMessage(localeManager.getString(R.string.npres_account_menu_desc_login_success));

        builder.setPositiveButton(yes, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onResult(result);
                accountMenuDialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onResult(result);
                accountMenuDialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * 이미 NXPlatform 에 로그인 한 계정으로 로그인하려고 했을 때 처리하는 메소드 입니다.
     */
    private void resolveAlreadyLoginUser() {
        // Passes false for a guest and true for any other login type. The type is read fresh here
        // rather than taken from currentLoginType.
        if(account.getLoginType() == NPAccount.LoginTypeGuest) {
            account.resolveAlreadyLoginedUser(activity, false, loginListener);
        } else {
            account.resolveAlreadyLoginedUser(activity, true, loginListener);
        }
    }

    /**
     * 선택된 버튼의 태그에 담긴 로그인 타입으로 계정 변경을 요청합니다.
     */
    private void changeAccount(Object loginTypeTag) {
        // With no tag there is no login type, so the error is logged and no request is made.
        if (loginTypeTag == null) {
            ToyLog.e("loginType Tag is null");
            return;
        }
        
        // The cast unboxes an Integer tag; a tag of any other type throws ClassCastException.
        int loginType = (int) loginTypeTag;
        // Only the listed login types show the loading dialog. Other types still reach
        // account.changeAccount, just without the indicator.
        switch (NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType)) {
            case LoginTypeFaceBook:
            case LoginTypeGoogle:
            case LoginTypeTwitter:
            case LoginTypeGuest:
            case LoginTypeNaver:
            case LoginTypeNaverChannel:
            case LoginTypeNXNet:
            case LoginTypeGameCenter:
            case LoginTypeVKontakte:
            case LoginTypeEmail:
            case LoginTypeNXArena:
            case LoginTypeApple:
                loadingDialog.show();
                break;
            default:
                break;
        }

        // The request goes through loginListener, so every outcome is handled on the UI thread
        // there.
        if (null != activity)
            account.changeAccount(activity, loginType, loginListener);
    }

    /**
     * activity 가 available 한 상태인지 확인합니다.
     *
     * @return activity 가 available 한 상태인지 여부를 반환합니다.
     */
    private boolean isActivityAvailable(Activity activity) {
        boolean isAvailable = true;

        if (activity == null) {
            isAvailable = false;
        } else {
            // isDestroyed exists only from API 17, so older devices check isFinishing alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    isAvailable = false;
                }
            } else {
                if (activity.isFinishing()) {
                    isAvailable = false;
                }
            }
        }

        return isAvailable;
    }

    /**
     * 아레나 약관 및 개인정보처리방침 영역의 링크 텍스트 영역과 이벤트를 활성화 합니다.
     */
    public void setTermsAndPrivacyPolicy() {
        // Before createView, changeView is null and the call does nothing.
        if(changeView != null) {
            changeView.setTermsAndPrivacyPolicy(onLinkButtonClickListener);
        }
    }

    private View.OnClickListener onLinkButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is compared with the localized terms link text. Any other non-empty tag
            // opens the privacy policy URL.
            String clickedText = (String)view.getTag();

            if(!NXStringUtil.isNull(clickedText)) {
                String url;
                String termsLinkText = localeManager.getString(R.string.npres_auth_arena_terms_of_use_link);

                if (clickedText.equals(termsLinkText)) {
                    url = NXPArenaUtil.getTermURL();
                } else {
                    url = NXPArenaUtil.getPolicyURL();
                }

                // Opens the page full screen through the board manager, using the activity held by
                // NPAccount rather than this state's field.
                Activity activity = account.getActivity();
                NXPWebInfo webInfo = new NXPWebInfo();
                webInfo.setFullScreen(true);
                webInfo.setUrl(url);

                NXBoardManager.getInstance(activity.getApplicationContext()).showWeb(activity, webInfo, null);
            }
        }
    };
}
