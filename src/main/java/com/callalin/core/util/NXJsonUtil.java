/*
 * Converts between Java objects, JSON text and Gson trees through two shared Gson instances, a
 * compact one and a pretty-printing one, which are set up identically apart from indentation. Both
 * are built on first use and reused by every static method afterwards. The two nested adapters let
 * org.json JSONObject values pass through Gson by going via their JSON text, so such fields read
 * and write as ordinary JSON objects.
 */
package com.callalin.core.util;

import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.callalin.core.toylog.ToyLog;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class NXJsonUtil {
	/**
	 * Created lazily by sharedGson and then reused; the pretty instance below is built the same
	 * way by sharedPrettyGson.
	 */
	private static Gson gson;
	private static Gson prettyGson;
	
	
    public static String toJsonString(Object object) {
        return sharedGson().toJson(object);
    }
    
    public static String toPrettyPrintingJsonString(Object object) {
        return sharedPrettyGson().toJson(object);
    }
    
    /**
     * Only a JSON object is reformatted. An array such as "[1,2]" makes getAsJsonObject throw, and
     * malformed text fails in parse; in both cases the exception is caught and the input string is
     * returned unchanged.
     */
    public static String toPrettyPrintingJsonString(String JsonString) {
    	try {
        	JsonObject json = new JsonParser().parse(JsonString).getAsJsonObject();
            return sharedPrettyGson().toJson(json);
    	} catch( Exception  e) {
    		return JsonString;
    	}
        
    }
    
    public static String toJsonString(Object object, Type typeOfSrc) {
    	return sharedGson().toJson(object, typeOfSrc);
    }
    
    public static <T> T fromObject(String json, Class<T> clazz) {
    	return sharedGson().fromJson(json, clazz);
    }
    
    public static <T> T fromObject(String json, Type typeOfT) {
    	return sharedGson().fromJson(json, typeOfT);
    }
    
    public static <T> T fromObject(JsonElement json, Class<T> clazz) {
    	return sharedGson().fromJson(json, clazz);
    }

    public static <T> T fromObject(JsonElement json, Type typeOfT) {
    	return sharedGson().fromJson(json, typeOfT);
    }
    
    /**
     * Returns null instead of throwing when the text is not a JSON object. For example, "null"
     * parses to JsonNull and "[1]" to an array; both are logged and give null, and malformed text
     * is logged through the JsonParseException catch.
     */
    public static JsonObject fromJsonString(String jsonString) {
        JsonObject object = null;
        JsonParser jsonParser = new JsonParser();
        try {
            JsonElement jsonElement = jsonParser.parse(jsonString);
            if (jsonElement.isJsonObject() == false || jsonElement.isJsonNull() == true) {
            	ToyLog.e("Not json String or json String is null : " + jsonString);
            } else {
            	object = jsonElement.getAsJsonObject();	
            }
        } catch(JsonParseException e) {
        	ToyLog.e("Fail Json Parsing : " + jsonString);
        }
    	
        return object;
    }
    
    /**
     * Double-checked locking on the class object, so concurrent first calls build only one
     * instance.
     */
    private static Gson sharedGson() {
        if (gson == null) {
            synchronized (NXJsonUtil.class) {
                if (gson == null) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(JSONObject.class, new JSONObjectDeserializer());
                    gsonBuilder.registerTypeAdapter(JSONObject.class, new JSONObjectSerializer());
                    // Disabling HTML escaping keeps characters such as <, > and & literal instead
                    // of writing them as unicode escapes, and serializeNulls writes null fields as
                    // "field": null rather than leaving them out.
                    gsonBuilder.disableHtmlEscaping();
                    gsonBuilder.serializeNulls();

                    gson = gsonBuilder.create();
                }
            }
        }

        return gson;
    }

    private static Gson sharedPrettyGson() {
        if (prettyGson == null) {
            synchronized (NXJsonUtil.class) {
                if (prettyGson == null) {
                    // Must keep the same adapters and flags as sharedGson, so compact and pretty
                    // output differ only in whitespace.
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(JSONObject.class, new JSONObjectDeserializer());
                    gsonBuilder.registerTypeAdapter(JSONObject.class, new JSONObjectSerializer());
                    gsonBuilder.disableHtmlEscaping();
                    gsonBuilder.serializeNulls();

                    prettyGson = gsonBuilder.setPrettyPrinting().create();
                }
            }
        }

        return prettyGson;
    }
    
    /**
     * JSONObject를 GSON에서 사용하기 위한 Serializer
     *
     */
    public static class JSONObjectSerializer implements JsonSerializer<JSONObject> {
        @Override
        public JsonElement serialize(JSONObject jsonObject, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonElement element;
            try {
                String jsonStr = jsonObject.toString();
                // Parses the object's own JSON text straight into a JSON tree, so numbers keep
                // their exact text. Any failure writes an empty object {}.
                element = new JsonParser().parse(jsonStr);
            } catch(Exception e) {
                element = jsonSerializationContext.serialize(new ArrayMap<String, Object>());
            }

            return element;
        }
    }

    /**
     * JSONObject를 GSON에서 사용하기 위한 Deserializer
     *
     */
    public static class JSONObjectDeserializer implements JsonDeserializer<JSONObject> {
        @Override
        public JSONObject deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            JSONObject object;
            try {
                String jsonStr = jsonElement.toString();
                // Rebuilds the JSONObject from the tree's text. A non-object element such as an
                // array or a primitive makes the constructor throw JSONException, and an empty
                // JSONObject is returned instead.
                object = new JSONObject(jsonStr);
            } catch(JSONException e) {
                object = new JSONObject();
            }
            return object;
        }
    }
}
