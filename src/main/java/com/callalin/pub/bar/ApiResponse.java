/*
 * Parses a JSON reply into a status code and either an error or a payload with id and API version.
 * The constructor reads "status" first, then branches on whether an "error" key exists. The opt
 * helpers turn missing or mistyped keys into defaults, so parsing does not throw.
 */
package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal utility class for parsing and vending responses.
 */
public class ApiResponse {
	/**
	 * Holds the fields of an "error" object. With a null object, code stays 0 and isTransient
	 * stays false, while type and message stay null rather than "".
	 */
	static class ApiError {
		private int code;
		private String type;
		private String message;
		private boolean isTransient;

		ApiError(JSONObject json) {
			if (json != null) {
				code = ApiResponse.optInt(json, "code", 0);
				type = ApiResponse.optString(json, "type");
				message = ApiResponse.optString(json, "message");
				isTransient = ApiResponse.optBoolean(json, "is_transient", false);
			}
		}

		int getCode() {
			return code;
		}

		String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return "Error Code : " + code + ", " + "Type : " + type + ", " + "Message : " + "" + message + ", " + "isTransient : " + isTransient;
		}
	}

	private JSONObject json;
	private String id;
	private String apiVersion;
	private int statusCode;
	private ApiResponse.ApiError error;

	/**
	 * When "error" is present, id, apiVersion and json stay null, so a null getJson marks an error
	 * reply. Status is read in both branches and defaults to 0.
	 */
	ApiResponse(Context context, JSONObject json) {
		if (json != null) {
			if (json.has("status")) {
				statusCode = optStatus(json, "status");
			}

			if (json.has("error")) {
				error = new ApiResponse.ApiError(optJSONObject(json, "error"));
			} else {
				id = optString(json, "id");
				apiVersion = optString(json, "api_version");

				this.json = json;
			}
		}
	}

	/**
	 * Returns the default when the key is absent or getString throws; the exception is printed,
	 * not propagated.
	 */
	private static String optString(JSONObject json, String key, String defaultValue) {
		if (json.has(key)) {
			try {
				defaultValue = json.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}

	private static int optInt(JSONObject json, String key, int defaultValue) {
		if (json.has(key)) {
			try {
				defaultValue = json.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}

	private static String optString(JSONObject json, String key) {
		return optString(json, key, "");
	}

	private static boolean optBoolean(JSONObject json, String key, boolean defaultValue) {
		if (json.has(key)) {
			try {
				defaultValue = json.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}

	private static int optStatus(JSONObject json, String key) {
		return optInt(json, key, 0);
	}

	/**
	 * Returns null for a missing key or a value that is not an object, which ApiError then treats
	 * as empty.
	 */
	private static JSONObject optJSONObject(JSONObject json, String key) {
		if (json.has(key)) {
			try {
				return json.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	JSONObject getJson() {
		return json;
	}

	ApiResponse.ApiError getError() {
		return error;
	}

	int getStatusCode() {
		return statusCode;
	}
}
