/*
 * Describes a restore: the user id fixed at construction, plus an optional service payload, meta
 * and character id set through chaining setters and read back unchanged.
 */
package com.callalin.platform.store.billing;

import org.json.JSONObject;

/**
 * Whose purchases to restore, and what a restored promotion purchase carries. Each setter returns
 * this for chaining.
 */
public class RestoreInfo {
    private final String userId;
    private JSONObject servicePayload;
    private JSONObject meta;
    private String characterId;

    public RestoreInfo(String userId) {
        this.userId = userId;
    }

    public RestoreInfo setServicePayload(JSONObject servicePayload) {
        this.servicePayload = servicePayload;
        return this;
    }

    public RestoreInfo setMeta(JSONObject meta) {
        this.meta = meta;
        return this;
    }

    public RestoreInfo setCharacterId(String characterId) {
        this.characterId = characterId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public JSONObject getServicePayload() {
        return servicePayload;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public String getCharacterId() {
        return characterId;
    }

    @Override
    public String toString() {
        // Builds a summary for logs by plain concatenation, so an unset field prints as null and
        // the JSON objects print as their JSON text.
        return "{userId:" + userId + ", servicePayload:" + servicePayload + ", meta:" + meta + ", characterId:" + characterId + "}";
    }
}
