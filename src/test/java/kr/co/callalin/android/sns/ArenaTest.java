/*
 * Exercises the Arena provider's login dialogs end to end against the stub server, whose accounts
 * are seeded by SnsPaths.putAccount in a given state and whose returned npsn is compared with the
 * session each login reports. The tests cover field errors on the login form, e-mail code
 * verification with resend, a forced password change, reactivation of a dormant account,
 * forgotten-password resets, the sign-up page, and legal URLs by country. The activity is started
 * by the first openLogin call in a test and then reused. Every login result, as code and bundle,
 * is appended to one list, which steps clear before they wait on it.
 */
package kr.co.callalin.android.sns;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.SnsPaths;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.android.sns.nxarena.ui.NXPArenaChangePasswordDialog;
import kr.co.callalin.android.sns.nxarena.ui.NXPArenaLoginDialog;
import kr.co.callalin.android.sns.nxarena.ui.NXPArenaResetPasswordDialog;
import kr.co.callalin.android.sns.nxarena.ui.NXPArenaSendCodeDialog;
import kr.co.callalin.android.sns.nxarena.ui.NXPArenaVerificationCodeDialog;
import kr.co.callalin.android.sns.nxarena.ui.NXPArenaWebDialog;
import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.npaccount.auth.NXPProviderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class ArenaTest
{
	/**
	 * Login type value used both to pick the provider and to seed stub accounts of that type.
	 */
	private static final int ARENA = NXToyLoginType.LoginTypeNXArena.getValue();

	private MainActivity activity;
	private final List<Object[]> results = new ArrayList<>();

	/** Opens the Arena login dialog through its provider; results go to the results list. */
	private View openLogin()
	{
		// Starts the app only on the first call, so one test can open the dialog several times on
		// one activity; JUnit makes a new instance for each test, so every test starts with a null
		// field.
		activity = activity == null ? Harness.start() : activity;
		// Returns the login dialog's view so callers can type into its fields and press its
		// buttons.
		NXPProviderManager.getInstance().getProvider( ARENA ).login( activity, ( code, message, bundle ) -> results.add( new Object[] { code, bundle } ) );
		return Ui.<NXPArenaLoginDialog> shown( activity, NXPArenaLoginDialog.TAG ).getView();
	}

	/**
	 * Fills both fields and presses login without waiting, since the answer comes back
	 * asynchronously; callers wait on whatever that case changes.
	 */
	private static void login( View form, String id, String password )
	{
		Ui.type( form, R.id.nexon_arena_login_id_input_edit_view, id );
		Ui.type( form, R.id.nexon_arena_login_password_input_edit_view, password );
		Ui.click( form, R.id.nexon_arena_login_button );
	}

	/** Signs in and checks the session the dialog reports. */
	private void loginSucceeds( String id, String password, long npsn ) throws InterruptedException
	{
		View form = openLogin();
		// Clears the list only after the dialog is open, so the check sees just this login's
		// answer.
		results.clear();
		login( form, id, password );
		Ui.await( () -> !results.isEmpty() );
		assertEquals( 0, results.get( 0 )[0] );
		// The bundle carries the session as JSON under "toysession"; its npsn must equal the one
		// putAccount returned, which ties the sign-in back to the seeded account.
		NXToySession session = NXJsonUtil.fromObject( ( (android.os.Bundle) results.get( 0 )[1] ).getString( "toysession" ), NXToySession.class );
		assertEquals( npsn, session.getNpsn() );
		assertEquals( ARENA, session.getType() );
		assertEquals( id, session.getEmailId() );
	}

	@Test
	public void loginFillsTheSessionAndShowsWrongPasswordAndUnknownIdOnTheFields() throws Exception
	{
		// An unknown id and a wrong password put errors on the id and password fields
		// respectively, and neither gives the callback a result.
		long npsn = SnsPaths.putAccount( ARENA, "ann@arena.example", "password1", SnsPaths.ACTIVE );
		View form = openLogin();
		login( form, "nobody@arena.example", "password1" );
		// Waits on the field error rather than on results, because a failed login adds nothing to
		// the list, as the check after both attempts confirms.
		Ui.await( () -> !Ui.error( form, R.id.nexon_arena_login_id_input_edit_view ).isEmpty() );
		login( form, "ann@arena.example", "wrong-password" );
		Ui.await( () -> !Ui.error( form, R.id.nexon_arena_login_password_input_edit_view ).isEmpty() );
		assertTrue( results.isEmpty() );

		loginSucceeds( "ann@arena.example", "password1", npsn );
		assertTrue( NXPProviderManager.getInstance().getProvider( ARENA ).isConnected() );
		// The next login dialog offers the id that signed in.
		assertEquals( "ann@arena.example", ( (kr.co.callalin.mdev.android.view.NXInputEditView) openLogin().findViewById( R.id.nexon_arena_login_id_input_edit_view ) ).getText() );
	}

	@Test
	public void signUpVerificationResendsAndChecksTheCodeThenLogsIn() throws Exception
	{
		// An unverified account opens the verification dialog instead of giving a result.
		long npsn = SnsPaths.putAccount( ARENA, "bo@arena.example", "password2", SnsPaths.UNVERIFIED );
		login( openLogin(), "bo@arena.example", "password2" );
		Ui.await( () -> Ui.shown( activity, "NXPArenaVerificationCodeDialog" ) != null );
		View verify = Ui.<NXPArenaVerificationCodeDialog> shown( activity, "NXPArenaVerificationCodeDialog" ).getView();
		// A made-up code typed before any code was mailed is refused with a message on the dialog.
		Ui.code( verify, R.id.nexon_arena_verify_code_code_edit_text, "000000" );
		Ui.click( verify, R.id.nexon_arena_verify_code_verify );
		// No code was mailed yet: the code is not valid.
		Ui.await( () -> !Ui.text( verify, R.id.tvMessageArea ).isEmpty() );

		// The right button of the code field is the resend; an alert confirms it, and the code
		// then typed is the one SnsPaths.mailedCode gives for this address.
		Ui.click( verify.findViewById( R.id.nexon_arena_verify_code_code_edit_text ), R.id.nxp_common_edit_text_right_btn );
		Ui.await( () -> "A new code has been sent.".equals( Ui.alert() ) );
		Ui.confirmAlert();
		Ui.code( verify, R.id.nexon_arena_verify_code_code_edit_text, SnsPaths.mailedCode( "bo@arena.example" ) );
		results.clear();
		Ui.click( verify, R.id.nexon_arena_verify_code_verify );
		// Verified, the login dialog signs in again with the same password.
		Ui.await( () -> !results.isEmpty() );
		// After verification the callback reports code 0; loginSucceeds then repeats the full
		// login to check the session and npsn.
		assertEquals( 0, results.get( 0 )[0] );
		loginSucceeds( "bo@arena.example", "password2", npsn );
	}

	@Test
	public void resetRequiredChangesThePasswordAndReactivationResetsItWithACode() throws Exception
	{
		// A reset-required account is told by an alert to change its password first, and the
		// change dialog is shown after the alert is confirmed.
		long npsn = SnsPaths.putAccount( ARENA, "cy@arena.example", "password3", SnsPaths.RESET_REQUIRED );
		login( openLogin(), "cy@arena.example", "password3" );
		Ui.await( () -> "Your password must be changed before you log in.".equals( Ui.alert() ) );
		Ui.confirmAlert();
		View change = Ui.<NXPArenaChangePasswordDialog> shown( activity, "NXPArenaChangePasswordDialog" ).getView();
		Ui.type( change, R.id.nexon_arena_change_password_current_password_edit_text, "password3" );
		// Giving the current password as the new one is rejected with an error on the confirm
		// field, and the dialog stays open for the second try.
		Ui.type( change, R.id.nexon_arena_change_password_password_edit_text, "password3" );
		Ui.type( change, R.id.nexon_arena_change_password_confirm_password_edit_text, "password3" );
		Ui.click( change, R.id.nexon_arena_change_password_reset );
		Ui.await( () -> !Ui.error( change, R.id.nexon_arena_change_password_confirm_password_edit_text ).isEmpty() );
		Ui.type( change, R.id.nexon_arena_change_password_current_password_edit_text, "password3" );
		Ui.type( change, R.id.nexon_arena_change_password_password_edit_text, "password4" );
		Ui.type( change, R.id.nexon_arena_change_password_confirm_password_edit_text, "password4" );
		Ui.click( change, R.id.nexon_arena_change_password_reset );
		// The change dialog closing is the sign that the change went through; the new password
		// then logs in to the same npsn.
		Ui.await( () -> Ui.shown( activity, "NXPArenaChangePasswordDialog" ) == null );
		loginSucceeds( "cy@arena.example", "password4", npsn );

		// A dormant account is sent by an alert to the reset dialog; its resend mails a new code,
		// and that code resets the password and makes the account usable again under its first
		// npsn.
		long dormant = SnsPaths.putAccount( ARENA, "di@arena.example", "password5", SnsPaths.DORMANT );
		login( openLogin(), "di@arena.example", "password5" );
		Ui.await( () -> "This account is inactive. We will send a code to reactivate it.".equals( Ui.alert() ) );
		Ui.confirmAlert();
		Ui.await( () -> Ui.shown( activity, NXPArenaResetPasswordDialog.TAG ) != null );
		// Resend mails a new code (through the reset path); the reactivation takes it.
		Ui.click( Ui.<NXPArenaResetPasswordDialog> shown( activity, NXPArenaResetPasswordDialog.TAG ).getView().findViewById( R.id.nexon_arena_reset_password_code_edit_text ),
				R.id.nxp_common_edit_text_right_btn );
		Ui.await( () -> "A new code has been sent.".equals( Ui.alert() ) );
		Ui.confirmAlert();
		resetWithMailedCode( "di@arena.example", "password6" );
		loginSucceeds( "di@arena.example", "password6", dormant );
	}

	@Test
	public void forgottenPasswordSendsACodeAndTheResetFillsTheLoginId() throws Exception
	{
		long npsn = SnsPaths.putAccount( ARENA, "ed@arena.example", "password7", SnsPaths.ACTIVE );
		View form = openLogin();
		// Forgotten password: the send-code dialog refuses an unknown id on its field before any
		// code is sent.
		Ui.click( form, R.id.nexon_arena_login_reset_password_button );
		View send = Ui.<NXPArenaSendCodeDialog> shown( activity, NXPArenaSendCodeDialog.TAG ).getView();
		Ui.type( send, R.id.nexon_arena_send_code_id_edit_text, "nobody@arena.example" );
		Ui.click( send, R.id.nexon_arena_send_code_send_code );
		Ui.await( () -> !Ui.error( send, R.id.nexon_arena_send_code_id_edit_text ).isEmpty() );
		Ui.type( send, R.id.nexon_arena_send_code_id_edit_text, "ed@arena.example" );
		Ui.click( send, R.id.nexon_arena_send_code_send_code );
		Ui.await( () -> Ui.shown( activity, NXPArenaResetPasswordDialog.TAG ) != null );

		View reset = Ui.<NXPArenaResetPasswordDialog> shown( activity, NXPArenaResetPasswordDialog.TAG ).getView();
		// A wrong code leaves a message and keeps the reset dialog open; the mailed code is used
		// afterwards.
		Ui.code( reset, R.id.nexon_arena_reset_password_code_edit_text, "000000" );
		Ui.type( reset, R.id.nexon_arena_reset_password_password_edit_text, "password8" );
		Ui.type( reset, R.id.nexon_arena_reset_password_confirm_edit_text, "password8" );
		Ui.click( reset, R.id.nexon_arena_reset_password_reset );
		Ui.await( () -> !Ui.text( reset, R.id.nxp_common_edit_text_tvMessageArea ).isEmpty() );
		resetWithMailedCode( "ed@arena.example", "password8" );
		// A finished reset also closes the send-code dialog and puts the e-mail into the login
		// form that is still open.
		Ui.await( () -> Ui.shown( activity, NXPArenaSendCodeDialog.TAG ) == null );
		assertEquals( "ed@arena.example", ( (kr.co.callalin.mdev.android.view.NXInputEditView) form.findViewById( R.id.nexon_arena_login_id_input_edit_view ) ).getText() );
		loginSucceeds( "ed@arena.example", "password8", npsn );
	}

	/**
	 * Types the code mailed to the address and the new password twice, then waits for the reset
	 * dialog to close as the sign of success; the reset dialog must already be shown when this is
	 * called.
	 */
	private void resetWithMailedCode( String email, String password ) throws InterruptedException
	{
		View reset = Ui.<NXPArenaResetPasswordDialog> shown( activity, NXPArenaResetPasswordDialog.TAG ).getView();
		Ui.code( reset, R.id.nexon_arena_reset_password_code_edit_text, SnsPaths.mailedCode( email ) );
		Ui.type( reset, R.id.nexon_arena_reset_password_password_edit_text, password );
		Ui.type( reset, R.id.nexon_arena_reset_password_confirm_edit_text, password );
		Ui.click( reset, R.id.nexon_arena_reset_password_reset );
		Ui.await( () -> Ui.shown( activity, NXPArenaResetPasswordDialog.TAG ) == null );
	}

	@Test
	public void signUpOpensTheArenaPageAndLegalUrlsFollowTheCountry() throws Exception
	{
		View form = openLogin();
		Ui.click( form, R.id.nexon_arena_login_create_account_button );
		NXPArenaWebDialog web = Ui.shown( activity, "NXPArenaWebDialog" );
		// The page is the first child of the dialog's web view container.
		WebView page = (WebView) ( (FrameLayout) web.getDialog().findViewById( R.id.webViewContainer ) ).getChildAt( 0 );
		// The system property callalin.server gives the base URL the test expects; the sign-up
		// page is loaded with app_type=toy and a locale header in hyphen form, so en_US becomes
		// en-US.
		assertEquals( System.getProperty( "callalin.server" ) + "/account/global/signup?app_type=toy", shadowOf( page ).getLastLoadedUrl() );
		String locale = NXToyCommonPreferenceController.getInstance().getLocale().replace( "_", "-" );
		assertEquals( locale, shadowOf( page ).getLastAdditionalHttpHeaders().get( "x-toy-locale" ) );

		NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();
		// Each row is a country and its terms URL, and the privacy URL is the same with /tou
		// replaced by /privacy: TW gets its own host and zh, DE gets de, and KR gets en on the
		// main host.
		String[][] legal = { { "TW", "https://tw.callalin.com/main/zh/legal/tou" }, { "DE", "https://www.callalin.com/main/de/legal/tou" },
				{ "KR", "https://www.callalin.com/main/en/legal/tou" } };
		for ( String[] country : legal )
		{
			preferences.setCountry( country[0] );
			assertEquals( country[1], NXPArenaUtil.getTermURL() );
			assertEquals( country[1].replace( "/tou", "/privacy" ), NXPArenaUtil.getPolicyURL() );
		}
	}
}
