package kr.co.callalin.npaccount.board.result.model;

import java.util.List;

/**
 * Layout type of the community home and the content of its two places.
 */
public class NXToyCommunityHome {
    public int communityHomeType;
    public NXToyCommunityPlace place1;
    public NXToyCommunityPlace place2;

    public static class NXToyCommunityPlace {
        public List<NXToyCommunityBanner> banners;
        public List<NXToyCommunityThread> threads;
    }

    /**
     * TYPE1: full banner. TYPE2: full banner and banner list. TYPE3: banner list. TYPE4: full
     * banner and thread list.
     */
    public enum NXToyCommunityHomeType {
        TYPE1(1), TYPE2(2), TYPE3(3), TYPE4(4);

        private final int value;

        NXToyCommunityHomeType(int value) {
            this.value = value;
        }

        public static NXToyCommunityHomeType valueOrNullOf(int value) {
            for (NXToyCommunityHomeType type : values()) {
                if (type.value == value) return type;
            }
            return null;
        }
    }
}
