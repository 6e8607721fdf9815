/*
 * Performs one blocking HTTP GET or POST and returns the status code with the first line of the
 * response body as an NxResponse. A Builder collects the URL, an optional body, timeouts and up to
 * two custom headers, and build copies them into a request. Because the request is a Callable, it
 * can run on an executor and be awaited through a Future. call opens and configures the
 * connection, hands it to requestPost or requestGet, and disconnects it in a finally block.
 */
package com.callalin.nexonanalyticssdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.Callable;

class NxRequest implements Callable<NxResponse> {

    private URL url;
    private String postData;
    private String method;
    private int readTimeout;
    private int connectionTimeout;
    private String apiKey;
    private String apiValue;
    private String extraKey;
    private String extraValue;

    @Override
    public NxResponse call() {
        NxResponse response = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-type", "application/json; charset=utf-8");
            conn.setRequestMethod(method);
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectionTimeout);

            // Comparing by reference works because the Builder only ever assigns the Type.GET or
            // Type.POST constants to method. setDoOutput must be set before getOutputStream is
            // used, and a chunk length of 0 makes HttpURLConnection use its default chunk size, so
            // the body is streamed without a Content-Length.
            if (method == Type.POST) {
                conn.setDoOutput(true);
                conn.setChunkedStreamingMode(0);
            }

            // The header is added only when a name was given; apiValue is passed as it is.
            if (apiKey != null) {
                conn.setRequestProperty(apiKey, apiValue);
            }

            if (extraKey != null) {
                conn.setRequestProperty(extraKey, extraValue);
            }

            // All request properties and modes must be set before this point, because
            // HttpURLConnection rejects changes once it is connected.
            conn.connect();

            if (method == Type.POST) {
                response = requestPost(conn);
            } else if (method == Type.GET) {
                response = requestGet(conn);
            }
        } catch (ProtocolException pe) {
            NxLogcat.e("NxRequest.call(), Protocol error : " + pe.getMessage());
        } catch (IOException e) {
            NxLogcat.e("NxRequest.call(), IOException : " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Writes postData first, then reads the status code, which completes the exchange. A body is
     * read only for a non-200 status, from the error stream and only its first line; on 200 the
     * message stays null.
     */
    private NxResponse requestPost(HttpURLConnection conn) throws IOException {
        String responseMsg = null;
        OutputStream output = conn.getOutputStream();
        BufferedWriter buffWrite = new BufferedWriter(new OutputStreamWriter(output));
        buffWrite.write(postData);
        buffWrite.flush();

        int responseCode = conn.getResponseCode();

        InputStream input = null;
        BufferedReader buffRead = null;
        if (responseCode != HttpURLConnection.HTTP_OK) {
            input = conn.getErrorStream();
            buffRead = new BufferedReader(new InputStreamReader(input));
            responseMsg = buffRead.readLine();
        }

        NxUtils.close(input);
        NxUtils.close(buffRead);
        NxUtils.close(buffWrite);

        return new NxResponse(responseCode, responseMsg);
    }

    /**
     * Reads only the first line of the body, from the input stream on 200 and from the error
     * stream on any other status. For example, a 404 still yields code 404 with the first line of
     * the server's error body.
     */
    private NxResponse requestGet(HttpURLConnection conn) throws IOException {
        InputStream input = null;
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            input = conn.getInputStream();
        } else {
            input = conn.getErrorStream();
        }

        BufferedReader buffRead = new BufferedReader(new InputStreamReader(input));
        String resultStr = buffRead.readLine();

        NxUtils.close(input);
        NxUtils.close(buffRead);

        return new NxResponse(responseCode, resultStr);
    }

    private NxRequest(Builder builder) {
        this.url = builder.url;
        this.postData = builder.postData;
        this.method = builder.method;
        this.readTimeout = builder.readTimeout;
        this.connectionTimeout = builder.connectionTimeout;
        this.apiKey = builder.apiKey;
        this.apiValue = builder.apiValue;
        this.extraKey = builder.extraKey;
        this.extraValue = builder.extraValue;
    }

    public static class Builder {

        private URL url;
        private String postData;
        private String method = Type.GET;
        /**
         * HttpURLConnection takes timeouts in milliseconds, so both defaults are 30000 ms (30 s);
         * a value of 0 means no timeout.
         */
        private int readTimeout = 30 * 1000;
        private int connectionTimeout = 30 * 1000;
        private String apiKey;
        private String apiValue;
        private String extraKey;
        private String extraValue;

        /**
         * Bad text fails here with MalformedURLException. url must be set before the request runs,
         * because call dereferences it without a check.
         */
        public Builder url(String url) throws MalformedURLException {
            this.url = new URL(url);
            return this;
        }

        public Builder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Setting a body is the only way to switch to POST; without it the method stays GET.
         */
        public Builder post(String postData) {
            this.postData = postData;
            this.method = Type.POST;
            return this;
        }

        public Builder apiKey(String apiKey, String apiValue) {
            this.apiKey = apiKey;
            this.apiValue = apiValue;
            return this;
        }

        /**
         * Only one extra header is kept, and a second call replaces the first; apiKey behaves the
         * same way.
         */
        public Builder extraHeader(String key, String value) {
            this.extraKey = key;
            this.extraValue = value;
            return this;
        }

        public NxRequest build() {
            return new NxRequest(this);
        }
    }

    public interface Type {

        String POST = "POST";
        String GET = "GET";
    }
}
