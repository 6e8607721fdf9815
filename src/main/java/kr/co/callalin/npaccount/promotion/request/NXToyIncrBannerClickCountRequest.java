package kr.co.callalin.npaccount.promotion.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;

/**
 * POST to /sdk/incrBannerClickCount.nx: counts one click on a banner. groupCode is "0" for the
 * ending banner and "1" for a starting banner; clickType tells the image from the button.
 */
public class NXToyIncrBannerClickCountRequest extends NXToyBoltRequest {

    public NXToyIncrBannerClickCountRequest(String groupCode, int bannerSn, int clickType) {
        setMethod(NXToyRequestMethod.POST);
        addPathToHttpURL("/sdk/incrBannerClickCount.nx");

        this.encryptType = NXToyCryptoType.COMMON;
        this.decryptType = NXToyCryptoType.COMMON;

        setRequestHeader();
        HashMap<String, Object> bodyArguments = new HashMap<>();
        bodyArguments.put("groupCode", groupCode);
        bodyArguments.put("sn", bannerSn);
        bodyArguments.put("clickType", clickType);
        setMessageBody(bodyArguments);
        setResultClass(NXToyResult.class);
    }
}
