/*
 * Exercises the login providers through their plugin interface: connection checks, login, user
 * info, access token, logout, cancelled logins, paged friend lists, and the id and password dialog
 * of the email and NX net types. Every answer arrives through an Answer listener, which keeps only
 * the latest callback. Static userCancels flags on the SDK classes make those SDKs cancel a login.
 * Because the flags are static, tearDown resets them after each test.
 */
package kr.co.callalin.android.sns;

import android.os.Bundle;
import android.view.View;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.android.sns.nxcom.ui.NPNXComLoginDialog;
import kr.co.callalin.npaccount.auth.NXPProviderManager;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class ProvidersTest
{
	/** What a provider answered: code, message and data. */
	private static final class Answer implements NPAuthListener
	{
		/**
		 * A value of -1 means no answer has come yet; the dialog test waits for it to change, and
		 * it asserts that a refused retry leaves it at -1.
		 */
		int code = -1;
		String message;
		Bundle bundle;

		/**
		 * Each callback overwrites all three fields, so an Answer reused across calls reflects
		 * only the last call.
		 */
		@Override
		public void onResult( int errorCode, String errorDetail, Bundle data )
		{
			code = errorCode;
			message = errorDetail;
			bundle = data;
		}
	}

	@After
	public void tearDown()
	{
		// Without this reset, a test that sets the flags would make later tests' logins cancel
		// too.
		FacebookSdk.userCancels = false;
		twitter4j.Twitter.userCancels = false;
		GoogleApiClient.userCancels = false;
		OAuthLogin.userCancels = false;
	}

	@Test
	public void eachSdkProviderLogsInAndOutAndGivesItsConnectionUserInfoAndToken()
	{
		MainActivity activity = Harness.start();
		int[] types = { NXToyLoginType.LoginTypeGoogle.getValue(), NXToyLoginType.LoginTypeGameCenter.getValue(),
				NXToyLoginType.LoginTypeFaceBook.getValue(), NXToyLoginType.LoginTypeTwitter.getValue(), NXToyLoginType.LoginTypeNaver.getValue() };
		for ( int type : types )
		{
			NPAuthPlugin provider = NXPProviderManager.getInstance().getProvider( type );
			String name = provider.getServiceName();
			Answer answer = new Answer();
			// Before login, isConnect must answer with a non-zero code, and isConnected must be
			// false.
			provider.isConnect( activity, answer );
			assertNotEquals( name, 0, answer.code );
			assertFalse( name, provider.isConnected() );

			Answer login = new Answer();
			provider.login( activity, login );
			assertEquals( name, 0, login.code );
			// The id and token from login must be non-empty, and getUserInfo and getAccessToken
			// must later return these same values.
			String id = login.bundle.getString( NPAuthPlugin.KEY_ID );
			String token = login.bundle.getString( NPAuthPlugin.KEY_ACCESSTOKEN );
			assertFalse( name, id.isEmpty() || token.isEmpty() );
			assertTrue( name, provider.isConnected() );
			provider.isConnect( activity, answer );
			assertEquals( name, 0, answer.code );

			provider.getUserInfo( activity, answer );
			assertEquals( name, 0, answer.code );
			assertEquals( name, id, answer.bundle.getString( NPAuthPlugin.KEY_ID ) );
			assertNotNull( name, answer.bundle.getString( NPAuthPlugin.KEY_NAME ) );
			provider.getAccessToken( activity, answer );
			assertEquals( name, token, answer.bundle.getString( NPAuthPlugin.KEY_ACCESSTOKEN ) );

			provider.logout( activity, answer );
			assertEquals( name, 0, answer.code );
			assertFalse( name, provider.isConnected() );
			// Once logged out, user info is refused with a non-zero code.
			provider.getUserInfo( activity, answer );
			assertNotEquals( name, 0, answer.code );
		}
	}

	@Test
	public void aCancelledSdkLoginGivesTheProvidersCancelCodeAndFriendsComeInPages()
	{
		MainActivity activity = Harness.start();
		NXPProviderManager manager = NXPProviderManager.getInstance();
		// The chained assignment sets all four flags to true at once.
		FacebookSdk.userCancels = twitter4j.Twitter.userCancels = GoogleApiClient.userCancels = OAuthLogin.userCancels = true;
		// Each row pairs a login type with its expected cancel code: three providers have their
		// own codes, and Twitter uses the plugin's generic one. Naver is reached here through its
		// channel type.
		int[][] cancels = { { NXToyLoginType.LoginTypeFaceBook.getValue(), NXToyErrorCode.FACEBOOK_USER_CANCEL.getCode() },
				{ NXToyLoginType.LoginTypeGoogle.getValue(), NXToyErrorCode.GOOGLE_LOGIN_USER_CANCEL.getCode() },
				{ NXToyLoginType.LoginTypeNaverChannel.getValue(), NXToyErrorCode.NAVERCHN_LOGIN_USER_CANCELED.getCode() },
				{ NXToyLoginType.LoginTypeTwitter.getValue(), NPAuthPlugin.CODE_USER_CANCEL } };
		for ( int[] cancel : cancels )
		{
			Answer answer = new Answer();
			manager.getProvider( cancel[0] ).login( activity, answer );
			assertEquals( cancel[1], answer.code );
			assertFalse( manager.getProvider( cancel[0] ).isConnected() );
		}
		// Called directly to clear the flags so the friend-list logins below succeed; @After runs
		// it again when the test ends.
		tearDown();

		// Friends need a login; then every page is fetched and joined.
		for ( NPAuthPlugin provider : manager.getAllSNSList() )
		{
			List<Object> friends = new ArrayList<>();
			// Each callback adds one entry, the list size on success and the error code otherwise;
			// for example, a refusal before login followed by a successful fetch gives [code, 3].
			NPAuthFriendsListener collect = ( code, message, hasNext, list ) -> friends.add( code == 0 ? list.size() : code );
			provider.getFriendsAll( activity, collect );
			provider.login( activity, new Answer() );
			provider.getFriendsAll( activity, collect );
			// Exactly two entries means each getFriendsAll called back once, with all pages joined
			// into a single list rather than reported page by page.
			assertEquals( provider.getServiceName(), 2, friends.size() );
			assertNotEquals( 0, friends.get( 0 ) );
			assertEquals( 3, friends.get( 1 ) );
		}
	}

	@Test
	public void emailAndNxNetLogInWithTheirIdAndPasswordDialogAndKeepTheirSession() throws Exception
	{
		MainActivity activity = Harness.start();
		// Holds the npsn signed in for each type, so the two accounts can be compared at the end.
		long[] npsns = new long[2];
		int i = 0;
		for ( int type : new int[] { NXToyLoginType.LoginTypeEmail.getValue(), NXToyLoginType.LoginTypeNXNet.getValue() } )
		{
			NPAuthPlugin provider = NXPProviderManager.getInstance().getProvider( type );
			Answer login = new Answer();
			provider.login( activity, login );
			// Ui.shown idles the main looper first, so the dialog fragment opened by login exists
			// before it is looked up by tag.
			View form = Ui.<NPNXComLoginDialog> shown( activity, NPNXComLoginDialog.TAG ).getView();
			// These types have no sign-up or account search pages: their links are not shown.
			for ( int link : new int[] { R.id.nexon_login_sign_up_button, R.id.nexon_login_search_id_button, R.id.nexon_login_search_pw_button } )
				assertEquals( View.GONE, form.findViewById( link ).getVisibility() );
			Ui.type( form, R.id.nexon_login_id_input_edit_view, "player@mail.example" );
			Ui.type( form, R.id.nexon_login_password_input_edit_view, "secret-1" );
			Ui.click( form, R.id.nexon_login_button );
			// The sign-in answer comes back asynchronously; await idles the main looper for up to
			// 5 s until the listener has been called.
			Ui.await( () -> login.code != -1 );
			assertEquals( 0, login.code );
			// The login bundle carries the sign-in result and the session as JSON strings, which
			// are parsed back to compare their npsn.
			NXToyLoginResult result = NXJsonUtil.fromObject( login.bundle.getString( NPAuthPlugin.KEY_TOY_RESULT ), NXToyLoginResult.class );
			NXToySession session = NXJsonUtil.fromObject( login.bundle.getString( NPAuthPlugin.KEY_TOY_SESSION ), NXToySession.class );
			assertEquals( result.result.npSN, session.getNpsn() );
			// The session records the login type it was created for.
			assertEquals( type, session.getType() );
			npsns[i++] = session.getNpsn();

			assertTrue( provider.isConnected() );
			Answer info = new Answer();
			provider.getUserInfo( activity, info );
			assertEquals( "player@mail.example", info.bundle.getString( NPAuthPlugin.KEY_ID ) );
			provider.getAccessToken( activity, info );
			assertEquals( result.result.npToken, info.bundle.getString( NPAuthPlugin.KEY_ACCESSTOKEN ) );

			// The same account again with a wrong password: refused, shown under the form.
			Answer again = new Answer();
			provider.login( activity, again );
			View retry = Ui.<NPNXComLoginDialog> shown( activity, NPNXComLoginDialog.TAG ).getView();
			// The second dialog is pre-filled with the id of the account already signed in.
			assertEquals( "player@mail.example", ( (kr.co.callalin.mdev.android.view.NXInputEditView) retry.findViewById( R.id.nexon_login_id_input_edit_view ) ).getText() );
			Ui.type( retry, R.id.nexon_login_password_input_edit_view, "wrong" );
			Ui.click( retry, R.id.nexon_login_button );
			// A wrong password is shown in the form's error line and produces no callback, so the
			// wait is on that text and the code stays at -1.
			Ui.await( () -> !Ui.text( retry, R.id.nexon_login_error_message ).isEmpty() );
			assertEquals( -1, again.code );

			provider.logout( activity, info );
			assertFalse( provider.isConnected() );
		}
		// Each type has its own account under the same id.
		assertNotEquals( npsns[0], npsns[1] );
	}
}
