/*
 * Connects the game to Facebook through FacebookSdk calls that return their result directly, then
 * reports each outcome to a listener as an error code, a message and a Bundle. Login and
 * addPermission get a token JSON that tokenBundle turns into id, access token and business token.
 * getUserInfo and signIn build on that same bundle: the first adds the Graph profile, the second
 * passes the bundle to the platform sign-in. getFriends pages through the Graph friends list with
 * friendsCursor, which logout and any isNext false call reset. Event logging turns JSON parameter
 * text into a Bundle through toBundle.
 */
package kr.co.callalin.android.sns.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.NXPSignIn;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.facebook.FacebookSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.NPAuthUser;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Facebook provider over the Facebook SDK: login with read permissions, the Graph profile and
 * friends, game requests, app events, deferred app links and sharing. The SDK keeps the access
 * token, so the connection state is the SDK's.
 */
public class NPFacebook extends NPAuthPlugin implements NXPSignIn {

	public static final String SERVICE_NAME = "facebook";
	/**
	 * Every login asks for these read permissions; addPermission sends its own list instead.
	 */
	private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_friends");
	/**
	 * The array index is the defaultAudience number, so the order of these entries fixes what each
	 * number means.
	 */
	private static final String[] AUDIENCES = {"none", "only_me", "friends", "everyone"};

	/**
	 * Graph cursor of the next friends page. A request with isNext false starts again from the
	 * first page.
	 */
	private String friendsCursor;

	public NPFacebook(Context context) {
		super(context);
	}

	@Override
	public boolean isConnected() {
		// Nothing is cached here, so a logout done through the SDK elsewhere shows up at once.
		return FacebookSdk.getCurrentAccessToken(applicationContext) != null;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public void isConnect(Context context, NPAuthListener listener) {
		if (isConnected()) {
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", null);
		} else {
			listener.onResult(NXToyErrorCode.FACEBOOK_GET_ACCESSTOKEN_FAILED.getCode(), "facebook not connected", null);
		}
	}

	@Override
	public void login(Activity activity, NPAuthListener listener) {
		// The audience is null because only read permissions are asked for. Any null token,
		// whatever its cause, is reported as a user cancel.
		JSONObject token = FacebookSdk.logIn(activity, READ_PERMISSIONS, null);
		if (token == null) {
			listener.onResult(NXToyErrorCode.FACEBOOK_USER_CANCEL.getCode(), "user canceled", null);
			return;
		}

		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", tokenBundle(token));
	}

	@Override
	public void logout(Context context, NPAuthListener listener) {
		FacebookSdk.logOut(applicationContext);
		friendsCursor = null;
		if (listener != null) {
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", null);
		}
	}

	@Override
	public void getUserInfo(Context context, NPAuthListener listener) {
		// The token is checked first so that the Graph call is made only with a session, and the
		// failure matches isConnect's.
		JSONObject token = FacebookSdk.getCurrentAccessToken(applicationContext);
		if (token == null) {
			listener.onResult(NXToyErrorCode.FACEBOOK_GET_ACCESSTOKEN_FAILED.getCode(), "facebook not connected", null);
			return;
		}

		try {
			JSONObject me = FacebookSdk.graphMe(applicationContext);
			// Starting from the token bundle lets the result carry id and token as well as the
			// profile. optString turns absent fields into empty strings, not null.
			Bundle bundle = tokenBundle(token);
			bundle.putString(KEY_NAME, me.optString("name"));
			bundle.putString(KEY_EMAIL, me.optString("email"));
			bundle.putString(KEY_FIRSTNAME, me.optString("first_name"));
			bundle.putString(KEY_MIDDLENAME, me.optString("middle_name"));
			bundle.putString(KEY_LASTNAME, me.optString("last_name"));
			bundle.putString(KEY_BIRTHDAY, me.optString("birthday"));
			bundle.putString(KEY_PICTURE_URL, me.optString("picture"));
			// For example, "female" maps to GENDER_FEMALE, an absent gender ("") to GENDER_NONE,
			// and any other text to GENDER_OTHER.
			bundle.putInt(KEY_GENDER, toGender(me.optString("gender")));
			JSONObject ageRange = me.optJSONObject("age_range");
			// Age range keys are written only when Graph sent the object; inside it, a missing min
			// or max becomes 0.
			if (ageRange != null) {
				bundle.putInt(KEY_AGERANGE_MIN, ageRange.optInt("min"));
				bundle.putInt(KEY_AGERANGE_MAX, ageRange.optInt("max"));
			}
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
		} catch (JSONException e) {
			// A JSONException thrown by graphMe ends in SNS_GET_USERINFO_FAILED with no bundle.
			ToyLog.e("facebook graph me failed :" + e);
			listener.onResult(NXToyErrorCode.SNS_GET_USERINFO_FAILED.getCode(), e.toString(), null);
		}
	}

	@Override
	public void getAccessToken(Context context, NPAuthListener listener) {
		JSONObject token = FacebookSdk.getCurrentAccessToken(applicationContext);
		if (token == null) {
			listener.onResult(NXToyErrorCode.FACEBOOK_GET_ACCESSTOKEN_FAILED.getCode(), "facebook not connected", null);
			return;
		}

		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", tokenBundle(token));
	}

	@Override
	public void getFriends(Context context, boolean isNext, NPAuthFriendsListener listener) {
		// isNext false drops the cursor so that the request below asks for the first page.
		if (!isNext) {
			friendsCursor = null;
		}

		try {
			// The cursor is null on a first request; the page size comes from getFriendLimitCount.
			JSONObject page = FacebookSdk.graphFriends(applicationContext, friendsCursor, getFriendLimitCount());
			// A null page is taken to mean there is no session.
			if (page == null) {
				listener.onResult(NXToyErrorCode.FACEBOOK_GET_ACCESSTOKEN_FAILED.getCode(), "facebook not connected", false, null);
				return;
			}

			List<NPAuthUser> friends = new ArrayList<>();
			// getJSONArray throws when "data" is missing, so such a page ends in
			// GET_FRIENDS_FAILED.
			JSONArray data = page.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject person = data.getJSONObject(i);
				NPAuthUser friend = new NPAuthUser();
				friend.memID = person.optString("id");
				friend.name = person.optString("name");
				friend.firstName = person.optString("first_name");
				friend.lastName = person.optString("last_name");
				friend.pictureURL = person.optString("picture");
				friends.add(friend);
			}

			JSONObject paging = page.optJSONObject("paging");
			// The next-page cursor is stored for the next call, and the hasNext flag is true only
			// while one exists. For example, a page whose paging.next is "abc" stores "abc" and
			// reports true, so a later isNext true call passes "abc". The last page stores null,
			// so a further isNext true call sends null again, as a first request does.
			friendsCursor = paging == null ? null : paging.optString("next", null);
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", friendsCursor != null, friends);
		} catch (JSONException e) {
			ToyLog.e("facebook graph friends failed :" + e);
			// Failures throw before the cursor is updated, so a retry with isNext true asks for
			// the same page again.
			listener.onResult(NXToyErrorCode.GET_FRIENDS_FAILED.getCode(), e.toString(), false, null);
		}
	}

