package kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces;

import android.view.View;

import kr.co.callalin.toy.android.ui.auth.accountmenu.NXPAccountMenuDialog;

/**
 * NXPAccountMenuState.java
 *
 * 계정메뉴의 한 페이지(상태)입니다. 다이얼로그는 createView 를 먼저 호출한 뒤 닫기 버튼 리스너를 설정합니다.
 */
public interface NXPAccountMenuState {
    /**
     * 이 상태의 뷰를 생성합니다.
     *
     * @param dialog 계정메뉴 다이얼로그
     * @return 이 상태의 뷰
     */
    View createView(NXPAccountMenuDialog dialog);

    /**
     * 닫기 버튼에 OnClickListener 를 설정합니다.
     *
     * @param listener 닫기 버튼 클릭 리스너
     */
    void setCloseButtonClickListener(View.OnClickListener listener);

    /**
     * 하드웨어 백버튼에 대한 이벤트를 처리합니다.
     *
     * @param dialog 계정메뉴 다이얼로그
     */
    void onBackPressed(NXPAccountMenuDialog dialog);
}
