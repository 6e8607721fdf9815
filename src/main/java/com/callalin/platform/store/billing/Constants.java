/*
 * Defines the error codes that billing reports, each pairing a numeric value with a human-readable
 * message, along with a hook that lets a vendor map its own result codes onto them. Related codes
 * share a numeric range: 1000xx is general, 10005x is store setup, 1002xx is cancel and consume,
 * 1003xx and 1004xx come from the vendor, and 10042x is the local inventory. The five-digit codes
 * below 100000 form a separate group.
 */
package com.callalin.platform.store.billing;

public class Constants
{
    public enum ErrorCode
    {
        UnknownError(100010, "unknown error occurred"),
        NetworkError(100011, "network error occurred"),
        InternalParseError(100012, "internal parsing error"),
        ParameterInvalidError(100013, "parameter is invalid"),
        ServerResponseInvalidError(100014, "server response data is invalid"),

        StoreInitializeFailError(100050, "store can't initialize"),
        StoreUserSettingError(100051, "user key is not set in nexon store"),
        StoreLibraryNotFound(100052, "cannot find store library."),
        StoreNeedToUpdateError(100053, "please update OneStore service app"),

        StoreNeedToLogin(100054, "please login to OneStore to make purchase"),
        StoreNotSupportCountry(100055, "Purchase on unsupported item in the country was attempted."),

        BillingInvalidTransactionStateError(100100, "the billing transaction state is not valid"),
        BillingParameterInvalidError(100101, "the billing parameter is invalid"),

        BillingVendorPurchaseUserCancel(100200, "user canceled in store"),
        BillingItemNotVendorConsumedError(100201, "item not consumed at vendor yet"),

        BillingVendorError(100300, "error in store"),
        BillingVendorServiceUnavailableError(100301, "service unavailable in store"),
        BillingVendorUnavailableError(100302, "unavailable in store"),
        BillingVendorItemUnavailableError(100303, "item unavailable in store"),
        BillingVendorDeveloperError(100304, "developer error in store"),
        BillingVendorItemNotOwned(100305, "item not owned in store account"),
        BillingVendorAccountInvalidError(100306, "google account is invalid. relogin google account"),
        BillingVendorPaymentMethodError(100307, "Please try again after checking purchasability and payment method. (Contact OneStore)"),
        BillingSecurityError(100308, "Purchase was requested from the abnormal application"),
        BillingVendorUndefinedError(100309, "Undefined error. (Contact OneStore)"),

        BillingIabNotInitializedError(100310, "IAB not initialized"),
        BillingIabInProgressError(100311, "another IAB operation in progress"),

        BillingVendorErrorUnknown(100400, "an unknown or unexpected error occurred"),
        BillingVendorErrorClientInvalid(100401, "the client is not allowed to perform the attempted action"),
        BillingVendorErrorPaymentInvalid(100402, "one of the payment parameters was not recognized by the Apple App Store"),
        BillingVendorErrorPaymentNotAllowed(100403, "the user is not allowed to authorize payments"),
        BillingVendorErrorProductNotAvailable(100404, "the requested product is not available in the store"),
        BillingVendorErrorInvalidTransactionState(100405, "the vendor transaction state is not valid"),
        BillingVendorNotFoundVendorTransaction(100406, "payment at vendor, could not find payment result"),
        BillingVendorTransactionFinishFailed(100407, "failed to finish vendor transaction"),
        BillingVendorFailedRefreshReceipt(100408, "failed to refresh receipt in app"),
        BillingVendorFailedValidateProductError(100409, "failed to validate product"),
        BillingVendorCantLoadReceipt(100410, "Can't load receipt"),

        BillingLocalInventorySaveFailed(100420, "failed to save transaction in local inventory"),
        BillingLocalInventoryFetchFailed(100421, "failed to fetch transaction in local inventory"),
        BillingLocalInventoryNotFoundTransaction(100422, "the transaction does not exist in local inventory"),
        BillingLocalInventoryDeleteFailed(100423, "failed to delete transaction in local inventory"),

        NeedToRestoreError(24001, "need to restore. call the restore API"),
        FailedPurchaseVerify(24100, "failed purchase verify"),
        AlreadyConsumedReceipt(24702, "already consumed receipt"),
        PurchaseCanceled(24703, "purchase canceled in receipt"),
        ExceedLimitPurchase(24705, "exceed limit of purchase"),
        NotFoundStampId(24706, "can not find stamp id"),
        NotFoundLimitCondition(24708, "can not find purchase condition"),

        InvalidParameter(28001, "invalid parameter"),
        InvalidTransactionFlow(29013, "transaction flow is invalid");

        /**
         * The value is what reaches callers as a number. Codes in the separate group are not
         * sequential, so a code's ordinal says nothing about its value.
         */
        private final int value;
        private final String message;

        ErrorCode(int value, String message)
        {
            this.value = value;
            this.message = message;
        }

        public int getValue()
        {
            return value;
        }

        public String getMessage()
        {
            return message;
        }

        /**
         * Each vendor supplies its own mapping from raw result codes, so this enum does not need
         * to know any vendor's numbering.
         */
        public interface ConvertVendorCodeToErrorCode
        {
            ErrorCode convertCode(int vendorCode);
        }

        /**
         * Purely delegates to the given converter: a null converter throws NullPointerException,
         * and whatever the converter returns, including null, is passed through unchanged.
         */
        public static ErrorCode convertIABCodeToErrorCode(ConvertVendorCodeToErrorCode convertVendorCodeToErrorCode, int resultCode)
        {
            return convertVendorCodeToErrorCode.convertCode(resultCode);
        }
    }
}
