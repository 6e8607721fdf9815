/*
 * One thread shown in a community home place: its board, title, type, picture and video counts,
 * author nickname and creation time.
 */
package kr.co.callalin.npaccount.board.result.model;

/**
 * A community thread as listed on the home: createDate holds epoch seconds as a decimal string.
 */
public class NXToyCommunityThread {
    public long threadId;
    public String boardTitle;
    public String title;
    public int threadType;
    public int pictureCount;
    public int videoCount;
    public NXToyCommunityUser user;
    public String createDate;

    public static class NXToyCommunityUser {
        public String nickname;
    }

    public enum NXToyCommunityThreadType {
        SURVEY(2);

        private final int value;

        NXToyCommunityThreadType(int value) {
            this.value = value;
        }

        /**
         * Only 2 maps, to SURVEY; any other value, such as 1, gives null.
         */
        public static NXToyCommunityThreadType valueOrNullOf(int value) {
            for (NXToyCommunityThreadType type : values()) {
                if (type.value == value) return type;
            }
            return null;
        }
    }
}
