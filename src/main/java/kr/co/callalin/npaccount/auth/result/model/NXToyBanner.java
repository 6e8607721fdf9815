/*
 * Data model for a banner. It holds image and landing URLs, the info and type of each, a serial
 * number, button text and an optional community target (ids, alias and country list). The nested
 * enum maps a stored int landing type back to a named action.
 */
package kr.co.callalin.npaccount.auth.result.model;

import com.callalin.core.requestpostman.result.NXClassInfo;

import java.util.List;

public class NXToyBanner extends NXClassInfo {

    public String imgURL;
    public String imgLandURL;
    public String imgLandInfo;
    public int imgLandType;
    public int sn;
    public String buttonText;
    public String landURL;
    public String landInfo;
    public int landType;
    public NXToyBannerCommunity community;

    public class NXToyBannerCommunity extends NXClassInfo{
        public long communityId;
        public long threadId;
        public String alias;
        public List<String> country;
    }

    public enum NXToyBannerLandType{
        OPEN_URL(0),
        META(1),
        NONE(2),
        WEB_VIEW(3),
        NOTICE(4),
        COMMUNITY(5);

        private final int value;

        NXToyBannerLandType(int value){
            this.value = value;
        }

        /**
         * Scans every constant for a matching code, so valueOf(5) gives COMMUNITY. Unknown codes
         * such as 9 or -1 fall back to NONE rather than throwing, unlike the built-in
         * valueOf(String).
         */
        public static NXToyBannerLandType valueOf(int value){
            for(NXToyBannerLandType item : NXToyBannerLandType.values()){
                if(item.value == value){
                    return item;
                }
            }
            return NONE;
        }
    }

}
