package com.callalin.platform.store.billing;

/**
 * Store error carried by a Transaction or a callback. Built from a Constants.ErrorCode, or from a
 * code and texts the server sent.
 */
public class Error {
    private final int code;
    private final String message;
    private final String description;

    private Error(int code, String message, String description) {
        this.code = code;
        this.message = message;
        this.description = description;
    }

    /**
     * The code's message serves as both message and description.
     */
    public static Error createError(Constants.ErrorCode errorCode) {
        return new Error(errorCode.getValue(), errorCode.getMessage(), errorCode.getMessage());
    }

    public static Error createError(int code, String message, String description) {
        return new Error(code, message, description);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "{code:" + this.code + ", message:" + this.message + ", description:" + this.description + "}";
    }
}
