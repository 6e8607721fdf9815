/*
 * Runs the link-code page of the account menu. createView stores the dialog, its activity and a
 * loading dialog, and wires one click listener. The confirm button starts linkDevice, which sends
 * the code with the current login type and handles the answer on the UI thread. Because the fields
 * are filled only in createView, it must run before setCloseButtonClickListener or any click.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu.implement;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.auth.request.NXToyLinkDeviceRequest;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NXPAccountMenuDialog;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuState;
import kr.co.callalin.toy.android.ui.auth.accountmenu.view.NXPAccountMenuConfirmCodeView;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;

/**
 * NXPAccountMenuLinkState.java
 *
 * 계정메뉴 기기연동 상태입니다. 다른 기기에 표시된 연동 코드를 입력받아 서버에 보내고, 성공하면 그 계정으로 세션을
 * 바꾸고 결과를 전달한 뒤 계정메뉴를 닫습니다. 실패하면 오류 문구를 보여주고 입력 화면에 머뭅니다.
 */
public class NXPAccountMenuLinkState implements NXPAccountMenuState {
    private Activity activity;
    private NXPAccountMenuDialog accountMenuDialog;
    private NXPAccountMenuConfirmCodeView confirmCodeView;
    private NPLoadingDialog loadingDialog;

    @Override
    public View createView(final NXPAccountMenuDialog dialog) {
        accountMenuDialog = dialog;
        activity = dialog.getActivity();
        loadingDialog = new NPLoadingDialog(activity);

        Context context = activity.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout's root must be an NXPAccountMenuConfirmCodeView or this cast throws
        // ClassCastException; it is inflated with no parent.
        confirmCodeView = (NXPAccountMenuConfirmCodeView) inflater.inflate(R.layout.nxp_account_menu_confirm_code, null);
        // 네 칸이 모두 채워지기 전에는 확인 버튼을 누를 수 없습니다.
        confirmCodeView.setRestorelinkOtherDeviceButtonEnable(false);
        confirmCodeView.setErrorDescriptionVisibility(View.GONE);
        // One listener serves the view's buttons, told apart by id; a click with any other id does
        // nothing.
        confirmCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.backBtn) {
                    onBackPressed(dialog);
                } else if (v.getId() == R.id.account_menu_link_other_device_code_btn) {
                    // The code is read at click time, from whatever the view holds then.
                    linkDevice(confirmCodeView.getLinkCode());
                }
            }
        });

        return confirmCodeView;
    }

    @Override
    public void setCloseButtonClickListener(View.OnClickListener listener) {
        confirmCodeView.setCloseButtonClickListener(listener);
    }

    /**
     * 이전 페이지(계정메뉴 초기 상태)로 돌아갑니다.
     */
    @Override
    public void onBackPressed(NXPAccountMenuDialog dialog) {
        dialog.changeState(new NXPAccountMenuInitialState());
    }

    private void linkDevice(String linkCode) {
        loadingDialog.show();

        // The session is taken once and used twice: its login type goes into the request, and it
        // is the base of the linked session on success.
        final NXToySession session = NXToySessionManager.getInstance().getSession();
        NXToyLinkDeviceRequest request = new NXToyLinkDeviceRequest(linkCode, session.getType());
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(final NXToyResult result) {
                // All view and dialog work for the answer is moved onto the activity's UI thread,
                // whichever thread the request listener runs on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();

                        if (result.errorCode != 0) {
                            ToyLog.d("link device failed. result : " + result);
                            // Shows the server's text with the code in parentheses, e.g. errorText
                            // "Bad code" and errorCode 5 give "Bad code(5)"; the loading dialog is
                            // already gone and the page stays open for another try.
                            confirmCodeView.setErrorText(result.errorText + "(" + result.errorCode + ")");
                            return;
                        }

                        // 이 기기의 세션을 코드를 보여준 기기의 계정으로 바꿉니다. 로그인 타입은 그대로 둡니다.
                        NXToyLoginResult loginResult = (NXToyLoginResult) result;
                        // A success answer is treated as NXToyLoginResult; the new ids go onto a
                        // copy, which then replaces the session as a whole.
                        NXToySession linkedSession = session.copy();
                        linkedSession.setNpsn(loginResult.result.npSN);
                        linkedSession.setNPToken(loginResult.result.npToken);
                        linkedSession.setUMKey(loginResult.result.umKey);
                        NXToySessionManager.getInstance().setSession(linkedSession);

                        // The tag marks the result as an account-menu answer, and the listener
                        // hears it before the dialog is dismissed.
                        loginResult.requestTag = NXToyRequestTag.ShowAccountMenu.getValue();
                        accountMenuDialog.getToyResultListener().onResult(loginResult);
                        accountMenuDialog.dismiss();
                    }
                });
            }
        });
    }
}
