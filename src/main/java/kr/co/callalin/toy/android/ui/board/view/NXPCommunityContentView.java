package kr.co.callalin.toy.android.ui.board.view;

/**
 * Content of a community tab, laid out for the screen orientation it is told.
 */
public interface NXPCommunityContentView {
    void setScreenOrientation(int orientation);
}
