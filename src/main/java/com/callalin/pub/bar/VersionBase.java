/*
 * Reads the version check answer into the latest and minimum version codes and an optional patch,
 * built once in the constructor and exposed through read-only getters.
 */
package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONObject;

/**
 * The version check answer: {"latest_version_code", "min_version_code", "patch": {...}}, the patch
 * absent when none is registered for this build.
 */
abstract class VersionBase {
    private final int latestVersionCode;
    private final int minVersionCode;
    private final NXPatcher.Patch patch;

    VersionBase(Context context, ApiResponse response) {
        // A response without JSON is read as an empty object, so both codes become 0 and there is
        // no patch.
        JSONObject json = response.getJson() != null ? response.getJson() : new JSONObject();
        latestVersionCode = json.optInt("latest_version_code", 0);
        minVersionCode = json.optInt("min_version_code", 0);
        JSONObject patchJson = json.optJSONObject("patch");
        // The patch is null when "patch" is missing or is not a JSON object.
        patch = patchJson != null ? new NXPatcher.Patch(context, patchJson) : null;
    }

    NXPatcher.Patch getPatch() {
        return patch;
    }

    int getLatestVersionCode() {
        return latestVersionCode;
    }

    int getMinVersionCode() {
        return minVersionCode;
    }
}
