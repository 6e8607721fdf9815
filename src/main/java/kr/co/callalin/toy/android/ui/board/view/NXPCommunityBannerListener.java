package kr.co.callalin.toy.android.ui.board.view;

/**
 * Told of a tap on a community banner; the same callback a banner item gives.
 */
public interface NXPCommunityBannerListener extends NXPCommunityBannerItem.OnClickBannerListener {
}
