/*
 * One store transaction: its state, product, stamp id and token, service payload, and an error
 * block built with the object so that it starts non-null. State maps the store's numeric codes to
 * constants, and getStateFromValue turns a raw code back into one.
 */
package kr.co.callalin.npaccount.auth.result.model;

import com.callalin.core.requestpostman.result.NXClassInfo;

/**
 * One store transaction as the game receives it.
 */
public class NXToyBillingTransaction extends NXClassInfo {

    public State state;
    public String productId;
    public String stampId;
    public String stampToken;
    public String servicePayload;
    public Error error = new Error();

    public class Error extends NXClassInfo {
        public int code;
        public String message;
        public String description;
    }

    /**
     * The store's transaction states, with the same values.
     */
    public enum State {
        /**
         * The codes have gaps, so past Initialized ordinal() never equals the code; convert with
         * getStateFromValue.
         */
        Initialized(0),
        PromotionInitialized(2),
        RecoverInitialized(3),
        VendorChecked(5),
        Issued(10),
        VendorPurchased(15),
        Purchased(20),
        VendorPreConsumed(29),
        Consumed(30),
        VendorPostConsumed(31),
        PaymentCompleted(35),
        Verified(40),
        Finished(50),
        Canceled(93),
        Failed(99);

        private final int value;

        State(int value) {
            this.value = value;
        }

        /**
         * null for a value no state has.
         */
        public static State getStateFromValue(int value) {
            // Linear scan; 29 gives VendorPreConsumed, while an unknown code such as 4 gives null.
            for (State state : State.values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return null;
        }
    }
}
