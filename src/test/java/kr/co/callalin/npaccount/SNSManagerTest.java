/*
 * Checks NXPSNSManager's SNS calls against a logged-in npsn. The first test connects providers to
 * an npsn and checks the refusal cases, then queries statuses, tokens and user info, and
 * disconnects. The second reads Facebook friends, makes one of them a player so the friend and
 * invite lists split, and runs the Facebook sharing, permission and event calls. Each test uses a
 * single Results listener, and next() reads results in arrival order, so each check reads the
 * result of the call just before it.
 */
package kr.co.callalin.npaccount;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyUserInfo;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.AccountPaths;
import com.callalin.stubs.server.SnsPaths;
import com.callalin.testing.Harness;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.npaccount.AccountTesting.Results;
import kr.co.callalin.npaccount.auth.result.NXAuthConnectionStatusListResult;
import kr.co.callalin.npaccount.auth.result.NXAuthResult;
import kr.co.callalin.npaccount.auth.result.NXAuthTokenResult;
import kr.co.callalin.npaccount.auth.result.NXToyAppLinkDataResult;
import kr.co.callalin.npaccount.auth.result.NXToyFriendsResult;
import kr.co.callalin.npaccount.auth.result.NXToyMapResult;
import kr.co.callalin.npaccount.auth.result.NXToyUserInfoResult;
import kr.co.callalin.npaccount.auth.result.model.NXAuthConnectionStatus;
import kr.co.callalin.npaccount.sns.NXPSNSManager;

