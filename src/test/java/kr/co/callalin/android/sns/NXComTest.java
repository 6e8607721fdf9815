/*
 * Runs the NXCom provider's login, provider sign-in and member-site pages against the stub server.
 * login opens the provider's login dialog, fills in the form and presses login; each callback
 * bundle is stored with its code put into it under "code". The tests check the session, npsn
 * reuse, form errors, a ban alert, identity verification, and the scheme URLs the member pages
 * send back to close dialogs or pass data. Each test starts its own activity before it calls
 * login.
 */
package kr.co.callalin.android.sns;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.SnsPaths;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.android.sns.nxcom.NPNexonCom;
import kr.co.callalin.android.sns.nxcom.ui.NPNXComLoginDialog;
import kr.co.callalin.android.sns.nxcom.ui.NPNXComSearchIDPWDialog;
import kr.co.callalin.android.sns.nxcom.ui.NPNXComUserAuthWebDialog;
import kr.co.callalin.android.sns.nxcom.ui.NXPNXComSignInDialog;
import kr.co.callalin.mdev.android.view.NXInputEditView;
import kr.co.callalin.npaccount.auth.NXPProviderManager;
import kr.co.callalin.toy.android.ui.board.NXPWebDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class NXComTest
{
	private static final int NXCOM = NXToyLoginType.LoginTypeNXCom.getValue();

	private MainActivity activity;
	/**
	 * Each entry is the callback's bundle with the result code added under "code"; a step that
	 * expects no answer asserts that the list stays empty.
	 */
	private final List<Bundle> results = new ArrayList<>();

	private View login( String id, String password )
	{
		NXPProviderManager.getInstance().getProvider( NXCOM ).login( activity, ( code, message, bundle ) -> {
			bundle.putInt( "code", code );
			results.add( bundle );
		} );
		// Returns the form so a test can retry on the same dialog after an error.
		View form = Ui.<NPNXComLoginDialog> shown( activity, NPNXComLoginDialog.TAG ).getView();
		Ui.type( form, R.id.nexon_login_id_input_edit_view, id );
		Ui.type( form, R.id.nexon_login_password_input_edit_view, password );
		Ui.click( form, R.id.nexon_login_button );
		return form;
	}

	@Test
	public void loginDialogSignsInAndHandlesWrongPasswordBanAndIdentityVerification() throws Exception
	{
		activity = Harness.start();
		login( "nx-player", "pass-1" );
		Ui.await( () -> !results.isEmpty() );
		assertEquals( 0, results.get( 0 ).getInt( "code" ) );
		assertEquals( "nx-player", results.get( 0 ).getString( NPNexonCom.KEY_NEXON_ACCOUNT_ID ) );
		NXToySession session = NXJsonUtil.fromObject( results.get( 0 ).getString( NPNexonCom.KEY_TOY_SESSION ), NXToySession.class );
		assertEquals( NXCOM, session.getType() );
		assertEquals( "nx-player", session.getAccountId() );
		// An NXCom session carries the account id, while its e-mail id is empty.
		assertEquals( "", session.getEmailId() );
		assertTrue( NXPProviderManager.getInstance().getProvider( NXCOM ).isConnected() );

		// The same account signs in with the same npsn; a wrong password is refused on the form.
		results.clear();
		// A wrong password leaves an error message on the form and no result; retyping on the same
		// form then signs in with the npsn of the first login.
		View form = login( "nx-player", "pass-2" );
		Ui.await( () -> !Ui.text( form, R.id.nexon_login_error_message ).isEmpty() );
		Ui.type( form, R.id.nexon_login_password_input_edit_view, "pass-1" );
		Ui.click( form, R.id.nexon_login_button );
		Ui.await( () -> !results.isEmpty() );
		assertEquals( session.getNpsn(), NXJsonUtil.fromObject( results.get( 0 ).getString( NPNexonCom.KEY_TOY_SESSION ), NXToySession.class ).getNpsn() );

		// A banned account gets the ban dialog and no result.
		NXToyCommonPreferenceController.getInstance().setUseBanDialog( true );
		SnsPaths.putAccount( NXCOM, "banned@mail.example", "pass-3", SnsPaths.BANNED );
		results.clear();
		login( "banned@mail.example", "pass-3" );
		Ui.await( () -> "This account is banned.(2005)".equals( Ui.alert() ) );
		Ui.confirmAlert();
		assertTrue( results.isEmpty() );

		// An account needing identity verification: asked, then the encrypted session opens the verification page.
		SnsPaths.putAccount( NXCOM, "verify-me", "pass-4", SnsPaths.NEED_AUTH );
		// After the user agrees, appcrypt in the page URL must be 64 lowercase hex characters
		// followed by further parameters, and still no result is given.
		login( "verify-me", "pass-4" );
		Ui.await( () -> "This account needs identity verification. Verify now?".equals( Ui.alert() ) );
		Ui.confirmAlert();
		Ui.await( () -> Ui.shown( activity, NPNXComUserAuthWebDialog.TAG ) != null );
		String page = shadowOf( Ui.webView( Ui.<NPNXComUserAuthWebDialog> shown( activity, NPNXComUserAuthWebDialog.TAG ) ) ).getLastLoadedUrl();
		assertTrue( page, page.matches( "https://member.callalin.com/mobile/auth/mobileauth.aspx\\?appcrypt=[0-9a-f]{64}&.*" ) );
		assertTrue( results.isEmpty() );
	}

	@Test
	public void signInForAProviderCredentialChecksThePasswordAndKeepsTheId() throws Exception
	{
		activity = Harness.start();
		SnsPaths.putAccount( NXCOM, "kim@mail.example", "pass-9", SnsPaths.ACTIVE );
		NPNexonCom nexonCom = (NPNexonCom) NXPProviderManager.getInstance().getProvider( NXCOM );
		List<Object> outcome = new ArrayList<>();
		NXPProviderAuthenticationListener listener = new NXPProviderAuthenticationListener()
		{
			@Override
			public void onSuccess( NXPProviderAuthenticationInfo info )
			{
				outcome.add( info );
			}

			@Override
			public void onFailure( int code, String message )
			{
				outcome.add( code );
			}
		};
		// signIn only checks a credential for a provider link: the listener gets sign-in info, not
		// a session bundle, and a wrong password is shown on the form first.
		nexonCom.signIn( activity, listener );
		View form = Ui.<NXPNXComSignInDialog> shown( activity, NXPNXComSignInDialog.TAG ).getView();
		Ui.type( form, R.id.nexon_login_id_input_edit_view, "kim@mail.example" );
		Ui.type( form, R.id.nexon_login_password_input_edit_view, "wrong" );
		Ui.click( form, R.id.nexon_login_button );
		Ui.await( () -> !Ui.text( form, R.id.nexon_login_error_message ).isEmpty() );
		Ui.type( form, R.id.nexon_login_password_input_edit_view, "pass-9" );
		Ui.click( form, R.id.nexon_login_button );
		Ui.await( () -> !outcome.isEmpty() );
		// The info holds the login type, the typed id, and the password as a char array.
		NXPProviderAuthenticationInfo info = (NXPProviderAuthenticationInfo) outcome.get( 0 );
		assertEquals( NXCOM, info.getLoginType() );
		assertEquals( "kim@mail.example", info.getId() );
		assertNotNull( info.getPasswordChars() );

		// The next sign-in offers the id; Back gives up with a user cancel.
		nexonCom.signIn( activity, listener );
		NXPNXComSignInDialog again = Ui.shown( activity, NXPNXComSignInDialog.TAG );
		assertEquals( "kim@mail.example", ( (NXInputEditView) again.getView().findViewById( R.id.nexon_login_id_input_edit_view ) ).getText() );
		again.onBackPressed();
		// The listener saw exactly two answers: the info from the first sign-in, then 90201 from
		// Back.
		assertArrayEquals( new Object[] { info, 90201 }, outcome.toArray() );
	}

	@Test
	public void memberSitePagesSignUpFindAndWithdraw() throws Exception
	{
		activity = Harness.start();
		// This flag is set before the form opens; the join URL checked below is the one seen with
		// it set.
		NXToyCommonPreferenceController.getInstance().setUseGbKrpc( true );
		// Empty id and password: only the dialog's form is needed here, and nothing waits for this
		// login's answer.
		View form = login( "", "" );

		// The join page's success scheme carries the new id, encrypted with the sign-up key as the member site does.
		Ui.click( form, R.id.nexon_login_sign_up_button );
		WebView join = Ui.webView( Ui.<NXPWebDialog> shown( activity, NXPWebDialog.TAG ) );
		assertEquals( "https://member.callalin.com/mobile/join/mobilejoin.aspx?accesscode=218&pagetype=2", shadowOf( join ).getLastLoadedUrl() );
		// The private sign-up key is read by reflection so that the test can encrypt the id to hex
		// the way the join page's success scheme carries it.
		Field key = NXCrypto.class.getDeclaredField( "NXCOM_SIGNUP_AES_KEY" );
		key.setAccessible( true );
		String email = NXCrypto.encryptWithAES128ToHex( (String) key.get( null ), "new-member".getBytes( StandardCharsets.UTF_8 ) );
		// The join success scheme must close the dialog and put the decrypted id into the login
		// form.
		Ui.load( join, "nxp://NexonComJoinSuccess?email=" + email );
		assertNull( Ui.shown( activity, NXPWebDialog.TAG ) );
		assertEquals( "new-member", ( (NXInputEditView) form.findViewById( R.id.nexon_login_id_input_edit_view ) ).getText() );

		Ui.click( form, R.id.nexon_login_search_id_button );
		WebView find = Ui.webView( Ui.<NPNXComSearchIDPWDialog> shown( activity, NPNXComSearchIDPWDialog.TAG ) );
		assertTrue( shadowOf( find ).getLastLoadedUrl().contains( "/mobile/find/mobilefindid.aspx" ) );
		// The close scheme must shut each find page.
		Ui.load( find, "nxp://webviewclose" );
		assertNull( Ui.shown( activity, NPNXComSearchIDPWDialog.TAG ) );
		Ui.click( form, R.id.nexon_login_search_pw_button );
		find = Ui.webView( Ui.<NPNXComSearchIDPWDialog> shown( activity, NPNXComSearchIDPWDialog.TAG ) );
		assertTrue( shadowOf( find ).getLastLoadedUrl().contains( "/mobile/find/mobilefindpw.aspx" ) );
		Ui.load( find, "nxp://webviewclose" );
		assertNull( Ui.shown( activity, NPNXComSearchIDPWDialog.TAG ) );

		List<NXToyResult> closed = new ArrayList<>();
		( (NPNexonCom) NXPProviderManager.getInstance().getProvider( NXCOM ) ).unregisterNexonMembership( activity, "crypt-77", closed::add );
		WebView secede = Ui.webView( Ui.<NXPWebDialog> shown( activity, NXPWebDialog.TAG ) );
		assertTrue( shadowOf( secede ).getLastLoadedUrl().contains( "mobilesecede.aspx?appcrypt=crypt-77&" ) );
		Ui.load( secede, "nxp://NexonComSecedeSuccess" );
		assertEquals( 1, closed.size() );
		assertEquals( 0, closed.get( 0 ).errorCode );
	}
}
