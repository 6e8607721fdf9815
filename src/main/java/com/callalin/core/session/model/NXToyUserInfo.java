package com.callalin.core.session.model;

import com.callalin.core.requestpostman.result.NXClassInfo;

/**
 * Profile of a user on a login provider (SNS), for the logged-in user or one of their friends.
 * npsn is the SDK's user number linked to that profile, 0 when none.
 */
public class NXToyUserInfo extends NXClassInfo {
    public long npsn;
    public int memType;
    public String subID;
    public String memID;
    public String name;
    public String pictureUrl;
    public String email;
    public int gender;
    public int age_range_max;
    public int age_range_min;
    public String birthDay;
    public String firstName;
    public String middleName;
    public String lastName;
    public String thirdPartyToken;
    public String fbBizToken;

    /**
     * Copies every field of the source into this object.
     */
    public void copyFrom(NXToyUserInfo source) {
        this.npsn = source.npsn;
        this.memType = source.memType;
        this.subID = source.subID;
        this.memID = source.memID;
        this.name = source.name;
        this.pictureUrl = source.pictureUrl;
        this.email = source.email;
        this.gender = source.gender;
        this.age_range_max = source.age_range_max;
        this.age_range_min = source.age_range_min;
        this.birthDay = source.birthDay;
        this.firstName = source.firstName;
        this.middleName = source.middleName;
        this.lastName = source.lastName;
        this.thirdPartyToken = source.thirdPartyToken;
        this.fbBizToken = source.fbBizToken;
    }
}
