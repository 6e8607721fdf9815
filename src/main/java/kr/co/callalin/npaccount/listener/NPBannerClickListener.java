package kr.co.callalin.npaccount.listener;

/**
 * Told the link value of a banner whose link hands its meta value back to the game.
 */
public interface NPBannerClickListener {
    void onClickBanner(String linkValue);
}
