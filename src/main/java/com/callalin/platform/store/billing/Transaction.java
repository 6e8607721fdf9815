/*
 * Holds one store purchase as it moves through order processing: its vendor and server
 * identifiers, payloads, an error and the current State. Package-level setters return the
 * instance, so callers can chain them while building a transaction; public getters expose the
 * values. Every state set, including the initial one, is appended as its integer code to a history
 * list that toString prints with the other fields. Meta, service payload and stamp parameters are
 * never null, because their setters replace null with an empty JSONObject and the constructor
 * calls each of them.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.vendor.interfaces.ProductInterface;

import java.util.ArrayList;

import org.json.JSONObject;

public class Transaction {
    /**
     * Each state carries a fixed integer code, and the codes rise in declaration order with gaps
     * between them. These codes, not the names, are what the transition history stores.
     */
    public enum State {
        Initialized             (0   ),
        PromotionInitialized    (0x02),
        RecoverInitialized      (0x03),

        VendorChecked           (0x05),
        Issued                  (0x0A),

        VendorPurchased         (0x0F),

        Purchased               (0x14),

        VendorPreConsumed       (0x1D),
        Consumed                (0x1E),
        VendorPostConsumed      (0x1F),

        PaymentCompleted        (0x23),

        Verified                (0x28),
        Finished                (0x32),

        Canceled                (0x5D),
        Failed                  (0x63),
        ;

        private final int value;

        private State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private State state;
    private String productId;
    private String stampId;
    private String stampToken;
    private String purchaseData;
    private ProductInterface product;
    private Error error;
    private String payload;
    private String userId;
    private JSONObject meta;
    private JSONObject servicePayload;
    private JSONObject stampParameters;
    private String encryptedUserId;
    private String purchaseId;
    /**
     * Integer codes of every state this transaction has entered, in order. A repeated state is
     * recorded again.
     */
    private ArrayList<Integer> stateTransitions;

    /**
     * The state field is assigned directly and then again through setState, so the history starts
     * with the initial code. Example: new Transaction(State.VendorPurchased) followed by
     * setState(State.Purchased) leaves a history of [15, 20].
     */
    Transaction(State initialState) {
        this.state = initialState;

        this.setMeta(null);
        this.setServicePayload(null);
        this.setStampParameters(null);

        this.setState(initialState);
    }

    public State getState() {
        return state;
    }

    public String getProductId() {
        return productId;
    }

    public String getStampId() {
        return stampId;
    }

    public String getStampToken() {
        return stampToken;
    }

    public String getUserId() {
        return userId;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    /**
     * Cannot meet a null field, since setServicePayload substitutes an empty JSONObject for null.
     * An unset payload gives "{}".
     */
    public String getServicePayloadString() {
        return servicePayload.toString();
    }

    public JSONObject getServicePayload() {
        return servicePayload;
    }

    public ProductInterface getProduct() {
        return product;
    }

    public Error getError() {
        return error;
    }

    public String getPayload() {
        return payload;
    }

    public JSONObject getStampParameters() {
        return stampParameters;
    }

    public String getEncryptedUserId() {
        return encryptedUserId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    /**
     * The history list is created on the first call, which always comes from the constructor.
     */
    Transaction setState(State state) {
        this.state = state;
        if (stateTransitions == null) {
            stateTransitions = new ArrayList<Integer>();
        }

        stateTransitions.add(state.getValue());
        return this;
    }

    Transaction setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    Transaction setStampId(String stampId) {
        this.stampId = stampId;
        return this;
    }

    Transaction setStampToken(String stampToken) {
        this.stampToken = stampToken;
        return this;
    }

    Transaction setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
        return this;
    }

    Transaction setProduct(ProductInterface product) {
        this.product = product;
        return this;
    }

    /**
     * Builds the Error from a predefined code, whereas the overload below stores an Error created
     * elsewhere.
     */
    Transaction setError(Constants.ErrorCode errorCode) {
        this.error = Error.createError(errorCode);
        return this;
    }

    Transaction setError(Error error) {
        this.error = error;
        return this;
    }

    Transaction setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    Transaction setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * Null becomes an empty object, so callers can read or add keys without a null check.
     */
    Transaction setMeta(JSONObject meta) {
        this.meta = meta;

        if (this.meta == null) {
            this.meta = new JSONObject();
        }

        return this;
    }

    Transaction setServicePayload(JSONObject servicePayload) {
        this.servicePayload = servicePayload;

        if (this.servicePayload == null) {
            this.servicePayload = new JSONObject();
        }

        return this;
    }

    Transaction setStampParameters(JSONObject stampParameters) {
        this.stampParameters = stampParameters;

        if (this.stampParameters == null) {
            this.stampParameters = new JSONObject();
        }

        return this;
    }

    Transaction setEncryptedUserId(String encryptedUserId) {
        this.encryptedUserId = encryptedUserId;
        return this;
    }

    Transaction setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
        return this;
    }

    @Override
    public String toString()
    {
        // The state history prints as integer codes rather than State names. purchaseData,
        // product, encryptedUserId and purchaseId are not included.
        String ret =
                "{" +
                "state:" + this.state +
                ", productId:" + this.productId +
                ", stampId:" + this.stampId +
                ", stampToken:" + this.stampToken +
                ", meta:" + this.meta +
                ", servicePayload:" + this.servicePayload +
                ", userId:" + this.userId +
                ", payload:" + this.payload +
                ", stampParameters:" + this.stampParameters +
                ", error:" + this.error +
                ", stateTransitionInfo:" + this.stateTransitions +
                "}";

        return ret;
    }
}
