/*
 * Holds the banners of one request; a freshly built result has an empty ResultSet whose bannerList
 * stays null until the reply fills it.
 */
package kr.co.callalin.npaccount.promotion.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXToyBanner;

/**
 * The banners of one type, in the order the server gives.
 */
public class NXToyBannerListResult extends NXToyResult {
    public ResultSet result;

    public NXToyBannerListResult() {
        // Defaults to error code 0 with empty error text.
        this(0, "");
    }

    public NXToyBannerListResult(int errorCode, String errorText) {
        super(errorCode, errorText);
        // Created here so result is never null, even before parsing.
        result = new ResultSet();
    }

    public static class ResultSet extends NXClassInfo {
        public List<NXToyBanner> bannerList;
    }
}
