/*
 * Drives the account menu dialog under Robolectric as a user would, checking what each page shows
 * and what the game's listener receives. Each test first logs in through AccountTesting. show()
 * then builds a fresh Results listener and a new dialog, so results.all and next() count only from
 * that showing. view() and text() look up widgets in whichever menu show() built last. Results
 * arrive only once the main looper delivers them, so the helpers poll: idle, then a 10 ms sleep,
 * for up to 1000 rounds. assertClosed() checks that no fragment remains under the dialog's tag.
 */
package kr.co.callalin.npaccount;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.AccountPaths;
import com.callalin.testing.Harness;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.callalin.npaccount.AccountTesting.Results;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NXPAccountMenuDialog;

import static com.callalin.testing.Harness.click;
import static kr.co.callalin.npaccount.AccountTesting.idle;
import static kr.co.callalin.npaccount.AccountTesting.login;
import static kr.co.callalin.npaccount.AccountTesting.logout;
import static kr.co.callalin.npaccount.AccountTesting.npsn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class AccountMenuTest
{
	/**
	 * Set by each test; show() and assertClosed() read it.
	 */
	private MainActivity activity;
	/**
	 * Replaced by each show(), so results.all.get(0) is the first result reported during the
	 * current showing.
	 */
	private Results results;
	/**
	 * Replaced by each show(); view() and text() always read from the latest menu.
	 */
	private NXPAccountMenuDialog menu;

	@Test
	public void linkAGuestThenChangeProviderAndClose()
	{
		activity = Harness.start();
		login( activity, NPAccount.LoginTypeGuest );

		// Guest: the user info comes first, then the guest's page; linking to a provider closes at once.
		show();
		// The description carries the user info, but only a bracket in it is checked, not its
		// exact text.
		assertTrue( text( R.id.account_menu_desc ).contains( "[" ) );
		assertEquals( "Link account", text( R.id.account_menu_etc_link_account_btn ) );
		click( view( R.id.account_menu_etc_link_account_btn ) );
		assertEquals( "Choose the account to link your guest account to.", text( R.id.account_menu_link_account_desc ) );
		// Each login button is tagged with its login type, so the button for a provider is found
		// by that type.
		click( view( R.id.account_menu_login_icon ).findViewWithTag( NPAccount.LoginTypeFaceBook ) );
		NXToyLoginResult linked = results.success();
		// Result type 1 marks the guest-to-provider link; the provider-to-provider change below
		// expects 2.
		assertEquals( 1, linked.result.loginResultType );
		assertEquals( NPAccount.LoginTypeFaceBook, NPAccount.getInstance().getLoginType() );
		assertClosed();

		// Provider to provider: the change is confirmed in an alert, and the old provider is logged out.
		show();
		assertEquals( "Change account", text( R.id.account_menu_etc_link_account_btn ) );
		click( view( R.id.account_menu_etc_link_account_btn ) );
		click( view( R.id.account_menu_login_icon ).findViewWithTag( NPAccount.LoginTypeGoogle ) );
		// The alert is its own dialog rather than a view of the menu, so it is taken from the
		// latest dialog Robolectric recorded.
		Dialog alert = awaitAlert();
		assertEquals( "Your account has been changed.", ( (TextView) alert.findViewById( R.id.alert_text_contents ) ).getText().toString() );
		click( alert.findViewById( R.id.alert_btn_positive ) );
		// The login result is reported only after the positive button is pressed.
		assertEquals( 2, ( (NXToyLoginResult) results.all.get( 0 ) ).result.loginResultType );
		assertEquals( NPAccount.LoginTypeGoogle, NPAccount.getInstance().getLoginType() );
		// A null Facebook token shows that the old provider was logged out during the change.
		assertNull( FacebookSdk.getCurrentAccessToken( activity ) );
		assertClosed();

		// Back on the change page returns to the first page; close reports the cancel.
		show();
		click( view( R.id.account_menu_etc_link_account_btn ) );
		// Back is sent to the dialog directly; idle lets the page switch run before the close
		// button is looked up.
		menu.getDialog().onBackPressed();
		idle();
		click( view( R.id.closeBtn ) );
		// Nothing else has reported since show(), so the cancel is the first entry.
		NXToyResult cancel = results.all.get( 0 );
		assertEquals( NXToyErrorCode.USER_CANCEL.getCode(), cancel.errorCode );
		assertEquals( NXToyRequestTag.ShowAccountMenu.getValue(), cancel.requestTag );
		assertClosed();
	}

	@Test
	public void gameCenterChangesAccountOrLinksADeviceAndArenaLogsOut()
	{
		activity = Harness.start();
		// The guest login exists only to give another npsn for the device link below; it is logged
		// out before GameCenter logs in.
		long otherDevice = AccountTesting.< NXToyLoginResult > login( activity, NPAccount.LoginTypeGuest ).result.npSN;
		logout( activity );
		login( activity, NPAccount.LoginTypeGameCenter );

		// GameCenter: the change account button opens the change page.
		show();
		assertEquals( View.VISIBLE, view( R.id.account_menu_gcid ).getVisibility() );
		click( view( R.id.account_menu_gcid_link_account_btn ) );
		assertEquals( "Choose the account to change to.", text( R.id.account_menu_link_account_desc ) );
		// Back returns to the first page, which holds the other-device button.
		click( view( R.id.backBtn ) );

		// Add a device: the code entry takes four fields; a wrong code is shown, the other device's code links.
		click( view( R.id.account_menu_link_other_device_btn ) );
		// Sixteen characters fill the four fields, four apiece; no such code was issued, so an
		// error is expected.
		enterCode( "AAAABBBBCCCCDDDD" );
		click( view( R.id.account_menu_link_other_device_code_btn ) );
		// The error view appears only after the request returns, so it is polled for rather than
		// checked at once.
		awaitVisible( R.id.account_menu_link_other_device_error_code );
		assertEquals( "The code is wrong.(" + NXToyErrorCode.INVALID_ARGS.getCode() + ")", text( R.id.account_menu_link_other_device_error_code ) );
		// A code issued for the guest's npsn links this session to that npsn, while the login type
		// stays GameCenter.
		enterCode( AccountPaths.issueLinkCode( otherDevice ) );
		click( view( R.id.account_menu_link_other_device_code_btn ) );
		assertEquals( otherDevice, results.<NXToyLoginResult> success().result.npSN );
		assertEquals( otherDevice, npsn() );
		assertEquals( NPAccount.LoginTypeGameCenter, NPAccount.getInstance().getLoginType() );
		assertClosed();

		// In the Arena environment a logged-in user logs out from the first page.
		NXToyCommonPreferenceController.getInstance().setUseGbArena( true );
		NXToyCommonPreferenceController.getInstance().setUseMemberships( "[11,1,13]" );
		logout( activity );
		login( activity, NPAccount.LoginTypeFaceBook );
		show();
		click( view( R.id.account_menu_sign_out_btn ) );
		// The sign-out result must succeed before the login type is checked.
		results.success();
		assertEquals( NPAccount.LoginTypeNotLogined, NPAccount.getInstance().getLoginType() );
		assertClosed();
	}

	private void show()
	{
		results = new Results();
		menu = NXPAccountMenuDialog.newInstance( activity, new ArrayList<>( Arrays.asList( NPAccount.LoginTypeFaceBook,
				NPAccount.LoginTypeGoogle, NPAccount.LoginTypeGuest ) ), results );
		menu.showDialog( activity, NXPAccountMenuDialog.TAG );
		// idle runs the fragment transaction; the description is then polled because the first
		// page fills in later.
		idle();
		awaitVisible( R.id.account_menu_desc );
	}

	/**
	 * Splits the code into four 4-character pieces, e.g. AAAABBBBCCCCDDDD gives AAAA, BBBB, CCCC
	 * and DDDD; a code shorter than 16 characters makes substring throw.
	 */
	private void enterCode( String code )
	{
		int[] fields = { R.id.account_menu_link_code1, R.id.account_menu_link_code2, R.id.account_menu_link_code3, R.id.account_menu_link_code4 };
		for ( int i = 0; i < fields.length; i++ )
		{
			( (EditText) view( fields[ i ] ) ).setText( code.substring( i * 4, i * 4 + 4 ) );
		}
		// The submit button is enabled only once all four fields are filled.
		assertTrue( view( R.id.account_menu_link_other_device_code_btn ).isEnabled() );
	}

	private void awaitVisible( int id )
	{
		// At most 1000 rounds of idle plus 10 ms, about 10 seconds; if the view never shows, the
		// assert below fails the test.
		for ( int i = 0; i < 1000 && ( view( id ) == null || view( id ).getVisibility() != View.VISIBLE ); i++ )
		{
			idle();
			sleep();
		}
		assertEquals( View.VISIBLE, view( id ).getVisibility() );
	}

	/** The SDK's alert, once it shows. */
	private static Dialog awaitAlert()
	{
		// The menu is a dialog too and may still be the latest one, so the loop waits until the
		// latest dialog holds the alert's positive button.
		for ( int i = 0; i < 1000 && ShadowDialog.getLatestDialog().findViewById( R.id.alert_btn_positive ) == null; i++ )
		{
			idle();
			sleep();
		}
		return ShadowDialog.getLatestDialog();
	}

	private View view( int id )
	{
		// Yields null when the current page has no such view.
		return menu.getDialog().findViewById( id );
	}

	private String text( int id )
	{
		// The cast assumes the id belongs to a TextView.
		return ( (TextView) view( id ) ).getText().toString();
	}

	private void assertClosed()
	{
		// Idles first so the dismiss transaction has run before the fragment lookup.
		idle();
		assertNull( activity.getFragmentManager().findFragmentByTag( NXPAccountMenuDialog.TAG ) );
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep( 10 );
		}
		catch ( InterruptedException e )
		{
			// Unlike AccountTesting's sleep, which restores the interrupt flag, an interrupt here
			// fails the test.
			throw new IllegalStateException( e );
		}
	}
}
