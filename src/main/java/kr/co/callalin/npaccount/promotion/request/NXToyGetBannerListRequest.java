/*
 * Builds the banner-list request: a POST whose only body argument is the integer banner type. The
 * reply is parsed into NXToyBannerListResult.
 */
package kr.co.callalin.npaccount.promotion.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.promotion.result.NXToyBannerListResult;

/**
 * POST to /sdk/getBannerList.nx: the service's banners of one type.
 */
public class NXToyGetBannerListRequest extends NXToyBoltRequest {

    public NXToyGetBannerListRequest(int bannerType) {
        setMethod(NXToyRequestMethod.POST);
        addPathToHttpURL("/sdk/getBannerList.nx");

        // Body and reply both use the COMMON crypto type, as in the other bolt requests.
        this.encryptType = NXToyCryptoType.COMMON;
        this.decryptType = NXToyCryptoType.COMMON;

        setRequestHeader();
        HashMap<String, Object> bodyArguments = new HashMap<>();
        // The type is sent as a number, not text.
        bodyArguments.put("bannerType", bannerType);
        setMessageBody(bodyArguments);
        setResultClass(NXToyBannerListResult.class);
    }
}