	@Override
	public void signIn(Activity activity, final NXPProviderAuthenticationListener listener) {
		// Reuses login and turns its coded result into the platform's success or failure
		// callbacks.
		login(activity, new NPAuthListener() {
			@Override
			public void onResult(int errorCode, String errorDetail, Bundle bundle) {
				if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
					listener.onFailure(errorCode, errorDetail);
					return;
				}

				String id = bundle.getString(KEY_ID);
				// tokenBundle stored the token with optString, so it is at worst "" and
				// toCharArray is not called on null.
				char[] token = bundle.getString(KEY_ACCESSTOKEN).toCharArray();
				listener.onSuccess(new NXPProviderAuthenticationInfo(NXToyLoginType.LoginTypeFaceBook.getValue(),
						id, token, null, bundle.getString(KEY_FB_BIZ_TOKEN)));
			}
		});
	}

	public void invite(Activity activity, List<String> ids, String title, String data, NPAuthListener listener) {
		// gameRequest returns the request id, or null when the request failed.
		String requestId = FacebookSdk.gameRequest(applicationContext, ids, title, data);
		if (requestId == null) {
			listener.onResult(CODE_INVITE_FAIL, "invite failed", null);
			return;
		}

		Bundle bundle = new Bundle();
		// The request id travels under KEY_POST_ID, the same key that share uses for its post id.
		bundle.putString(KEY_POST_ID, requestId);
		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
	}

	/**
	 * Asks for more permissions on top of those granted. defaultAudience is the audience of
	 * publishing permissions: 0 none, 1 only me, 2 friends, 3 everyone.
	 */
	public void addPermission(Activity activity, List<String> permissions, int defaultAudience, NPAuthListener listener) {
		// An out-of-range number sends a null audience; for example 2 gives "friends", while -1
		// and 4 both give null.
		String audience = defaultAudience >= 0 && defaultAudience < AUDIENCES.length ? AUDIENCES[defaultAudience] : null;
		JSONObject token = FacebookSdk.logIn(activity, permissions, audience);
		if (token == null) {
			listener.onResult(NXToyErrorCode.FACEBOOK_USER_CANCEL.getCode(), "user canceled", null);
			return;
		}

		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", tokenBundle(token));
	}

	public void logPurchase(Double purchaseAmount, String currency, String jsonParams) {
		// currency is put after the parsed parameters, so it replaces any "fb_currency" key given
		// in jsonParams.
		Bundle parameters = toBundle(jsonParams);
		parameters.putString("fb_currency", currency);
		FacebookSdk.logEvent(applicationContext, "fb_mobile_purchase", purchaseAmount, parameters);
	}

	public void logEvent(String eventName) {
		// The overloads differ only in what they pass on: null stands for no value to sum and for
		// no parameters.
		FacebookSdk.logEvent(applicationContext, eventName, null, null);
	}

	public void logEvent(String eventName, String jsonParams) {
		FacebookSdk.logEvent(applicationContext, eventName, null, toBundle(jsonParams));
	}

	public void logEvent(String eventName, double valueToSum) {
		FacebookSdk.logEvent(applicationContext, eventName, valueToSum, null);
	}

	public void logEvent(String eventName, double valueToSum, String jsonParams) {
		FacebookSdk.logEvent(applicationContext, eventName, valueToSum, toBundle(jsonParams));
	}

	public void activateApp(Application application) {
		FacebookSdk.activateApp(application);
	}

	/**
	 * KEY_URL holds the deferred link's target, or null when the install came with none.
	 */
	public void fetchDeferredAppLinkData(Context context, NPAuthListener listener) {
		// The call returns right away, and the result is SUCCESS even when no link came with the
		// install.
		android.net.Uri targetUri = FacebookSdk.fetchDeferredAppLink(context);
		Bundle bundle = new Bundle();
		bundle.putString(KEY_URL, targetUri == null ? null : targetUri.toString());
		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
	}

	/**
	 * Shares a link without a result listener, as the share sheet does.
	 */
	public void share(Activity activity, Bundle savedInstanceState, String title, String message, String link) {
		// No picture is sent, and the result only goes to the log.
		share(activity, savedInstanceState, title, message, link, null, new NPAuthListener() {
			@Override
			public void onResult(int errorCode, String errorDetail, Bundle bundle) {
				ToyLog.d("facebook share result :" + errorCode + " " + errorDetail);
			}
		});
	}

	public void share(Activity activity, Bundle savedInstanceState, String title, String message, String link,
					  String picture, NPAuthListener listener) {
		// A null picture is stored as a null value under "picture".
		Bundle content = new Bundle();
		content.putString("title", title);
		content.putString("description", message);
		content.putString("link", link);
		content.putString("picture", picture);

		String postId = FacebookSdk.share(applicationContext, content);
		// Any null post id is reported as not connected.
		if (postId == null) {
			listener.onResult(NXToyErrorCode.FACEBOOK_GET_ACCESSTOKEN_FAILED.getCode(), "facebook not connected", null);
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString(KEY_POST_ID, postId);
		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
	}

	public void shareImage(Activity activity, Bitmap picture, NPListener listener) {
		Bundle content = new Bundle();
		// The Bitmap goes into the content bundle as a Parcelable under "photo".
		content.putParcelable("photo", picture);

		String postId = FacebookSdk.share(applicationContext, content);
		if (postId == null) {
			// The message is repeated in both text fields of NXToyResult; on success the post id
			// takes that third place.
			listener.onResult(new NXToyResult(NXToyErrorCode.FACEBOOK_GET_ACCESSTOKEN_FAILED.getCode(), "facebook not connected", "facebook not connected"));
			return;
		}

		listener.onResult(new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", postId));
	}

	public void setIsDebugEnabled(boolean enabled) {
		FacebookSdk.setIsDebugEnabled(enabled);
	}

	private Bundle tokenBundle(JSONObject token) {
		Bundle bundle = new Bundle();
		// optString stores "" for any absent field, which signIn relies on when it calls
		// toCharArray.
		bundle.putString(KEY_ID, token.optString("userId"));
		bundle.putString(KEY_ACCESSTOKEN, token.optString("token"));
		bundle.putString(KEY_FB_BIZ_TOKEN, token.optString("businessToken"));
		return bundle;
	}

	private int toGender(String gender) {
		// The constants are compared first, so a null gender reaches the emptiness check without
		// an exception. Null and "" give NONE, and any other text gives OTHER.
		if ("male".equals(gender)) {
			return GENDER_MALE;
		} else if ("female".equals(gender)) {
			return GENDER_FEMALE;
		} else if (gender == null || gender.isEmpty()) {
			return GENDER_NONE;
		}
		return GENDER_OTHER;
	}

	/**
	 * The game passes event parameters as a JSON object; each value goes in as text.
	 */
	private Bundle toBundle(String jsonParams) {
		Bundle bundle = new Bundle();
		// Null or empty parameters give an empty bundle, so the event is still logged, just
		// without parameters.
		if (jsonParams == null || jsonParams.isEmpty()) {
			return bundle;
		}

		try {
			JSONObject json = new JSONObject(jsonParams);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Every value is stored as text. For example, {"level":3,"vip":true} gives "3" and
				// "true", and a nested object gives its JSON text.
				bundle.putString(key, json.get(key).toString());
			}
		} catch (JSONException e) {
			// Text that is not JSON fails in the constructor before any key is put, so the event
			// goes out with an empty bundle.
			ToyLog.e("facebook event parameters are not JSON :" + e);
		}
		return bundle;
	}
}
