/*
 * Drives the Apple provider's sign-in through its web dialog against the stub server that Harness
 * starts. It checks the URL the dialog loads, that a second sign-in is refused while one runs, the
 * success bundle built from the id token's claims, the codes for the fail scheme and for closing
 * the dialog, and logout. Answers from every login callback land in one shared list, so each step
 * clears it or removes from it before it reads the next code.
 */
package kr.co.callalin.android.sns;

import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.NXPProviderManager;
import kr.co.callalin.toy.android.ui.board.NXPWebDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class AppleSignInTest
{
	/**
	 * Each entry holds the code, message and bundle in that order, except the refused second
	 * login, whose callback stores only the code.
	 */
	private final List<Object[]> answers = new ArrayList<>();

	/**
	 * Starts a login whose answers go to the shared list and returns the dialog's web view, so a
	 * test can feed it scheme URLs and read what it loaded.
	 */
	private WebView signIn( NPAuthPlugin apple, MainActivity activity )
	{
		apple.login( activity, ( code, message, bundle ) -> answers.add( new Object[] { code, message, bundle } ) );
		return Ui.webView( Ui.<NXPWebDialog> shown( activity, "NXPWebDialog" ) );
	}

	@Test
	public void theWebDialogsCompleteSchemeSignsInTheFailAndCloseGiveTheirCodesOneAtATime() throws Exception
	{
		MainActivity activity = Harness.start();
		NPAuthPlugin apple = NXPProviderManager.getInstance().getProvider( NXToyLoginType.LoginTypeApple.getValue() );
		WebView page = signIn( apple, activity );
		String appId = activity.getPackageName();
		assertEquals( System.getProperty( "callalin.server" ) + "/page/appleid/login/" + NXPApplicationConfigManager.getInstance().getClientId()
				+ ".nx?bundleid=" + appId, shadowOf( page ).getLastLoadedUrl() );

		// A second sign-in while one runs is refused.
		apple.login( activity, ( code, message, bundle ) -> answers.add( new Object[] { code } ) );
		// The refusal is checked right after the call, with no waiting, and removed so that index
		// 0 is free for the running sign-in's own answer.
		assertEquals( NXToyErrorCode.APPLE_AUTH_ALREADY_IN_PROGRESS.getCode(), answers.remove( 0 )[0] );

		// The claims part is URL-safe Base64 with no padding or wrapping, as in a JWT; the checks
		// below expect sub as the id, email as the email, and the whole token back as the access
		// token.
		String claims = Base64.encodeToString( "{\"sub\":\"apple.001\",\"email\":\"me@privaterelay.example\"}".getBytes( StandardCharsets.UTF_8 ),
				Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP );
		String idToken = "eyJhbGciOiJSUzI1NiJ9." + claims + ".c2ln";
		Ui.load( page, "nexon://apple-sign-in/complete?token=" + URLEncoder.encode( "{\"id_token\":\"" + idToken + "\"}", "UTF-8" ) );
		assertEquals( 0, answers.get( 0 )[0] );
		Bundle user = (Bundle) answers.get( 0 )[2];
		assertEquals( "apple.001", user.getString( NPAuthPlugin.KEY_ID ) );
		assertEquals( idToken, user.getString( NPAuthPlugin.KEY_ACCESSTOKEN ) );
		assertEquals( "me@privaterelay.example", user.getString( NPAuthPlugin.KEY_EMAIL ) );
		// Success both closes the dialog and leaves the provider connected.
		assertNull( Ui.shown( activity, "NXPWebDialog" ) );
		assertTrue( apple.isConnected() );

		// The fail scheme: the user's cancel, or any other reason as a server error; closing the page is a cancel.
		String[][] fails = { { "user_cancelled_authorize", "" + NXToyErrorCode.APPLE_AUTH_USER_CANCELED.getCode() },
				{ "invalid_request", "" + NXToyErrorCode.APPLE_AUTH_SERVER_ERROR.getCode() } };
		// Each pair is the error value put in the fail URL and the code expected for it; the raw
		// error value must come back as the message.
		for ( String[] fail : fails )
		{
			answers.clear();
			Ui.load( signIn( apple, activity ), "nexon://apple-sign-in/fail?error=" + fail[0] );
			assertEquals( Integer.valueOf( fail[1] ), answers.get( 0 )[0] );
			assertEquals( fail[0], answers.get( 0 )[1] );
		}
		answers.clear();
		signIn( apple, activity );
		// Back on the dialog must give exactly one answer, the user-cancel code; the size check
		// catches a duplicate answer.
		Ui.<NXPWebDialog> shown( activity, "NXPWebDialog" ).onBackPressed();
		Ui.idle();
		assertEquals( NXToyErrorCode.APPLE_AUTH_USER_CANCELED.getCode(), answers.get( 0 )[0] );
		assertEquals( 1, answers.size() );

		// Logout is called with a null listener and must still clear the connection.
		apple.logout( activity, null );
		assertFalse( apple.isConnected() );
	}
}
