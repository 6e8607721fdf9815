/*
 * Hosts an NXPWebView in a full-size FrameLayout that show adds to the activity's content area and
 * close removes. The settings are kept as JSON in the fragment arguments, and loadWebSettings
 * parses them lazily, falling back to default NXPWebSettings. A request given before the view
 * exists is held in initialRequest and loaded from onCreateView; later loads go straight to the
 * web view. Calls that touch views or fragment transactions route their work through
 * runOnUiThread. Closing always reports SUCCESS to the close listener, with the settings tag as
 * the screen name.
 */
package kr.co.callalin.toy.android.ui.web;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.web.NXPWebSettings;
import kr.co.callalin.npaccount.web.NXPWebURLRequest;

/**
 * Argument key for the settings JSON; newInstance and setWebSettings write it and loadWebSettings
 * reads it.
 */
public class NXPWebFragment extends Fragment implements INXPWeb{
    // Constants
    private static final String KEY_WEB_SETTINGS = "webSettings";

    /**
     * Called to create an instance of this Fragment.
     *
     * @param webSettings the settings for the web view.
     * @return a new instance of NXPWebFragment.
     */
    public static NXPWebFragment newInstance(NXPWebSettings webSettings) {
        // A null webSettings leaves the key unset, while a serialization failure stores null under
        // it; in both cases loadWebSettings later falls back to defaults.
        NXPWebFragment fragment = new NXPWebFragment();
        Bundle args = new Bundle();
        String webSettingsString = null;
        if(webSettings != null){
            try {
                webSettingsString = NXJsonUtil.toJsonString(webSettings);
            }catch (Exception e){
                ToyLog.d("Failed toJsonString webSettings : "+webSettings+", exception : "+e.toString());
                e.printStackTrace();
            }
            args.putString(KEY_WEB_SETTINGS, webSettingsString);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parsed settings cache; null until loadWebSettings or setWebSettings fills it.
     */
    private NXPWebSettings webSettings;

    private NXPWebView webView;

    /**
     * Kept so a listener set before the view exists can be applied when onCreateView builds the
     * web view.
     */
    private NXPWebViewListener webViewListener;

    private NPCloseListener closeListener;
    /**
     * Request stored by show while the fragment is not yet added; initContent loads it once the
     * view exists.
     */
    private NXPWebURLRequest initialRequest;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Without an attached activity the fragment gets no view, and webView stays null, so later
        // loads are ignored.
        if(activity == null){
            return null;
        }
        // Must run before layoutWebView, which reads the margins from webSettings.
        loadWebSettings();
        final FrameLayout fragmentView = new FrameLayout(activity);
        fragmentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fragmentView.setBackgroundResource(android.R.color.transparent);
        webView = new NXPWebView(activity);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewListener(webViewListener);

        fragmentView.addView(webView);

        // onCreateView runs on the UI thread, where runOnUiThread executes at once, so the margins
        // and the initial load are applied before the view is returned.
        layoutWebView();
        initContent();
        return fragmentView;
    }

    private void loadWebSettings(){
        // Parsing only happens while no settings are cached, so values passed to setWebSettings
        // are not overwritten by the arguments.
        if(webSettings == null){
            String webSettingsString = null;
            Bundle args = getArguments();
            if (args != null) {
                webSettingsString = args.getString(KEY_WEB_SETTINGS);
                if (NXStringUtil.isNotNull(webSettingsString)) {
                    try {
                        webSettings = NXJsonUtil.fromObject(webSettingsString, NXPWebSettings.class);
                    } catch (Exception e) {
                        ToyLog.d("Exception occurred while NXJsonUtil.fromObject(webSettingsString) : "+e.toString()+", webSettingsString : "+webSettingsString);
                        e.printStackTrace();
                    }
                }
            }
            // Guarantees non-null settings after this call; dispatchCloseResult and layoutWebView
            // depend on it.
            if(webSettings == null){
                webSettings = new NXPWebSettings();
            }
        }
    }
    private void initContent(){
        if(initialRequest != null){
            load(initialRequest);
        }
    }
    private void layoutWebView(){
        final Activity activity = getActivity();
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NXPWebView webView = NXPWebFragment.this.webView;
                    NXPWebSettings webSettings = NXPWebFragment.this.webSettings;
                    if(webView != null && webSettings != null){
                        // The cast holds because onCreateView gives the web view FrameLayout
                        // params; the null check covers params being absent.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)webView.getLayoutParams();
                        if(layoutParams == null){
                            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        }
                        Rect margins = webSettings.getMargins();
                        layoutParams.setMargins(margins.left, margins.top, margins.right, margins.bottom);
                        webView.setLayoutParams(layoutParams);
                    }
                }
            });
        }
    }

    @Override
    public void setWebViewListener(NXPWebViewListener webViewListener) {
        this.webViewListener = webViewListener;
        // If the view already exists the listener goes on now; otherwise onCreateView applies the
        // stored one.
        if(webView != null){
            webView.setWebViewListener(webViewListener);
        }
    }

    @Override
    public void setCloseListener(NPCloseListener listener) {
        closeListener = listener;
    }

    @Override
    public void show(final Activity activity, @Nullable final String url) {
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity.isFinishing()){
                        ToyLog.d("Activity has already been finished.");
                        return;
                    }
                    if(isAdded()){
                        ToyLog.d("Fragment has already been added.");
                        if(url != null){
                            load(url);
                        }
                        return;
                    }

                    // A null url leaves any previously stored initial request in place.
                    if(url != null){
                        NXPWebURLRequest urlRequest = new NXPWebURLRequest(url);
                        initialRequest = urlRequest;
                    }
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(android.R.id.content, NXPWebFragment.this);
                    fragmentTransaction.commit();
                }
            });
        }
    }

    @Override
    public void show(final Activity activity, @Nullable final NXPWebURLRequest initialRequest) {
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity.isFinishing()){
                        ToyLog.d("Activity has already been finished.");
                        return;
                    }
                    if(isAdded()){
                        ToyLog.d("Fragment has already been added.");
                        if(initialRequest != null){
                            load(initialRequest);
                        }
                        return;
                    }
                    if(initialRequest != null){
                        NXPWebFragment.this.initialRequest = initialRequest;
                    }
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(android.R.id.content, NXPWebFragment.this);
                    fragmentTransaction.commit();
                }
            });
        }
    }

    @Override
    public void load(final @NonNull String url) {
        // The url is dropped with no notice when there is no activity, the activity is finishing,
        // or the web view has not been created.
        final Activity activity = getActivity();
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity.isFinishing()){
                        return;
                    }
                    NXPWebView webView = NXPWebFragment.this.webView;
                    if(webView != null){
                        webView.load(url);
                    }
                }
            });
        }
    }

    @Override
    public void load(final @NonNull NXPWebURLRequest request) {
        final Activity activity = getActivity();
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity.isFinishing()){
                        return;
                    }
                    NXPWebView webView = NXPWebFragment.this.webView;
                    if(webView != null){
                        webView.load(request);
                    }
                }
            });
        }
    }

    @Override
    public void close() {
        // Settings are needed by dispatchCloseResult for the tag, so they are loaded even if the
        // view was never created.
        if(webSettings == null){
            loadWebSettings();
        }
        Activity activity = getActivity();
        // With no activity, or one that is finishing, the result is sent right away on the calling
        // thread; otherwise it is sent on the UI thread after the fragment is removed, or directly
        // if it was never added.
        if(activity != null && (!activity.isFinishing())){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isAdded()){
                        dispatchCloseResult(NXToyErrorCode.SUCCESS.getCode(),"");
                    }else{
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.remove(NXPWebFragment.this);
                        fragmentTransaction.commit();
                        dispatchCloseResult(NXToyErrorCode.SUCCESS.getCode(),"");
                    }
                }
            });
        }else{
            dispatchCloseResult(NXToyErrorCode.SUCCESS.getCode(),"");
        }
    }

    /**
     * Reads webSettings.getTag() without a null check, so callers make sure settings are loaded
     * first, as close does.
     */
    private void dispatchCloseResult(int resultCode, String errorMessage){
        if(closeListener != null){
            NXToyCloseResult closeResult = new NXToyCloseResult(resultCode, errorMessage);
            closeResult.screenName = webSettings.getTag();
            closeListener.onClose(closeResult);
        }
    }

    /**
     * The settings are serialized before anything is changed; if serialization fails or gives an
     * empty string, the method returns and leaves both the arguments and the cache untouched.
     */
    @Override
    public void setWebSettings(@NonNull NXPWebSettings webSettings) {
        Bundle args = getArguments();
        if(args == null){
            args = new Bundle();
            setArguments(args);
        }
        String webSettingsString = null;
        try {
            webSettingsString = NXJsonUtil.toJsonString(webSettings);
        }catch (Exception e){
            ToyLog.d("Failed toJsonString webSettings : "+webSettings+", exception : "+e.toString());
            e.printStackTrace();
        }
        if(NXStringUtil.isNull(webSettingsString)){
            return;
        }

        args.putString(KEY_WEB_SETTINGS, webSettingsString);

        this.webSettings = webSettings;
        // When not yet added, no relayout is needed because onCreateView lays out the view with
        // these settings.
        if(isAdded()){
            layoutWebView();
        }
    }

    @Override
    public NXPWebSettings getWebSettings(){
        if(webSettings == null){
            loadWebSettings();
        }
        return webSettings;
    }

    @Override
    public boolean canGoBack() {
        // Read directly rather than posted, and false until the web view exists.
        NXPWebView webView = this.webView;
        if(webView == null){
            return false;
        }
        return webView.canGoBack();
    }

    @Override
    public void goBack() {
        // Navigation is posted to the UI thread and skipped when there is no activity, the
        // activity is finishing, or there is no web view.
        final Activity activity = getActivity();
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity.isFinishing()){
                        return;
                    }
                    NXPWebView webView = NXPWebFragment.this.webView;
                    if(webView != null){
                        webView.goBack();
                    }
                }
            });
        }
    }
}
