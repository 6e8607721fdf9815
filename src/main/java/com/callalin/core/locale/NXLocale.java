/*
 * Holds two fixed lists: LOCALE pairs each supported language with a language_COUNTRY code, and
 * COUNTRY pairs each country with a two-letter code.
 */
package com.callalin.core.locale;

/**
 * The languages and countries the SDK serves.
 */
public class NXLocale {

    /**
     * Each code has a lower-case language and an upper-case country joined by an underscore, the
     * form java.util.Locale.toString gives, e.g. "ko_KR".
     */
    public enum LOCALE {
        KO_KR("ko_KR"),
        EN_US("en_US"),
        JA_JP("ja_JP"),
        ZH_CN("zh_CN"),
        ZH_TW("zh_TW"),
        TH_TH("th_TH"),
        DE_DE("de_DE"),
        FR_FR("fr_FR"),
        ES_ES("es_ES"),
        PT_BR("pt_BR"),
        RU_RU("ru_RU"),
        ID_ID("id_ID"),
        VI_VN("vi_VN"),
        IT_IT("it_IT"),
        TR_TR("tr_TR");

        private final String localeCode;

        LOCALE(String localeCode) {
            this.localeCode = localeCode;
        }

        public String getLocaleCode() {
            return localeCode;
        }
    }

    /**
     * Both enums have 15 entries in the same order, and each country code equals the country part
     * of the LOCALE entry at the same place.
     */
    public enum COUNTRY {
        Korea("KR"),
        UnitedStates("US"),
        Japan("JP"),
        China("CN"),
        Taiwan("TW"),
        Thailand("TH"),
        Germany("DE"),
        France("FR"),
        Spain("ES"),
        Brazil("BR"),
        Russia("RU"),
        Indonesia("ID"),
        Vietnam("VN"),
        Italy("IT"),
        Turkey("TR");

        private final String countryCode;

        COUNTRY(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }
}
