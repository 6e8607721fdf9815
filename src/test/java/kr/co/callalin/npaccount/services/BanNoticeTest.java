/*
 * Checks how a banned account is reported. A guest login that the account server marks as banned
 * must show the ban alert first, and must pass the result to the login listener only after the
 * alert's positive button is pressed. NXPBanUserHandler must also report a result once, with or
 * without the popup. Both tests log what their callbacks hear into the shared heard list, in
 * order. alert() finds the ban dialog among the dialogs Robolectric recorded.
 */
package kr.co.callalin.npaccount.services;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;
import com.callalin.stubs.server.SnsPaths;
import com.callalin.testing.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.toy.android.ui.common.NXPScrollableAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class BanNoticeTest
{
	/**
	 * The alert text ends with this code in parentheses, and the listener entries carry it.
	 */
	private static final int BANNED = NXToyErrorCode.AUTH_BANNED_USER.getCode();

	private Activity activity;
	private NXToyCommonPreferenceController preferences;
	/**
	 * Every callback appends one entry here, so the order of the entries shows which callback ran
	 * and when.
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp()
	{
		activity = Harness.start();
		preferences = NXToyCommonPreferenceController.getInstance();
	}

	@Test
	public void aBannedLoginShowsTheBanBeforeTheListenerHearsIt() throws Exception
	{
		preferences.setUseBanDialog( true );
		// Registers this device's guest account as banned, so the login below gets a ban answer.
		SnsPaths.putAccount( NPAccount.LoginTypeGuest, preferences.getUUID(), "", SnsPaths.BANNED );
		NPAccount.getInstance().login( activity, NPAccount.LoginTypeGuest, result -> heard.add( "listener " + result.errorCode ) );
		// The login answer arrives asynchronously. The loop drains the main looper and sleeps 10
		// ms per round, up to 500 rounds, until the alert is showing. If it never shows, alert()
		// stays null and the next line fails.
		for ( int i = 0; i < 500 && alert() == null; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		assertEquals( "This account is banned.(" + BANNED + ")", ( (TextView) alert().findViewById( R.id.alert_text_contents ) ).getText().toString() );
		assertTrue( heard.isEmpty() );

		// Only this click hands the banned result to the login listener, and it does so exactly
		// once.
		alert().findViewById( R.id.alert_btn_positive ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertNull( alert() );
		assertEquals( "[listener " + BANNED + "]", heard.toString() );
	}

	@Test
	public void theCallbackHearsFirstOnceWhetherTheBanIsShownOrCancelled()
	{
		NXToyResult banned = new NXToyResult( BANNED, "Banned", "" );
		NXPBanUserHandler handler = new NXPBanUserHandler( activity, ( isBanned, isShownPopup, result ) -> heard.add( isBanned + " " + isShownPopup ) );
		// The second call with the same result adds nothing: heard ends with a single entry, and
		// no alert is shown while the ban dialog is off.
		handler.onResult( banned );
		handler.onResult( banned );
		assertNull( alert() );
		assertEquals( "[true false]", heard.toString() );

		preferences.setUseBanDialog( true );
		new NXPBanUserHandler( activity, ( isBanned, isShownPopup, result ) -> heard.add( isBanned + " " + isShownPopup ) ).onResult( banned );
		shadowOf( Looper.getMainLooper() ).idle();
		// Cancelling adds no entry; the handler already reported banned with the popup shown
		// before the alert went up.
		alert().cancel();
		shadowOf( Looper.getMainLooper() ).idle();
		// A default result reports not banned, while the second flag stays true with the ban
		// dialog still on.
		new NXPBanUserHandler( activity, ( isBanned, isShownPopup, result ) -> heard.add( isBanned + " " + isShownPopup ) ).onResult( new NXToyResult() );
		assertEquals( "[true false, true true, false true]", heard.toString() );
	}

	/** The alert showing, or null. */
	private static Dialog alert()
	{
		// The shown-dialog list can still hold dismissed dialogs, so isShowing picks the one on
		// screen; the first match is returned.
		for ( Dialog dialog : ShadowDialog.getShownDialogs() )
		{
			if ( dialog instanceof NXPScrollableAlertDialog && dialog.isShowing() )
			{
				return dialog;
			}
		}
		return null;
	}
}
