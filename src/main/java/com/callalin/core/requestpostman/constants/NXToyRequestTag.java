/*
 * Gives each SDK call a fixed int tag, grouped by the hundreds digit. The three SNS bases are not
 * used as tags themselves: the static helpers add a login type value to them, one range per
 * provider.
 */
package com.callalin.core.requestpostman.constants;

/**
 * Names the SDK call a result answers (NXToyResult.requestTag holds getValue()).
 */
public enum NXToyRequestTag {
    Login(101),
    AgreeTerms(102),
    SaveTermsOfAgree(103),
    GetSnsConnectionStatus(104),
    GetFriends(105),
    GetTokenList(106),
    GetAdId(107),
    FetchDeferredAppLink(108),
    RequestPermissions(109),

    ShowAccountMenu(201),
    ShowCommunity(202),
    ShowOfferwall(203),
    ShowToday(204),
    ShowPushNSMSSetting(205),
    WebShop(206),
    CloseWeb(207),
    PlateButtonClick(208),
    PlateClosed(209),
    GetBannerList(210),

    ShareFacebook(301),
    ShareImageFacebook(302),

    GetPolicy(401),
    GetPolicyList(402),
    ValidatePolicy(403),
    GetPhoneNumberPolicy(404),
    PutPhoneNumberPolicy(405),
    DeletePhoneNumberPolicy(406),
    PutFundsSettlementPolicy(407),

    BillingPayment(501),

    /**
     * Bases of the per-provider tags: the tag of an SNS call is its base plus the login type value.
     */
    ConnectSNS(10000),
    DisconnectSNS(20000),
    GetSNSUserInfo(30000);

    private final int value;

    NXToyRequestTag(int value) {
        this.value = value;
    }

    /**
     * For the SNS bases this returns the base itself, not a per-provider tag.
     */
    public int getValue() {
        return value;
    }

    /**
     * For Google (login type 4) the connect tag is 10000 + 4 = 10004.
     */
    public static int getSnsConnectCodeFromSnsType(int snsType) {
        return ConnectSNS.value + snsType;
    }

    /**
     * For Facebook (login type 1) the disconnect tag is 20000 + 1 = 20001.
     */
    public static int getSNSDisconnectCodeFromSnsType(int snsType) {
        return DisconnectSNS.value + snsType;
    }

    /**
     * The bases are 10000 apart, so the ranges stay apart while snsType is between 0 and 9999;
     * LoginTypeNotLogined (-1) would give 29999.
     */
    public static int getSnsUserInfoCodeFromSnsType(int snsType) {
        return GetSNSUserInfo.value + snsType;
    }
}
