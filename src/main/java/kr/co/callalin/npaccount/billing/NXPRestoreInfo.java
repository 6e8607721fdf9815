/*
 * Mutable restore details: a service payload, a meta object and a character id. Each setter
 * returns this so calls can be chained. createRestoreInfo copies the three values into a platform
 * RestoreInfo for a user id given at that point, and toString renders the object as JSON through
 * NXJsonUtil.
 */
package kr.co.callalin.npaccount.billing;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.platform.store.billing.RestoreInfo;

import org.json.JSONObject;

public class NXPRestoreInfo {
    private JSONObject servicePayload;
    private JSONObject meta;
    private String characterId;

    public NXPRestoreInfo(){

    }

    public NXPRestoreInfo setServicePayload(JSONObject servicePayload){
        this.servicePayload = servicePayload;
        return this;
    }

    public NXPRestoreInfo setMeta(JSONObject meta){
        this.meta = meta;
        return this;
    }

    public NXPRestoreInfo setCharacterId(String characterId){
        this.characterId = characterId;
        return this;
    }

    public JSONObject getServicePayload(){
        return servicePayload;
    }

    public JSONObject getMeta(){
        return meta;
    }

    public String getCharacterId(){
        return characterId;
    }

    /**
     * Fields whose setter was never called are passed on as null, and the JSON objects are handed
     * over as references.
     */
    public RestoreInfo createRestoreInfo(String userId){
        return new RestoreInfo(userId).setServicePayload(servicePayload).setMeta(meta).setCharacterId(characterId);
    }

    @Override
    public String toString(){
        return NXJsonUtil.toJsonString(this);
    }
}
