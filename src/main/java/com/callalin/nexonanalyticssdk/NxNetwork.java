/*
 * Enum singleton that runs HTTP requests on a one-thread executor and blocks the caller until each
 * finishes. getInfo sends a request with an API key header and an optional extra header and
 * returns the body. postNxLog posts a log bulk. Both treat only HTTP 200 as success and turn every
 * exception into a null or false result. initialize() must be called first, because it creates the
 * executor both methods submit to.
 */
package com.callalin.nexonanalyticssdk;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

enum NxNetwork {
    INSTANCE;

    public static NxNetwork getInstance() {
        return INSTANCE;
    }

    /**
     * Milliseconds. getInfo uses it as both the connect and the read timeout, postNxLog only as
     * the connect timeout.
     */
    public static final int TIME_OUT = 1000 * 30; // 30 sec
    private ExecutorService executorService;

    public void initialize() {
        // A single thread, so submitted requests run strictly one after another.
        executorService = Executors.newFixedThreadPool(1);
    }

    public String getInfo(String urlPath, String apiKey, String apiValue) {
        return getInfo(urlPath, apiKey, apiValue, null, null);
    }

    public String getInfo(String urlPath, String apiKey, String apiValue,
                          String extraKey, String extraValue) {
        String timeInfo = null;

        try {
            NxRequest nxRequest = new NxRequest.Builder()
                    .connectionTimeout(TIME_OUT).readTimeout(TIME_OUT)
                    .url(urlPath).apiKey(apiKey, apiValue)
                    .extraHeader(extraKey, extraValue).build();

            Future<NxResponse> response = executorService.submit(nxRequest);
            // get() has no timeout of its own, so the calling thread waits until the request
            // completes or fails.
            NxResponse nxResponse = response.get();
            int responseCode = nxResponse.getStatusCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                timeInfo = nxResponse.getBody();
                NxLogcat.d(String.format("GetInfo(), URL:%s Info data received Successfully! >> %s", urlPath, timeInfo));
            } else {
                String error = nxResponse.getBody();
                NxLogcat.e(String.format("GetInfo(), URL:%s Failed to receive Info, StatusCode:%d, Error:%s", urlPath, responseCode, error));
            }
        } catch (Exception e) {
            // Failed to receive info
            NxLogcat.e(String.format("GetInfo(), URL:%s, Failure! %s, timeOut : %d", urlPath, e.getMessage(), TIME_OUT));
        }

        // null whenever the status is not 200 or any exception occurred.
        return (timeInfo);
    }

    public boolean postNxLog(String data, String domain) {
        boolean result = false;

        NxLogcat.i("Log send data : " + data);

        NxRequest nxRequest = null;

        try {
            try {
                nxRequest = new NxRequest.Builder().url(domain)
                        .connectionTimeout(TIME_OUT).post(data).build();
            } catch (MalformedURLException e) {
                NxLogcat.e("NxNetwork.postNxLog(), MalformedURL Exception : " + e.getMessage());
            }

            Future<NxResponse> response = executorService.submit(nxRequest);
            NxResponse nxResponse = response.get();

            int responseCode = nxResponse.getStatusCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                NxLogcat.d("NxLog was sent Successfully!");
                result = true;
            } else {
                // Got a response but failed to send Log data
                String error = nxResponse.getBody();
                NxLogcat.d("Failed to send Log, StatusCode : " + responseCode + "Error : " + error);
            }

        } catch (NullPointerException e) {
            NxLogcat.e("NxNetwork.postNxLog(), NullPointException : " + e.getMessage());

        } catch (Exception e) {
            NxLogcat.e("NxNetwork.postNxLog(), Exception : " + e.getMessage());
        }

        return result;
    }
}
