/*
 * Shows the page at the URL from the arguments in a WebView that is built in code, with back and
 * close buttons and a progress dialog that follows page loads. createView calls initView and then
 * starts the load with a locale header. The inner NXPWebViewClient hides both buttons when a page
 * starts, restores them when it finishes, hides the page on errors, and reports errors by toast or
 * alert. Back first steps through the web history and only closes the dialog when no history
 * remains.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NXPArenaWebDialog extends NPDialogBase {
	public static final String TAG = NXPArenaWebDialog.class.getSimpleName();

	public static final String KEY_URL = "url";

	private WebView webView;
	private NPLocalizedStringWrapper stringWrapper;
	private boolean webViewErrorFlag;
	private Button backButton;
	private Button closeButton;
	private FrameLayout webViewContainer;

	/**
	 * The URL is stored under KEY_URL and read back in createView.
	 */
	public static NXPArenaWebDialog newInstance(Activity activity, String url) {
		NXPArenaWebDialog instance = new NXPArenaWebDialog();

		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putString(KEY_URL, url);
		instance.setArguments(args);

		return instance;
	}

	@Override
	public View createView() {
		// initView has to run first, because it creates webView and the buttons used below.
		initView(getDialog());
		stringWrapper = new NPLocalizedStringWrapper(getActivity());

		String url = getArguments().getString(KEY_URL);

		// Progress is shown before the load starts. onPageFinished dismisses it and restores the
		// buttons.
		progressDialog.show();
		webView.loadUrl(url, getToyExtraHeader());

		return getView();
	}
	
	private void initView(Dialog dialog){
		dialog.setContentView(R.layout.nxp_common_web);

		// The web view is created here and added to webViewContainer at full size, rather than
		// inflated from the layout.
		webView = new WebView(getActivity());
		webView.setBackgroundResource(R.color.nxp_color_common_webview_background);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new NXPWebViewClient());
		
		webViewContainer = (FrameLayout) dialog.findViewById(R.id.webViewContainer);
		webViewContainer.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		backButton = (Button) dialog.findViewById(R.id.btnBack);
		
		backButton.setOnClickListener(new NXClickListener() {
			@Override
			public void onSwallowClick(View v) {
					onBackPressed(); 
			}
		});
		
		closeButton = (Button) dialog.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new NXClickListener() {
			@Override
			public void onSwallowClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing while a page is loading. For example, after A→B it returns to A, and
		// from A it falls through to the dialog's own back.
		if(progressDialog == null || !progressDialog.isShowing()){
			if(webView.canGoBack()){
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}
	
	public class NXPWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			// Both buttons stay hidden while a page loads.
			closeButton.setVisibility(View.INVISIBLE);
			if(backButton!=null){
				backButton.setVisibility(View.INVISIBLE);
			}
			
			// Progress is not shown once the activity is finishing.
			if(!getActivity().isFinishing()){
				progressDialog.show();
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// The close and back buttons come back only if progress was showing. If progress was
			// not showing, they stay hidden after this finish.
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
				closeButton.setVisibility(View.VISIBLE);
				checkCanGoBack(view, url);
			}
			
			// An error received earlier keeps the page hidden, because this class sets
			// webViewErrorFlag but does not clear it.
			if(!webViewErrorFlag){
				view.setVisibility(View.VISIBLE);
			}
		}

		// Only http(s) and about:blank are loaded inside the web view.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the URL. Returning true drops it, so a
			// "mailto:" link is neither loaded nor handled.
			if(url.startsWith("http")|| url.startsWith("about:blank")){
				return false;
			}
			else{
				return true;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			Log.e("WebViewERROR","errorCode "+errorCode+" description "+description+" url " + failingUrl);

			webViewErrorFlag = true;
			view.setVisibility(View.GONE);

			// Connection-type failures get a short localized toast. Other codes fall back to an
			// alert that carries the WebView's description.
			String chromeErrorText = getWebViewClientErrorText(errorCode);

			if(NXStringUtil.isNotNull(chromeErrorText)){
				NXToastUtil.show(getActivity(), chromeErrorText, Toast.LENGTH_SHORT);
			} else {
				NXPArenaUtil.showErrorAlert(getActivity(), description, errorCode);
			}
		}
		
		public void checkCanGoBack(WebView view, String url){
			if(view.canGoBack()){
				if(backButton!=null){
					backButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	protected String getWebViewClientErrorText(int errorCode){
		String text = "";

		// ERROR_CONNECT, ERROR_HOST_LOOKUP and ERROR_UNKNOWN map to the check-network string, and
		// every other code keeps the empty default.
		switch(errorCode){
			case WebViewClient.ERROR_CONNECT:
			case WebViewClient.ERROR_HOST_LOOKUP:
			case WebViewClient.ERROR_UNKNOWN:
				text = stringWrapper.getString(R.string.npres_check_network);
				break;
		}

		return text;
	}

	private Map<String, String> getToyExtraHeader() {
		Map<String, String> headers = new HashMap<String, String>();
		// The stored locale has its underscores turned into hyphens before it is sent, so "ko_KR"
		// becomes "ko-KR".
		headers.put("x-toy-locale", NXToyCommonPreferenceController.getInstance().getLocale().replace("_", "-"));

		return headers;
	}
}