import static kr.co.callalin.npaccount.AccountTesting.login;
import static kr.co.callalin.npaccount.AccountTesting.logout;
import static kr.co.callalin.npaccount.AccountTesting.npsn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class SNSManagerTest
{
	/**
	 * Short names for the two login types used most often below.
	 */
	private static final int FACEBOOK = NPAccount.LoginTypeFaceBook;
	private static final int TWITTER = NPAccount.LoginTypeTwitter;

	@Test
	public void connectDisconnectAndAskTheConnectedSns()
	{
		MainActivity activity = Harness.start();
		NXPSNSManager sns = NXPSNSManager.getInstance();
		// One listener for the whole test; its read counter moves on once per next() or success().
		Results results = new Results();

		// A guest may not connect; nor may the SNS the user logged in with.
		login( activity, NPAccount.LoginTypeGuest );
		sns.connectToNpsn( activity, FACEBOOK, results );
		// A guest npsn cannot have an SNS connected.
		assertEquals( NXToyErrorCode.SNS_DONT_CONNECT_WITH_GUEST.getCode(), results.next().errorCode );
		logout( activity );
		login( activity, TWITTER );
		sns.connectToNpsn( activity, TWITTER, results );
		// Connecting the provider that is already the login type is refused.
		assertEquals( NXToyErrorCode.SNS_ALREADY_LOGIN.getCode(), results.next().errorCode );

		// Logged in with Google, Facebook and Twitter connect to the npsn.
		logout( activity );
		login( activity, NPAccount.LoginTypeGoogle );
		for ( int type : new int[] { FACEBOOK, TWITTER } )
		{
			sns.connectToNpsn( activity, type, results );
			NXAuthResult connected = results.success();
			assertEquals( type, connected.result.type );
			// The request tag is derived from the SNS type, so each connect reports a tag of its
			// own.
			assertEquals( NXToyRequestTag.getSnsConnectCodeFromSnsType( type ), connected.requestTag );
			assertTrue( NXToySessionManager.getInstance().getSnsEnable( type ) );
		}
		// Both connects are recorded on the server as links of the Google npsn.
		assertEquals( 2, AccountPaths.linksOf( npsn() ).size() );

		sns.queryAllConnectionStatus( activity, results );
		List< NXAuthConnectionStatus > statuses = results.<NXAuthConnectionStatusListResult> success().result.list;
		// Facebook is expected first in the status list, and both entries read 1 for connected.
		assertEquals( "facebook", statuses.get( 0 ).name );
		assertEquals( 1, statuses.get( 0 ).isConnect );
		assertEquals( 1, statuses.get( 1 ).isConnect );

		sns.getTokenList( activity, results );
		// One token for each of the two connected providers.
		assertEquals( 2, results.<NXAuthTokenResult> success().result.list.size() );

		sns.getUserInfo( FACEBOOK, activity, results );
		NXToyUserInfo facebookUser = results.<NXToyUserInfoResult> success().result.npsnUserInfo;
		assertEquals( npsn(), facebookUser.npsn );
		assertEquals( FACEBOOK, facebookUser.memType );
		// A connected provider's user info carries the npsn, the provider type and a sub id.
		assertNotNull( facebookUser.subID );

		// Disconnect one from the npsn, then log out of the rest.
		sns.disconnectFromNpsn( activity, FACEBOOK, results );
		assertEquals( FACEBOOK, results.<NXAuthResult> success().result.type );
		// The session flag and the server link both drop Facebook, while Twitter stays.
		assertFalse( NXToySessionManager.getInstance().getSnsEnable( FACEBOOK ) );
		assertFalse( AccountPaths.linksOf( npsn() ).containsKey( FACEBOOK ) );
		// disconnectAll takes no listener, so its effect is checked through the status query that
		// follows.
		sns.disconnectAll( activity );
		sns.queryAllConnectionStatus( activity, results );
		for ( NXAuthConnectionStatus status : results.<NXAuthConnectionStatusListResult> success().result.list )
		{
			assertEquals( 0, status.isConnect );
		}
	}

	@Test
	public void friendsAndFacebookExtras() throws Exception
	{
		MainActivity activity = Harness.start();
		NXPSNSManager sns = NXPSNSManager.getInstance();
		Results results = new Results();
		login( activity, FACEBOOK );

		// One of the three Facebook friends plays (has an npsn); the others are to invite.
		sns.fbGetFriends( activity, 0, results );
		NXToyMapResult page = results.success();
		List< ? > facebookFriends = (List< ? >) page.result.get( "friends" );
		assertEquals( 3, facebookFriends.size() );
		// hasNext 0 means the three friends are the only page.
		assertEquals( 0, page.result.get( "hasNext" ) );
		String friendId = ( (kr.co.callalin.android.sns.NPAuthUser) facebookFriends.get( 0 ) ).memID;
		// Registering the first friend's Facebook id gives that friend an npsn, which makes them a
		// player.
		long friendNpsn = SnsPaths.putAccount( FACEBOOK, friendId, "", SnsPaths.ACTIVE );

		// A null filter returns both lists: one playing friend and two to invite.
		sns.getFriends( activity, null, results );
		NXToyFriendsResult all = results.success();
		assertEquals( 1, all.result.friends.size() );
		assertEquals( friendNpsn, all.result.friends.get( 0 ).npsn );
		assertEquals( 2, all.result.invites.size() );
		sns.getFriends( activity, NXPSNSManager.FRIEND_FILTER_TYPE_INVITES, results );
		// The invites filter leaves the friends list empty.
		assertTrue( results.<NXToyFriendsResult> success().result.friends.isEmpty() );

		sns.getFriends( activity, FACEBOOK, 0, NXPSNSManager.FRIEND_FILTER_TYPE_FRIENDS, results );
		NXToyFriendsResult onePage = results.success();
		assertEquals( friendId, onePage.result.friends.get( 0 ).memID );
		assertEquals( 0, onePage.result.hasNext );
		sns.getFriends( activity, FACEBOOK, 0, NXPSNSManager.FRIEND_FILTER_TYPE_INVITES, results );
		// Paging by provider supports only the friends filter for Facebook; invites are refused.
		assertEquals( NXToyErrorCode.FACEBOOK_NOT_SUPPORT.getCode(), results.next().errorCode );

		// The Facebook extras go through the provider.
		sns.invite( activity, FACEBOOK, Arrays.asList( friendId ), "Join", "data", results );
		results.success();
		sns.fbAddPermission( activity, Arrays.asList( "user_birthday" ), 2, results );
		assertEquals( NXToyRequestTag.RequestPermissions.getValue(), results.success().requestTag );
		sns.fbFetchDeferredAppLink( activity, results );
		// No deferred app link exists, so the result's url is null.
		assertNull( results.<NXToyAppLinkDataResult> success().result.url );
		sns.fbShare( activity, "Title", "Message", "https://game.example", null, results );
		assertEquals( NXToyRequestTag.ShareFacebook.getValue(), results.success().requestTag );
		// A 2x2 bitmap is enough to go through the image share.
		sns.fbShareImage( activity, Bitmap.createBitmap( 2, 2, Bitmap.Config.ARGB_8888 ), results );
		assertEquals( NXToyRequestTag.ShareImageFacebook.getValue(), results.success().requestTag );

		// Counts the events already logged so that only the four calls below are read.
		int events = FacebookSdk.getLoggedEvents().size();
		sns.fbLogPurchase( 1.5, "USD", "{\"item\":\"gem\"}" );
		sns.fbLogEvent( "level" );
		sns.fbLogEvent( "score", 10 );
		sns.fbActivateApp( activity.getApplication() );
		// The four calls each log one event, in order; index 2 is the score event, whose value 10
		// becomes 10.0.
		List< Bundle > logged = FacebookSdk.getLoggedEvents().subList( events, events + 4 );
		assertEquals( "fb_mobile_purchase", logged.get( 0 ).getString( "_eventName" ) );
		assertEquals( 10.0, logged.get( 2 ).getDouble( "_valueToSum" ), 0 );
		sns.fbSetIsDebugEnabled( true );
		assertTrue( FacebookSdk.isDebugEnabled() );
		// Debug logging is turned off again so that the flag does not leak into later tests.
		sns.fbSetIsDebugEnabled( false );

		// Disconnect only logs the provider out; with no such provider it says so.
		List< Integer > codes = new ArrayList<>();
		NPAuthListener disconnected = ( code, detail, bundle ) -> codes.add( code );
		sns.disconnect( activity, FACEBOOK, disconnected );
		sns.disconnect( activity, NPAccount.LoginTypeGuest, disconnected );
		// Facebook disconnects with code 0; guest has no provider to disconnect and gets an error
		// code.
		assertEquals( Arrays.asList( 0, NXToyErrorCode.SNS_DONT_DISCONNECT_LOGINED_SNS.getCode() ), codes );
		assertNull( FacebookSdk.getCurrentAccessToken( activity ) );
		sns.fbShare( activity, "Title", "Message", "https://game.example", null, results );
		NXToyResult notConnected = results.next();
		// Once Facebook is disconnected, sharing fails for lack of an access token.
		assertEquals( NXToyErrorCode.FACEBOOK_GET_ACCESSTOKEN_FAILED.getCode(), notConnected.errorCode );
	}
}
