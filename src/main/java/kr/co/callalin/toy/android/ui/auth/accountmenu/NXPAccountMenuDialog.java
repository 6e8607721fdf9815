package kr.co.callalin.toy.android.ui.auth.accountmenu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

import java.util.ArrayList;

import kr.co.callalin.mdev.android.view.NXProgressDialog;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.auth.accountmenu.implement.NXPAccountMenuInitialState;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuState;
import kr.co.callalin.toy.listener.NPListener;

/**
 * NXPAccountMenuDialog.java
 *
 * 계정메뉴의 상태에 따라 UI를 보여주고 상태변화에 따라 UI를 변화시키는 다이얼로그 클래스 입니다.
 */
public class NXPAccountMenuDialog extends NPDialogBase {
    public static final String TAG = "NXPAccountMenuDialog";
    public static final String KEY_MEMBERSHIP = "membershipList";
    private NXPAccountMenuState accountMenuState;
    private NPListener listener;
    private NXProgressDialog progressBar;
    /**
     * NXPAccountMenuDialog 를 생성하여 다이얼로그의 상태를 초기 상태로 설정합니다.
     *
     * @param activity
     * @param membershipList 멤버십 아이디 리스트
     * @param accountMenuListener 계정 메뉴 리스너
     * @return NXPAccountMenuDialog
     */
    public static NXPAccountMenuDialog newInstance(Activity activity, ArrayList<Integer> membershipList, NPListener accountMenuListener) {
        NXPAccountMenuDialog accountMenuDialog = new NXPAccountMenuDialog();

        accountMenuDialog.listener = accountMenuListener;

        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putIntegerArrayList(KEY_MEMBERSHIP, membershipList);

        accountMenuDialog.setArguments(bundle);
        // The state is held only on this instance, not in the arguments. The arguments carry just
        // the theme and the membership list, which the change state reads back under
        // KEY_MEMBERSHIP.
        accountMenuDialog.accountMenuState = new NXPAccountMenuInitialState();

        return accountMenuDialog;
    }

    /**
     * 다이얼로그의 현재 뷰를 반환합니다.
     * Dialog 생성을 위한 추상메소드를 구현한 메소드 입니다.
     *
     * @return 다이얼로그의 현재 뷰
     */
    @Override
    public View createView() {
        return getView();
    }

    /**
     *
     *  사용자 정보를 조회한 뒤 계정메뉴 상태에 따른 뷰를 설정합니다.
     *
     */
    @Override
    public void activityCreated() {
        NPAccount account = NPAccount.getInstance(getActivity());
        progressBar = new NXProgressDialog(getActivity());
        progressBar.show();
        account.getUserInfo(new NPListener() {
            @Override
            public void onResult(final NXToyResult result) {
                // The result is handled on the UI thread because dismissing the progress dialog
                // and setting the content view are view operations.
                final Activity activity = getActivity();
                if (null == activity)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.dismiss();
                        // On success the view of the current state is installed. The close button
                        // listener can only be attached after createView, because the state's view
                        // exists only once createView has run.
                        if (result.errorCode == 0) {
                            getDialog().setContentView(accountMenuState.createView(NXPAccountMenuDialog.this));
                            accountMenuState.setCloseButtonClickListener(onCloseButtonClickListener);
                        } else {
                            // A failed user info lookup passes its error on under the
                            // ShowAccountMenu tag and closes the dialog without showing any menu.
                            // A null listener only skips that report; the dialog still closes.
                            if(null != listener)
                                listener.onResult(new NXToyResult(result.errorCode, result.errorText, result.errorDetail, NXToyRequestTag.ShowAccountMenu.getValue()));

                            dismiss();
                        }
                    }
                });
            }
        });
    }

    /** 계정메뉴의 상태를 변경합니다.
     *
     * @params accountMenuState 변경할 상태
     */
    public void changeState(NXPAccountMenuState accountMenuState) {
        this.accountMenuState = accountMenuState;
        // As in activityCreated, the new state's view must be created before its close button
        // listener can be set.
        getDialog().setContentView(this.accountMenuState.createView(this));
        this.accountMenuState.setCloseButtonClickListener(onCloseButtonClickListener);
    }

    /**
     *  하드웨어 백 버튼 입력에 대한 상태 변경 혹은 다이얼로그 종료를 진행합니다.
     */
    @Override
    public void onBackPressed() {
        // Back presses are ignored while the user info progress dialog is showing. Before
        // activityCreated runs, progressBar is null and the press goes straight to the state.
        if(null == progressBar || progressBar.isShowing() == false)
            accountMenuState.onBackPressed(this);
    }

    /**
     * 계정메뉴 다이얼로그에서 사용되는 닫기 버튼의 클릭 리스너 입니다.
     */
    private View.OnClickListener onCloseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.closeBtn) {
                dismissDialog();
            }
        }
    };

    /**
     * NXPAccountMenu 로직을 수행하는 UI 쓰레드에서 결과를 받아 처리하기 위한 NPListener 를 반환하는 메소드 입니다.
     * @return NPListener
     */
    public NPListener getToyResultListener() {
        return listener;
    }

    /**
     * 사용자 취소 결과를 전달하고 계정메뉴 다이얼로그를 닫습니다.
     */
    public void dismissDialog() {
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(applicationContext);
        // Closing through the close button or through back on the initial state always reports
        // USER_CANCEL with an empty detail text.
        if(null != listener)
            listener.onResult(new NXToyResult(
                NXToyErrorCode.USER_CANCEL.getCode(),
                localeManager.getString(R.string.npres_cancel),
                "",
                NXToyRequestTag.ShowAccountMenu.getValue()));

        dismiss();
    }
}
