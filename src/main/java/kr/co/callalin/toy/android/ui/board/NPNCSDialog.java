/*
 * Shows a web page in a titled dialog whose address is the web-info URL plus query parameters for
 * the device model, the OS version and a list of question strings taken from the JSON arguments.
 * initContent runs the superclass setup, then initUrl builds that address into ncsUrl, which
 * getURL returns. uploadFile starts a background task that reads a local file, posts it as
 * multipart form data to the protocol and host of the current page with that page's cookies, and
 * parses the JSON reply. From the reply the task builds a JavaScript snippet that appends a list
 * item to the element named by popupId. The snippet runs on the main thread only if the dialog has
 * not been dismissed and the activity is still running.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.co.callalin.mdev.android.util.NXFileUtil;
import kr.co.callalin.mdev.android.web.NXPWebInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NPNCSDialog extends NPWebDialogTitleBar {
    public static final String TAG = NPNCSDialog.class.getSimpleName();
    /**
     * Key under which newInstance stores the raw JSON parameter string and initUrl reads it back.
     */
    private static final String KEY_EXTRA_DATA = "jsonParams";

    /**
     * Stays empty until initUrl runs, so anything that calls getURL before initContent gets an
     * empty address.
     */
    private String ncsUrl = "";

    /**
     * Packs the theme, the web info serialized to JSON and the extra JSON parameters into the
     * arguments bundle; initUrl later reads the parameters back from it.
     */
    public static NPNCSDialog newInstance(Activity activity, NXPWebInfo webInfo, String jsonParams) {
        NPNCSDialog dialog = new NPNCSDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));

        String jsonString = NXJsonUtil.toJsonString(webInfo);
        args.putString("web_info", jsonString);
        args.putString(KEY_EXTRA_DATA, jsonParams);

        dialog.setArguments(args);

        return dialog;
    }

    public void initUrl() {
        String jsonParams = getArguments().getString(KEY_EXTRA_DATA);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(webInfo.getUrl());

        if(NXStringUtil.isNotNull(jsonParams)) {
            Gson gson = new Gson();
            // Gson parses into a raw Map, so the declared generic types are not checked when
            // parsing.
            Map<String, List<String>> infoDt = gson.fromJson(jsonParams, Map.class);
            List<String> questionInfoList = infoDt.get("questionInfos");

            // P1 and P2 are added only when jsonParams is non-empty; with no params the base URL
            // is used unchanged.
            stringBuilder.append("&");
            stringBuilder.append("P1");
            stringBuilder.append("=");
            stringBuilder.append(Build.MODEL);
            stringBuilder.append("&");
            stringBuilder.append("P2");
            stringBuilder.append("=");
            stringBuilder.append("Android+");
            stringBuilder.append("OS");
            stringBuilder.append(Build.VERSION.RELEASE);

            if(questionInfoList != null) {
                // Questions are numbered from P3 because P1 and P2 are already taken.
                for (int i = 0; i < questionInfoList.size(); i++) {
                    stringBuilder.append("&");
                    stringBuilder.append("P");
                    stringBuilder.append(i + 3);
                    stringBuilder.append("=");
                    try {
                        stringBuilder.append(URLEncoder.encode(questionInfoList.get(i), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        ncsUrl = stringBuilder.toString();
    }

    @Override
    public String getDialogName() {
        return "ncs";
    }

    @Override
    public NXToyRequestTag getRequestTag() {
        return NXToyRequestTag.CloseWeb;
    }

    @Override
    public void initContent(final Dialog dialog) {
        // The superclass setup runs first, and initUrl then reads webInfo and the arguments.
        super.initContent(dialog);
        initUrl();
    }

    @Override
    public String getURL() {
        return ncsUrl;
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new NPWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Below API 21 a toyClientJS object is defined on every finished page, with
                // popImage forwarding to window.Android.open; on newer versions nothing is
                // injected here.
                if (Build.VERSION.SDK_INT < 21) {
                    String toyClientJS = "javascript:toyClientJS = { popImage: function(popupId) { return window.Android.open(popupId); } }";
                    evaluateJavascript(toyClientJS);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void checkCanGoBack(final WebView view, final String url) {
                // On the page server's "/cc" page, history is wiped and the back button hidden.
                // Otherwise the button is shown when the WebView has history, and its visibility
                // is left unchanged when there is none.
                if (url.equals(getPageServerUrl() + "/cc")) {
                    view.clearHistory();
                    if(backButton != null) {
                        backButton.setVisibility(View.INVISIBLE);
                    }
                } else if(view.canGoBack()) {
                    if(backButton != null) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }

    @Override
    protected void uploadFile(String filePath, String popupId) {
        // The current page URL is captured so the upload goes to that page's host and carries its
        // cookies; with no web view nothing is uploaded.
        if (currentWebView != null) {
            new UploadFileTask(getActivity(), currentWebView.getUrl(), filePath, popupId, new UploadFileTaskListener() {
                @Override
                public void processResult(String resultValue) {
                    // A null result means the upload or a prerequisite failed, so no script is
                    // run.
                    if(!NXStringUtil.isNull(resultValue)) {
                        // Checked on the main thread after the background work, because the dialog
                        // may have closed while the upload ran.
                        if (!didDismiss && !isNotRunningActivity()) {
                            evaluateJavascript(resultValue);
                        }
                    }
                }
            }).execute();
        }
    }

    /**
     * doInBackground does the file read, the upload and the JSON parsing off the main thread;
     * onPostExecute hands the script to the listener on the main thread.
     */
    private static class UploadFileTask extends AsyncTask<Void, Void, String> {
        /**
         * Held weakly so that a slow upload does not keep the activity alive.
         */
        private WeakReference<Context> weakContext;
        private String filePath;
        private String popupId;
        private UploadFileTaskListener listener;
        private URL ncsPageURL;

        UploadFileTask(Context context, String lastRequestUrl, String filePath, String popupId, UploadFileTaskListener listener) {
            weakContext = new WeakReference<Context>(context);

            try {
                // A malformed URL leaves ncsPageURL null. uploadFile then falls back to the
                // default protocol and host and sends no cookie.
                ncsPageURL = new URL(lastRequestUrl);
            } catch (Exception e) {
                ToyLog.d("ncsPageUrl exception : " +  e.toString());
                e.printStackTrace();
            }

            this.filePath = filePath;
            this.popupId = popupId;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Returns null when a prerequisite fails or the upload yields nothing, and an empty
            // string when the reply parsed but lacked usable file fields.
            String argJavaScript = null;
            if(NXStringUtil.isNull(filePath) || NXStringUtil.isNull(popupId)) {
                return argJavaScript;
            }

            Context context = weakContext.get();
            if (context == null) {
                return argJavaScript;
            }

            File file = null;
            try {
                file = NXFileUtil.uriToFile(context, Uri.parse(filePath));
            } catch (Exception e) {
                ToyLog.d("failed uriToFile(" + filePath + ") : " +  e.getMessage());
                e.printStackTrace();
            }
            String resultString = uploadFile(file);
            if(NXStringUtil.isNull(resultString)) {
                return argJavaScript;
            }
            argJavaScript = "";

            int id = 0;
            int size = 0;
            String name = "";
            try {
                JSONObject rootJsonObject = new JSONObject(resultString);
                // JSONObject.get throws for a missing key. That is caught below, leaving id and
                // size at 0 so no script is built.
                JSONObject fileJsonObject = (JSONObject) rootJsonObject.get("File");
                if(fileJsonObject != null) {
                    id = (int) fileJsonObject.get("ID");
                    size = (int) fileJsonObject.get("Size");
                    name = (String) fileJsonObject.get("Name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // All three fields must be set; an ID or size of 0 counts as a failed upload.
            if(id != 0 && size != 0 && NXStringUtil.isNotNull(name)) {
                StringBuilder stringBuilder = new StringBuilder();
                // Example: popupId "files", id 12, size 340, name "a.png" produce
                // javascript:$("#files").append("<li><button type='button' ...
                // data-file-totalsize='340' value='12'>…</button>a.png</li>").
                stringBuilder.append("javascript:");
                stringBuilder.append("$(\"#");
                stringBuilder.append(escapeJavaScriptString(popupId));
                stringBuilder.append("\")");
                stringBuilder.append(".append(\"");
                stringBuilder.append("<li>");
                stringBuilder.append("<button type='button' onclick='deleteFile(this)' class='btn_delete' data-file-totalsize='");
                stringBuilder.append(size);
                stringBuilder.append("' value='");
                stringBuilder.append(id);
                stringBuilder.append("'>");
                stringBuilder.append("파일 삭제");
                stringBuilder.append("</button>");
                stringBuilder.append(escapeJavaScriptString(TextUtils.htmlEncode(name)));
                stringBuilder.append("</li>");
                stringBuilder.append("\")");

                argJavaScript = stringBuilder.toString();
            }

            return argJavaScript;
        }

        private static String escapeJavaScriptString(String value) {
            StringBuilder builder = new StringBuilder(value.length());
            for (char c : value.toCharArray()) {
                switch (c) {
                    case '\\':
                        builder.append("\\\\");
                        break;
                    case '"':
                        builder.append("\\\"");
                        break;
                    case '\'':
                        builder.append("\\'");
                        break;
                    default:
                        if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '%' || c == '\u2028' || c == '\u2029') {
                            builder.append(String.format(Locale.US, "\\u%04X", (int) c));
                        } else {
                            builder.append(c);
                        }
                        break;
                }
            }
            return builder.toString();
        }

        /**
         * Returns the response body only for HTTP 200; a missing file, an unreadable file, a bad
         * URL, another status or an exception all give null.
         */
        private String uploadFile(File file) {
            String resultStr = null;
            if(file == null || !file.exists()) {
                return resultStr;
            }

            byte[] imageData = NXFileUtil.fileToByteArray(file);
            if(imageData == null) {
                return resultStr;
            }

            URL url = null;
            try {
                String ncsPageProtocol = null;
                String ncsPageHost = null;
                if (ncsPageURL != null) {
                    ncsPageProtocol = ncsPageURL.getProtocol();
                    ncsPageHost = ncsPageURL.getAuthority();
                }
                if(NXStringUtil.isNull(ncsPageProtocol)) {
                    ncsPageProtocol = "https";
                }
                if(NXStringUtil.isNull(ncsPageHost)) {
                    ncsPageHost = "helpdesk.example";
                }
                url = new URL(ncsPageProtocol + "://" + ncsPageHost + "/Common/FileUploadPost");
            } catch (Exception e) {
                ToyLog.d("Exception while uploading file : " + e.getMessage());
                e.printStackTrace();
            }
            if(url == null) {
                return resultStr;
            }

            HttpURLConnection connection = null;
            DataOutputStream outputStream = null;
            FileInputStream fileInputStream = null;

            // Form field name under which the file part is sent.
            String attachmentName = "saveFile";

            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                // The boundary declared here must match the delimiter lines written to the body
                // below.
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*******boundary*******");
                connection.setRequestProperty("Accept", "*/*");
                if (ncsPageURL != null) {
                    // Cookies come from the WebView cookie store, so the upload uses the same
                    // session as the page.
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookie = cookieManager.getCookie(ncsPageURL.toString());
                    if (NXStringUtil.isNotNull(cookie)) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                }
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // writeBytes keeps only the low byte of each char, so the name is URL-encoded to
                // keep non-ASCII file names intact in the header.
                String encodedFileName = URLEncoder.encode(file.getName(), "UTF-8");

                outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes("--*******boundary*******");
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + encodedFileName + "\"");
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(file.getName()));
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes("Content-Transfer-Encoding: binary");
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes("\r\n");
                outputStream.flush();
                // The whole file is already held in memory as imageData and written in one call.
                outputStream.write(imageData, 0, imageData.length);
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes("--*******boundary*******--");
                outputStream.writeBytes("\r\n");
                outputStream.flush();
                // Reading the response code completes the request and waits for the server's
                // reply.
                int serverResponseCode = connection.getResponseCode();
                if(serverResponseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    resultStr = readInputStream(inputStream);
                }
            } catch (Exception e) {
                ToyLog.d("Exception while uploading file : " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return resultStr;
        }

        /**
         * Lines are joined without their line breaks, which is enough for the single JSON reply
         * parsed above.
         */
        private String readInputStream(@NonNull InputStream inputStream) {
            StringBuilder builder = new StringBuilder();

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } catch (Exception e) {
                ToyLog.d("Exception while converting input stream to string : " + e.getMessage());
                e.printStackTrace();
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            if(listener != null) {
                listener.processResult(result);
            }
        }
    }

    private interface UploadFileTaskListener {
        void processResult(String result);
    }
}
