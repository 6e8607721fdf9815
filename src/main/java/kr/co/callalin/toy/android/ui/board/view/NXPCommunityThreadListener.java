package kr.co.callalin.toy.android.ui.board.view;

/**
 * Told of a tap on a community thread; the same callback a thread item gives.
 */
public interface NXPCommunityThreadListener extends NXPCommunityThreadItem.OnClickThreadListener {
}
