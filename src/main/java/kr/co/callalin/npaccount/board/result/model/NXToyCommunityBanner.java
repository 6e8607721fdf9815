package kr.co.callalin.npaccount.board.result.model;

/**
 * A community banner: its images for each orientation and where a tap leads.
 */
public class NXToyCommunityBanner {
    public int linkType;
    public String linkValue;
    public String horizontalImageUrl;
    public String verticalImageUrl;

    /**
     * WEB_LINK: a url for the browser. THREAD: a thread id. META: a value for the game.
     */
    public enum NXToyCommunityBannerLinkType {
        WEB_LINK(1), THREAD(2), META(3);

        private final int value;

        NXToyCommunityBannerLinkType(int value) {
            this.value = value;
        }

        public static NXToyCommunityBannerLinkType valueOrNullOf(int value) {
            for (NXToyCommunityBannerLinkType type : values()) {
                if (type.value == value) return type;
            }
            return null;
        }
    }
}
