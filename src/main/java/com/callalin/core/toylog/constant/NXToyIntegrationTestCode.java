package com.callalin.core.toylog.constant;

/**
 * Marks log lines that an integration test looks for. None marks a plain log line and has an empty
 * name, which the loggers leave out.
 */
public enum NXToyIntegrationTestCode {
    None(""),
    GetSNSFriendList("GetSNSFriendList"),
    ShowBannerCallback("ShowBannerCallback"),
    UseTPA("UseTPA");

    private final String name;

    NXToyIntegrationTestCode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
