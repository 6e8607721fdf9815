/*
 * Signs a user in to Twitter through the Twitter helper object and keeps the returned user id,
 * token and secret in the plugin preferences under three keys. login writes those keys, logout
 * removes them, and the other calls read them back. getUserInfo and getFriends pass the stored
 * token to the helper, while login and getAccessToken answer with tokenBundle, which copies the
 * three stored values into a Bundle. Friends are fetched page by page, with a cursor kept in a
 * field between calls. Each result reaches the listener as a code, a message and a Bundle or list.
 */
package kr.co.callalin.android.sns.twitter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.NPAuthUser;
import twitter4j.Twitter;

/**
 * Twitter provider over Twitter4J. The OAuth access token and secret of the signed-in user are
 * kept in the plugin preferences; their presence is the connection state.
 */
public class NPTwitter extends NPAuthPlugin {

	public static final String SERVICE_NAME = "twitter";
	private static final String PREF_USER_ID = "twitterUserId";
	private static final String PREF_TOKEN = "twitterToken";
	private static final String PREF_SECRET = "twitterTokenSecret";

	private final Twitter twitter;
	/**
	 * Cursor of the next friends page; 0 is the first page.
	 */
	private long friendsCursor;

	public NPTwitter(Context context) {
		super(context);
		twitter = new Twitter(context);
	}

	@Override
	public boolean isConnected() {
		// Only the token key is checked; a stored user id or secret without a token counts as not
		// connected.
		return getPref().getString(PREF_TOKEN, null) != null;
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
			listener.onResult(NXToyErrorCode.TWITTER_GET_REQUEST_TOKEN_FAIL.getCode(), "twitter not connected", null);
		}
	}

	@Override
	public void login(Activity activity, NPAuthListener listener) {
		try {
			// A null answer from authorize is taken as the user backing out, and nothing is
			// stored.
			JSONObject access = twitter.authorize(activity);
			if (access == null) {
				listener.onResult(CODE_USER_CANCEL, "user canceled", null);
				return;
			}

			// A key missing from access makes getString throw JSONException before commit is
			// reached, and the listener then gets TWITTER_GET_REQUEST_TOKEN_FAIL.
			getEditor().putString(PREF_USER_ID, access.getString("userId"))
					.putString(PREF_TOKEN, access.getString("token"))
					.putString(PREF_SECRET, access.getString("tokenSecret"))
					.commit();

			// tokenBundle reads from the preferences, which is why the commit has to come first;
			// the bundle then also gets the screen name.
			Bundle bundle = tokenBundle();
			bundle.putString(KEY_NAME, access.getString("screenName"));
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
		} catch (JSONException e) {
			ToyLog.e("twitter authorize failed :" + e);
			listener.onResult(NXToyErrorCode.TWITTER_GET_REQUEST_TOKEN_FAIL.getCode(), e.toString(), null);
		}
	}

	@Override
	public void logout(Context context, NPAuthListener listener) {
		// All three keys are removed together, and the friends cursor goes back to the first page,
		// so a later sign-in starts its friends list afresh.
		getEditor().remove(PREF_USER_ID).remove(PREF_TOKEN).remove(PREF_SECRET).commit();
		friendsCursor = 0;
		// Unlike the other calls, logout accepts a null listener.
		if (listener != null) {
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", null);
		}
	}

	@Override
	public void getUserInfo(Context context, NPAuthListener listener) {
		try {
			JSONObject user = twitter.showUser(getPref().getString(PREF_TOKEN, null));
			// No token, or one Twitter no longer accepts.
			if (user == null) {
				listener.onResult(NXToyErrorCode.TWITTER_INVALID_TOKEN.getCode(), "Invalid or expired token", null);
				return;
			}

			Bundle bundle = tokenBundle();
			bundle.putString(KEY_NAME, user.getString("name"));
			// optString gives an empty string when there is no picture URL, while a missing name
			// throws and ends in SNS_GET_USERINFO_FAILED; gender is always GENDER_NONE.
			bundle.putString(KEY_PICTURE_URL, user.optString("profile_image_url"));
			bundle.putInt(KEY_GENDER, GENDER_NONE);
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
		} catch (JSONException e) {
			listener.onResult(NXToyErrorCode.SNS_GET_USERINFO_FAILED.getCode(), e.toString(), null);
		}
	}

	@Override
	public void getAccessToken(Context context, NPAuthListener listener) {
		if (!isConnected()) {
			listener.onResult(NXToyErrorCode.TWITTER_GET_REQUEST_TOKEN_FAIL.getCode(), "twitter not connected", null);
			return;
		}

		// The bundle is built from the stored preferences, not fetched from Twitter.
		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", tokenBundle());
	}

	@Override
	public void getFriends(Context context, boolean isNext, NPAuthFriendsListener listener) {
		// isNext false starts over from the first page; true continues from the cursor left by the
		// previous call.
		if (!isNext) {
			friendsCursor = 0;
		}

		try {
			// getFriendLimitCount sets the page size asked for.
			JSONObject page = twitter.getFriendsList(getPref().getString(PREF_TOKEN, null), friendsCursor, getFriendLimitCount());
			if (page == null) {
				listener.onResult(NXToyErrorCode.TWITTER_GET_FRIENDS_FAIL.getCode(), "twitter not connected", false, null);
				return;
			}

			List<NPAuthUser> friends = new ArrayList<>();
			JSONArray users = page.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				NPAuthUser friend = new NPAuthUser();
				friend.memID = user.getString("id");
				friend.name = user.getString("name");
				friend.pictureURL = user.optString("profile_image_url");
				friends.add(friend);
			}

			// Twitter's next_cursor is 0 after the last page.
			friendsCursor = page.getLong("next_cursor");
			// The cursor is stored only after the whole page has parsed, so a JSONException keeps
			// the old cursor and a retry asks for the same page. For example, a page with
			// next_cursor 123 reports more pages and the next call sends 123. A page with
			// next_cursor 0 reports none and leaves the cursor at 0, so a further isNext call
			// starts again at the first page.
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", friendsCursor != 0, friends);
		} catch (JSONException e) {
			listener.onResult(NXToyErrorCode.TWITTER_GET_FRIENDS_FAIL.getCode(), e.toString(), false, null);
		}
	}

	/**
	 * Values that were never stored come out as null in the bundle.
	 */
	private Bundle tokenBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_ID, getPref().getString(PREF_USER_ID, null));
		bundle.putString(KEY_ACCESSTOKEN, getPref().getString(PREF_TOKEN, null));
		bundle.putString(KEY_SECRETTOKEN, getPref().getString(PREF_SECRET, null));
		return bundle;
	}
}
