package com.callalin.core.requestpostman.constants;

/**
 * Login types (the server's memType). The int values are what sessions, preferences and requests
 * carry; NPAccount's LoginType constants hold the same values.
 */
public enum NXToyLoginType {
    LoginTypeNotLogined(-1),
    LoginTypeDefault(0),
    LoginTypeFaceBook(1),
    LoginTypeTwitter(2),
    LoginTypeGameCenter(3),
    LoginTypeGoogle(4),
    LoginTypeNaverChannel(5),
    LoginTypeNaver(6),
    LoginTypeVKontakte(7),
    LoginTypeNXCom(8),
    LoginTypeEmail(9),
    LoginTypeNXNet(10),
    LoginTypeNXArena(11),
    LoginTypeApple(12),
    LoginTypeGuest(13);

    private final int value;

    NXToyLoginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value reads as LoginTypeNotLogined, so the result is never null.
     */
    public static NXToyLoginType convertIntLoginTypeToEnumLoginType(int loginType) {
        for (NXToyLoginType type : values()) {
            if (type.value == loginType) {
                return type;
            }
        }
        return LoginTypeNotLogined;
    }

    /**
     * True for a type a user can log in with: LoginTypeNotLogined, LoginTypeDefault and unknown
     * values are not valid.
     */
    public static boolean isValidLoginType(int loginType) {
        NXToyLoginType type = convertIntLoginTypeToEnumLoginType(loginType);
        return type != LoginTypeNotLogined && type != LoginTypeDefault;
    }
}
