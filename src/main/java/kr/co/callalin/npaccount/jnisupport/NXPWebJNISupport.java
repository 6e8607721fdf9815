/*
 * Static facade that lets native code drive an NXPWeb instance. Settings and URL requests arrive
 * as JSON strings and are parsed into NXPWebSettings and NXPWebURLRequest. create returns the
 * handle that every other method takes, and each of those methods ignores the call when that
 * handle is null. Parse failures are logged rather than thrown, so a method then either does
 * nothing or passes null onward.
 */
package kr.co.callalin.npaccount.jnisupport;

import android.app.Activity;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.Map;

import kr.co.callalin.mdev.android.web.NXPSchemeAction;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.web.NXPWeb;
import kr.co.callalin.npaccount.web.NXPWebSettings;
import kr.co.callalin.npaccount.web.NXPWebURLRequest;
import kr.co.callalin.npaccount.web.listener.NXPWebListener;

public class NXPWebJNISupport {

	public static NXPWeb create(String webSettingsString) {
		NXPWebSettings webSettings = null;
		// A string that NXStringUtil.isNotNull rejects, or one that fails to parse, leaves
		// webSettings null, and NXPWeb.create receives that null.
		if (NXStringUtil.isNotNull(webSettingsString)) {
			try {
				webSettings = NXJsonUtil.fromObject(webSettingsString, NXPWebSettings.class);
			} catch (Exception e) {
				ToyLog.d("Failed parsing webSettingsString : " + webSettingsString);
				e.printStackTrace();
			}
		}
		return NXPWeb.create(webSettings);
	}

	/**
	 * The four listener setters pass the listener straight through, null included.
	 */
	public static void setOnStartedLoadingListener(NXPWeb nxpWeb, NXPWebListener listener) {
		if (nxpWeb == null) {
			return;
		}
		nxpWeb.setOnStartedLoadingListener(listener);
	}

	public static void setOnFinishedLoadingListener(NXPWeb nxpWeb, NXPWebListener listener) {
		if (nxpWeb == null) {
			return;
		}
		nxpWeb.setOnFinishedLoadingListener(listener);
	}

	public static void setOnReceivedErrorListener(NXPWeb nxpWeb, NXPWebListener listener) {
		if (nxpWeb == null) {
			return;
		}
		nxpWeb.setOnReceivedErrorListener(listener);
	}

	public static void setCloseListener(NXPWeb nxpWeb, NPCloseListener listener) {
		if (nxpWeb == null) {
			return;
		}
		nxpWeb.setCloseListener(listener);
	}

	public static void showWithUrl(NXPWeb nxpWeb, Activity activity, String targetUrl) {
		if (nxpWeb == null) {
			return;
		}
		nxpWeb.show(activity, targetUrl);
	}

	public static void showWithRequest(NXPWeb nxpWeb, Activity activity, String urlRequestString, NXPWebSchemeActionListener actionListener) {
		// Unlike showWithUrl, a null activity also aborts here.
		if (nxpWeb == null || activity == null) {
			return;
		}

		NXPWebURLRequest urlRequest = null;
		if (NXStringUtil.isNotNull(urlRequestString)) {
			try {
				urlRequest = NXJsonUtil.fromObject(urlRequestString, NXPWebURLRequest.class);
			} catch (Exception e) {
				ToyLog.d("Failed parsing requestString : " + urlRequestString);
				e.printStackTrace();
			}
		}

		// Every scheme already listed in the request is rebound to a new NXPSchemeAction using the
		// single given listener, so schemes a and b both end up calling actionListener. Only the
		// values change, which is why updating the map through keySet during iteration is allowed.
		if (urlRequest != null) {
			Map<String, NXPSchemeAction> schemeActionMap = urlRequest.getSchemeActions();
			if (schemeActionMap != null && actionListener != null) {
				for (String scheme: schemeActionMap.keySet()) {
					schemeActionMap.put(scheme, new NXPSchemeAction(scheme, actionListener));
				}
			}
		}

		// This runs even when parsing failed, in which case a null request is shown.
		nxpWeb.show(activity, urlRequest);
	}

	/**
	 * A null handle, or a URL that NXStringUtil.isNull flags, skips the load.
	 */
	public static void loadUrl(NXPWeb nxpWeb, String targetUrl) {
		if (nxpWeb == null || NXStringUtil.isNull(targetUrl)) {
			return;
		}
		nxpWeb.load(targetUrl);
	}

	public static void loadRequest(NXPWeb nxpWeb, String urlRequestString, NXPWebSchemeActionListener actionListener) {
		if (nxpWeb == null || NXStringUtil.isNull(urlRequestString)) {
			return;
		}

		NXPWebURLRequest urlRequest = null;
		if (NXStringUtil.isNotNull(urlRequestString)) {
			try {
				urlRequest = NXJsonUtil.fromObject(urlRequestString, NXPWebURLRequest.class);
			} catch (Exception e) {
				ToyLog.d("Failed parsing requestString : " + urlRequestString);
				e.printStackTrace();
			}
		}

		// Unlike showWithRequest, nothing is loaded when the request fails to parse.
		if (urlRequest != null) {
			Map<String, NXPSchemeAction> schemeActionMap = urlRequest.getSchemeActions();
			if (schemeActionMap != null && actionListener != null) {
				for (String scheme: schemeActionMap.keySet()) {
					schemeActionMap.put(scheme, new NXPSchemeAction(scheme, actionListener));
				}
			}

			nxpWeb.load(urlRequest);
		}
	}

	public static void close(NXPWeb nxpWeb) {
		if (nxpWeb == null) {
			return;
		}
		nxpWeb.close();
	}

	public static void setWebSettings(NXPWeb nxpWeb, String webSettingsString) {
		if (nxpWeb == null || NXStringUtil.isNull(webSettingsString)) {
			return;
		}

		NXPWebSettings webSettings = null;
		try {
			webSettings = NXJsonUtil.fromObject(webSettingsString, NXPWebSettings.class);
		} catch (Exception e) {
			ToyLog.d("Failed parsing webSettingsString : " + webSettingsString);
			e.printStackTrace();
		}

		// A parse failure keeps the instance's existing settings.
		if (webSettings != null) {
			nxpWeb.setWebSettings(webSettings);
		}
	}

	/**
	 * Returns null for a null handle, absent settings or a failed conversion; otherwise it returns
	 * the settings as JSON.
	 */
	public static String getWebSettings(NXPWeb nxpWeb) {
		if (nxpWeb == null) {
			return null;
		}

		String json = null;
		NXPWebSettings webSettings = nxpWeb.getWebSettings();
		if (webSettings != null) {
			try {
				json = NXJsonUtil.toJsonString(webSettings);
			} catch (Exception e) {
				ToyLog.d("Failed to convert webSettings to json string : " + webSettings);
				e.printStackTrace();
			}
		}

		return json;
	}

	/**
	 * Reports false for a null handle, so callers need no separate check.
	 */
	public static boolean canGoBack(NXPWeb nxpWeb) {
		if (nxpWeb == null) {
			return false;
		}
		return nxpWeb.canGoBack();
	}

	public static void goBack(NXPWeb nxpWeb) {
		if (nxpWeb == null) {
			return;
		}
		nxpWeb.goBack();
	}
}
