package kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces;

import android.view.View;

/**
 * NXPAccountMenuOnClickListener.java
 *
 * 계정메뉴 뷰의 버튼 클릭을 상태에 전달하기 위한 인터페이스입니다. 닫기 버튼과 그 외 버튼의 리스너를 따로 받습니다.
 */
public interface NXPAccountMenuOnClickListener {
    void setOnClickListener(View.OnClickListener listener);

    void setCloseButtonClickListener(View.OnClickListener listener);
}
