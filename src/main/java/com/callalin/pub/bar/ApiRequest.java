/*
 * Sends one JSON request to the patch API on a new thread and turns every outcome into a
 * JSONObject for the callback. send starts the thread. request does the HTTP exchange and makes
 * sure the answer carries a status. clientError builds the answer for connection failures. The
 * body comes from the data's toJson, which ApiRequestOptions fills with app, build and device
 * fields and ReportData extends with download figures.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.os.Build;

import com.callalin.pub.bar.network.ApiCallback;
import com.callalin.pub.bar.network.HttpMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

/**
 * A request to the patch API. The body is the JSON of the request data; the answer (or a
 * connection failure, as status 0 with the client's own error code) reaches the callback on the
 * request's own thread.
 */
class ApiRequest<T extends ApiRequest.ApiRequestOptions> {
    private final ApiHost host;
    private final ApiEndpoint endpoint;
    private final HttpMethod method;
    private final T data;
    private final ApiCallback callback;

    ApiRequest(ApiHost host, ApiEndpoint endpoint, HttpMethod method, T data, ApiCallback callback) {
        this.host = host;
        this.endpoint = endpoint;
        this.method = method;
        this.data = data;
        this.callback = callback;
    }

    void send(Context context) {
        // Only the application context is handed to the worker thread, so the request keeps no
        // activity alive while it runs.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = request(appContext);
                // The callback runs on this worker thread, not the main thread, and it is skipped
                // when callback is null even though the request still runs.
                if (callback != null) {
                    callback.onResponse(new ApiResponse(appContext, answer));
                }
            }
        }).start();
    }

    private JSONObject request(Context context) {
        // The URL is the host URL followed by the endpoint path, so REPORT appends /pub/v1/report;
        // the system property override changes only the host part.
        String url = host.getUrl() + endpoint.getPath();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Connecting and each read are each limited to 15 seconds; a timeout raises
                // SocketTimeoutException, which becomes the timeout client error below.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod(method.name());
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);

                OutputStream out = conn.getOutputStream();
                try {
                    // toJson runs on the worker thread, and a JSONException thrown by it lands in
                    // the outer catch as the no-connection client error.
                    out.write(data.toJson(context).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }

                int status = conn.getResponseCode();
                // Statuses of 400 and above read the error stream, which may be null; in that case
                // the body is empty text.
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String body = in != null ? readAll(in) : "";
                Logger.debug(endpoint + " " + status + " " + body);

                JSONObject answer;
                try {
                    // A body that is not a JSON object, including an empty body, falls back to an
                    // empty object; for status 400 and above it gets an error whose code is the
                    // HTTP status, for example code 503, and whose message is the reason phrase.
                    answer = new JSONObject(body);
                } catch (JSONException ex) {
                    answer = new JSONObject();
                    if (status >= 400) {
                        answer.put("error", new JSONObject().put("code", status).put("message", conn.getResponseMessage()));
                    }
                }
                // A status sent by the server is kept; otherwise the HTTP status is added, so a
                // 200 reply with body {} becomes {status:200}.
                if (answer.has("status") == false) {
                    answer.put("status", status);
                }
                return answer;
            } finally {
                conn.disconnect();
            }
        } catch (IOException | JSONException ex) {
            Logger.warn(url + " : " + ex);
            // clientError uses status 0 to mark a failure before any HTTP answer arrived; only a
            // socket timeout is told apart, and every other IO failure counts as no connection.
            boolean timeout = ex instanceof SocketTimeoutException;
            return clientError(timeout ? NXPatcher.Error.CodeTimeout : NXPatcher.Error.CodeNoConnection,
                    timeout ? NXPatcher.Error.MessageTimeout : NXPatcher.Error.MessageNoConnection);
        }
    }

    private static JSONObject clientError(int code, String message) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("status", 0);
            answer.put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return answer;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Reads in 8 KB chunks until end of stream and closes the stream even on failure; the
            // bytes are decoded as UTF-8 only at the end, so multibyte characters split across
            // chunks stay whole.
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Identifies the app, the build and the device to the patch API.
     */
    static class ApiRequestOptions {
        /**
         * Holds the fields common to every request; request_id is a fresh random UUID on each
         * call, so building the same options twice gives two different ids.
         */
        JSONObject toJson(Context context) throws JSONException {
            NXPatcher.Config config = NXPatcher.getConfig();
            JSONObject json = new JSONObject();
            json.put("request_id", UUID.randomUUID().toString());
            json.put("app_id", config.getAppId() != null ? config.getAppId() : DeviceUtil.getPackageName(context));
            json.put("package_name", DeviceUtil.getPackageName(context));
            json.put("version_code", DeviceUtil.getVersionCode(context));
            json.put("version_name", DeviceUtil.getVersionName(context));
            json.put("sdk_version", DeviceUtil.getSdkVersion());
            json.put("store", DeviceUtil.getStoreName(context));
            json.put("os", "android");
            json.put("os_version", DeviceUtil.getOsVersion());
            json.put("api_level", Build.VERSION.SDK_INT);
            json.put("device_model", DeviceUtil.getDeviceModel());
            json.put("language", DeviceUtil.getLanguage());
            json.put("country", DeviceUtil.getCountry());
            json.put("network_type", DeviceUtil.getNetworkType(context));
            json.put("adid", DeviceUtil.getAdvertisingId(context));
            json.put("config", config.toJson());
            return json;
        }
    }

    /**
     * A download report: "start", "succeed", "failed" or "canceled" with the figures of the
     * download session.
     */
    static class ReportData extends ApiRequestOptions {
        private final String result;
        private final NXPatcher.Error err;
        int prevPatchVersion;
        long startTime;
        long totalSize;
        long downloadedSize;
        int totalCount;
        int downloadedCount;
        JSONArray appStates;
        String patchBaseUrl;
        String groupName;

        ReportData(String result, NXPatcher.Error err) {
            this.result = result;
            this.err = err;
        }

        @Override
        JSONObject toJson(Context context) throws JSONException {
            JSONObject json = super.toJson(context);
            json.put("result", result);
            // The error key is left out when err is null, rather than written as null.
            if (err != null) {
                json.put("error", err.toJson());
            }
            json.put("prev_patch_version", prevPatchVersion);
            json.put("start_time", startTime);
            // end_time is taken when the body is built on the worker thread, so it marks the send,
            // not the moment the caller made the report.
            json.put("end_time", System.currentTimeMillis());
            json.put("total_size", totalSize);
            json.put("downloaded_size", downloadedSize);
            json.put("total_count", totalCount);
            json.put("downloaded_count", downloadedCount);
            // A missing appStates becomes an empty array, so the key is always present.
            json.put("app_states", appStates != null ? appStates : new JSONArray());
            // In org.json, putting a null value removes the key, so an unset patchBaseUrl or
            // groupName is simply absent from the body.
            json.put("patch_base_url", patchBaseUrl);
            json.put("group_name", groupName);
            json.put("battery_level", DeviceUtil.getBatteryLevel(DeviceUtil.getBatteryIntent(context)));
            json.put("available_memory", DeviceUtil.getAvailableMemory(context));
            return json;
        }
    }
}
