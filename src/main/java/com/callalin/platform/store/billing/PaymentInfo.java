/*
 * Carries one purchase request. The product and user ids are fixed at construction. Meta, service
 * payload, item id, character id and the serverless flag are optional and set through chaining
 * setters. Nothing is validated here, and the getters return exactly what was stored. A field that
 * was never set reads as null, or as false for serverless.
 */
package com.callalin.platform.store.billing;

import org.json.JSONObject;

/**
 * What the game buys and for whom. Each setter returns this for chaining.
 */
public class PaymentInfo {
    private final String productId;
    private final String userId;
    /**
     * The JSON objects are kept by reference, so later changes the caller makes to them show
     * through getMeta and getServicePayload.
     */
    private JSONObject meta;
    private JSONObject servicePayload;
    private String itemId;
    private String characterId;
    private boolean serverless;

    public PaymentInfo(String productId, String userId) {
        this.productId = productId;
        this.userId = userId;
    }

    public PaymentInfo setMeta(JSONObject meta) {
        this.meta = meta;
        return this;
    }

    public PaymentInfo setServicePayload(JSONObject servicePayload) {
        this.servicePayload = servicePayload;
        return this;
    }

    public PaymentInfo setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public PaymentInfo setCharacterId(String characterId) {
        this.characterId = characterId;
        return this;
    }

    /**
     * Serverless: the game finishes the purchase itself right after payment, so the progress
     * indicator stays up until Billing.finish.
     */
    public PaymentInfo setServerless(boolean serverless) {
        this.serverless = serverless;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public String getUserId() {
        return userId;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public JSONObject getServicePayload() {
        return servicePayload;
    }

    public String getItemId() {
        return itemId;
    }

    public String getCharacterId() {
        return characterId;
    }

    public boolean isServerless() {
        return serverless;
    }
}
