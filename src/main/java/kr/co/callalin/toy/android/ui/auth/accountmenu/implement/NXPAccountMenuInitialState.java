package kr.co.callalin.toy.android.ui.auth.accountmenu.implement;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NXPAccountMenuDialog;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuState;
import kr.co.callalin.toy.android.ui.auth.accountmenu.view.NXPAccountMenuInitialView;
import kr.co.callalin.toy.listener.NPListener;

/**
 * NXPAccountMenuInitialState.java
 *
 * 계정메뉴 초기 상태에 대한 작업을 담당하는 클래스입니다.
 */
public class NXPAccountMenuInitialState implements NXPAccountMenuState {
    private Activity activity;
    private NPListener listener;
    private NXPAccountMenuDialog accountMenuDialog;
    private NXPAccountMenuInitialView initialView;

    /**
     * 계정메뉴 초기 상태에 따른 UI를 생성합니다.
     *
     * @param dialog 계정메뉴 다이얼로그
     * @return 초기 상태에 따른 뷰
     */
    @Override
    public View createView(NXPAccountMenuDialog dialog) {
        // All fields are filled here before any click can happen. accountMenuListener depends on
        // activity, listener and accountMenuDialog being set.
        final Activity activity = dialog.getActivity();
        Context context = activity.getApplicationContext();
        accountMenuDialog = dialog;
        listener = dialog.getToyResultListener();
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initialView = (NXPAccountMenuInitialView) inflater.inflate(R.layout.nxp_account_menu_inital, null);
        View backButton = initialView.findViewById(R.id.backBtn);
        // INVISIBLE hides the back button but keeps its layout space. There is no previous page to
        // return to from this state.
        backButton.setVisibility(View.INVISIBLE);

        NPAccount account = NPAccount.getInstance(activity);
        initialView.setLoginType(account.getLoginType());
        initialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                if (id == R.id.account_menu_link_other_device_btn) // 기기연동
                {
                    dialog.changeState(new NXPAccountMenuLinkState());
                } else if (id == R.id.account_menu_gcid_link_account_btn // 다른 계정 연동
                        || id == R.id.account_menu_etc_link_account_btn) // 전체 계정 연동
                {
                    // Both link account buttons open the same change state.
                    dialog.changeState(new NXPAccountMenuChangeState());
                } else if (id == R.id.account_menu_sign_out_btn) // 로그아웃
                {
                    // The logout result is passed on unchanged whatever its error code, and the
                    // menu closes.
                    account.logout(accountMenuListener);
                }
            }
        });

        return initialView;
    }

    private NPListener accountMenuListener = new NPListener() {
        /**
         * 계정메뉴 초기 상태 UI 에서 실행되는 작업에 대한 결과를 반환하는 콜백 메소드 입니다.
         */
        @Override
        public void onResult(final NXToyResult result) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                    accountMenuDialog.dismiss();
                }
            });
        }
    };

    /**
     * 계정메뉴의 닫기 버튼에 OnClickListener 를 설정합니다.
     *
     * @param closeButtonClickListener 닫기 버튼 클릭 리스너
     */
    @Override
    public void setCloseButtonClickListener(View.OnClickListener closeButtonClickListener) {
        initialView.setCloseButtonClickListener(closeButtonClickListener);
    }

    /**
     * 사용자의 하드웨어 백버튼에 대한 이벤트를 처리합니다.
     *
     * @param dialog 계정메뉴 다이얼로그
     */
    @Override
    public void onBackPressed(NXPAccountMenuDialog dialog) {
        // Hardware back on this first page closes the whole menu and reports a user cancel.
        dialog.dismissDialog();
    }
}
