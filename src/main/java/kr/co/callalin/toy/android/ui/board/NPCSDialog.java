/*
 * Hosts the customer-center page in a full-screen web dialog and feeds it device, language and
 * account data through injected JavaScript. newInstance stores the theme, a caller-supplied
 * metadata string and the web info as JSON in the fragment arguments. initContent caches the
 * account, session, locale and country before the base setup runs, and the JavaScript getters read
 * these cached fields later. After each page load, the web client defines an npaInfo object whose
 * functions return those values; below API 21 it also defines toyClientJS.popImage. uploadFile
 * reads a picked file on a background thread and builds a script of hidden inputs, which runs only
 * if the dialog is still showing.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.callalin.mdev.android.util.NXFileUtil;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NPAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class NPCSDialog extends NPWebDialogFullScreen {
    public static final String TAG = "NPCSDialog";
    private static final String KEY_META_DATA = "metaData";
    private NPAccount account;
    private NXToySession session;
    private String locale;
    private String country;

    /**
     * Static, and it holds the context only through a WeakReference, so the task keeps no strong
     * link to the dialog; if the context is gone, the task produces no script.
     */
    private static class UploadFileTask extends AsyncTask<Void, Void, String> {
        private WeakReference<Context> weakContext;
        private String filePath;
        private String popupId;
        private UploadFileTaskListener listener;

        UploadFileTask(Context context, String filePath, String popupId,
                       UploadFileTaskListener listener) {
            this.weakContext = new WeakReference<>(context);
            this.filePath = filePath;
            this.popupId = popupId;

            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null on every failure path (missing path or popup id, lost context, conversion
            // error, empty file content); the listener treats null as nothing to run.
            String script = null;

            if (NXStringUtil.isNull(filePath) == false &&
                    NXStringUtil.isNull(popupId) == false) {

                Context context = weakContext.get();
                if (context != null) {
                    File file = null;
                    try {
                       // The path is parsed as a URI, so a content or file URI string is expected
                       // here.
                       file = NXFileUtil.uriToFile(context, Uri.parse(filePath));
                    } catch (Exception e) {
                        ToyLog.d("failed uriToFile(" + filePath + ") : " + e.getMessage());
                        e.printStackTrace();
                        return script;
                    }
                    String base64EncodedImage = NXFileUtil.fileToString(file);

                    if (NXStringUtil.isNull(base64EncodedImage) == false) {
                        // Both values are HTML-escaped so quotes or angle brackets in the content
                        // or file name cannot end the value attribute early.
                        String html = "<input id='image' name='image_base64' type='text' " +
                                "style='display:none !important;' value='" +
                                TextUtils.htmlEncode(base64EncodedImage) + "' /> " +
                                "<input id='image-name' name='image_name' type='text' " +
                                "style='display:none !important;' value='" +
                                TextUtils.htmlEncode(file.getName()) + "' />";
                        // JSONObject.quote turns the id and the HTML into quoted, escaped
                        // JavaScript string literals. The script replaces the popup element's
                        // content with the two hidden inputs, then calls the page's addImage with
                        // the name input.
                        script = "javascript:$(document.getElementById(" + JSONObject.quote(popupId) + "))" +
                                ".html(" + JSONObject.quote(html) + ");addImage($('#image-name'));";
                    }
                }
            }
            return script;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground, so the listener can touch the WebView.
            if (listener != null) {
                listener.processResult(result);
            }
        }
    }

    private interface UploadFileTaskListener {
        void processResult(String result);
    }

    public static NPCSDialog newInstance(Activity context, NXPWebInfo info, String metaData) {
        NPCSDialog dialog = new NPCSDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(context));

        args.putString(KEY_META_DATA, metaData);

        // The web info is serialized to a JSON string so it can be carried in the Bundle.
        String webString = NXJsonUtil.toJsonString(info);
        args.putString("web_info", webString);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public String getDialogName() {
        return "customerCenter";
    }

    @Override
    public NXToyRequestTag getRequestTag() {
        return NXToyRequestTag.CloseWeb;
    }

    @Override
    public void initContent(Dialog dialog) {
        // These four fields must be set before super.initContent, and before any page finishes
        // loading, because the injected getters read them.
        account = NPAccount.getInstance(getActivity());
        session = NXToySessionManager.getInstance().getSession();

        locale = account.getLocale().getLocaleCode();
        country = account.getCountry().getCountryCode();

        super.initContent(dialog);
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new NPWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                String script;
                // Each getter's JSON text is spliced into the script as a literal object. For
                // example, locale en and country US make getAcceptLanguage return
                // {"language":"en","country":"US"}.
                script = "javascript:npaInfo = {" +
                        " getInfoData: function() { return " + getMetaInfo() + "; }," +
                        "getAcceptLanguage: function() { return " + getLanguage() + "; }," +
                        "getEmailAddr: function() {return " + getEmailAddress() + "; } }";
                evaluateJavascript(script);

                // Below Lollipop, popImage is defined to forward the popup id to
                // window.Android.open.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    script = "javascript:toyClientJS = {" +
                            " popImage: function(popupId) { return window.Android.open(popupId); } }";
                    evaluateJavascript(script);
                }

                ToyLog.d("url : " + url);
            }

            @Override
            public void checkCanGoBack(WebView view, String url) {
                ToyLog.d("checkCanGoBack(). url:" + url);
                // On the top customer-center page ("/cc" under the page server URL), history is
                // cleared and the back button hidden, so the user cannot step back past the start
                // page.
                if (url.equals(getPageServerUrl() + "/cc")) {
                    view.clearHistory();
                    if (backButton != null) {
                        backButton.setVisibility(View.INVISIBLE);
                    }
                }
                else if (backButton != null) {
                    // With more than one web view open, back stays visible whatever this view's
                    // history holds.
                    if (webViewList.size() > 1) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        ToyLog.d("CS dialog.canGoBack() :" + view.canGoBack());

                        if(view.canGoBack()) {
                            backButton.setVisibility(View.VISIBLE);
                        } else {
                            backButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        };
    }

    private String getMetaInfo() {
        // LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are put
        // in.
        Map<String, Object> metaInfo = new LinkedHashMap<>();
        metaInfo.put("language", locale);
        metaInfo.put("country", country);
        metaInfo.put("os", "Android " + Build.VERSION.RELEASE);
        metaInfo.put("device", Build.MODEL);
        metaInfo.put("sdk", "1.5.28");

        Map<String, String> gameMetaInfoToy = null;

        // Missing metadata defaults to an empty string, which skips parsing.
        String gameMetaData = getArguments().getString(KEY_META_DATA, "");

        if (NXStringUtil.isNotNull(gameMetaData)) {
            try {
                gameMetaInfoToy = NXJsonUtil.fromObject(gameMetaData, Map.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When the metadata is absent or fails to parse as a map, gameMetaInfo is an empty string
        // instead of an object.
        metaInfo.put("gameMetaInfo", (gameMetaInfoToy == null) ? "" : gameMetaInfoToy);

        String metaInfoString = "";
        try {
            metaInfoString = NXJsonUtil.toJsonString(metaInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return metaInfoString;
    }

    private String getEmailAddress() {
        JSONObject jObj = new JSONObject();
        try {
            int accountType = account.getLoginType();

            // The session's email is exposed only for the email, Facebook, NXCom and Google login
            // types; every other type gets an empty string.
            if (accountType == NPAccount.LoginTypeEmail ||
                    accountType == NPAccount.LoginTypeFaceBook ||
                    accountType == NPAccount.LoginTypeNXCom ||
                    accountType == NPAccount.LoginTypeGoogle) {
                jObj.put("emailAddr", session.getEmailId());
            } else {
                jObj.put("emailAddr", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If an exception is thrown, whatever was already put is still returned, and at worst that
        // is an empty object {}.
        return jObj.toString();
    }

    private String getLanguage() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("language", locale);
            jObj.put("country", country);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObj.toString();
    }

    @Override
    protected void uploadFile(String filePath, String popupId) {
        new UploadFileTask(getActivity(), filePath, popupId,
                new UploadFileTaskListener() {
                    @Override
                    public void processResult(String result) {
                        // The script runs only when it is non-empty, the dialog has not been
                        // dismissed, and isNotRunningActivity returns false; otherwise the result
                        // is dropped.
                        if (NXStringUtil.isNull(result) == false &&
                                didDismiss == false &&
                                isNotRunningActivity() == false) {
                            evaluateJavascript(result);
                        }
                    }
                }).execute();
    }
}
