/*
 * Exercises the login select dialog, after first creating a Facebook account and logging it out so
 * that later Facebook clicks meet an account owned by that npsn. Each show() makes a new dialog
 * with a new listener; a click's outcome is read from that listener, and assertClosed() checks
 * that the fragment is gone. Between rounds, SnsPaths.putAccount changes the Facebook account's
 * state to reach the withdrawing and banned branches, and it is set back to ACTIVE before the test
 * ends.
 */
package kr.co.callalin.npaccount;

import android.view.View;
import android.view.ViewGroup;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.SnsPaths;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import kr.co.callalin.npaccount.AccountTesting.Results;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.toy.android.ui.auth.NXPLoginSelectDialog;

import static com.callalin.testing.Harness.click;
import static kr.co.callalin.npaccount.AccountTesting.idle;
import static kr.co.callalin.npaccount.AccountTesting.login;
import static kr.co.callalin.npaccount.AccountTesting.logout;
import static kr.co.callalin.npaccount.AccountTesting.npsn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class LoginSelectDialogTest
{
	private MainActivity activity;
	private Results results;
	private NXPLoginSelectDialog dialog;

	@Test
	public void aButtonPerLoginTypeLogsInAndEachOutcomeIsHandled() throws Exception
	{
		activity = Harness.start();
		// The Facebook npsn and account id are kept to compare later logins and to change that
		// account's state.
		NXToyLoginResult facebook = login( activity, NPAccount.LoginTypeFaceBook );
		String facebookId = NXToySessionManager.getInstance().getSession().getAccountId();
		logout( activity );

		// A button per login type; a click logs in, reports success and closes.
		show();
		ViewGroup buttons = dialog.getView().findViewById( R.id.midContainer );
		// Three login types were passed to newInstance, giving three children in midContainer.
		assertEquals( 3, buttons.getChildCount() );
		click( buttons.findViewWithTag( NPAccount.LoginTypeGuest ) );
		NXToyLoginResult guest = results.success();
		assertEquals( "Logged in.", guest.errorText );
		assertEquals( guest.result.npSN, npsn() );
		assertClosed();

		// The Facebook account belongs to another player: the guest resolves to it.
		show();
		// The guest from the previous round is still logged in here, which is why the Facebook
		// login resolves to the existing player.
		click( dialog.getView().findViewWithTag( NPAccount.LoginTypeFaceBook ) );
		assertEquals( facebook.result.npSN, results.<NXToyLoginResult> success().result.npSN );
		assertClosed();

		// Withdrawal in progress: the account is recovered.
		logout( activity );
		SnsPaths.putAccount( NPAccount.LoginTypeFaceBook, facebookId, "", SnsPaths.WITHDRAWING );
		show();
		click( dialog.getView().findViewWithTag( NPAccount.LoginTypeFaceBook ) );
		assertEquals( facebook.result.npSN, results.<NXToyLoginResult> success().result.npSN );
		assertClosed();

		// Other errors show in a toast and the dialog stays for another try.
		logout( activity );
		SnsPaths.putAccount( NPAccount.LoginTypeFaceBook, facebookId, "", SnsPaths.BANNED );
		show();
		click( dialog.getView().findViewWithTag( NPAccount.LoginTypeFaceBook ) );
		// A failed login reaches the user only as a toast, so the loop polls until one exists, up
		// to 1000 rounds.
		for ( int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++ )
		{
			idle();
			Thread.sleep( 10 );
		}
		assertEquals( "This account is banned.(" + NXToyErrorCode.AUTH_BANNED_USER.getCode() + ")", ShadowToast.getTextOfLatestToast() );
		// The listener gets nothing for the error, so the dialog can be retried.
		assertTrue( results.all.isEmpty() );
		assertEquals( View.VISIBLE, dialog.getView().getVisibility() );
		// Restores the account so its banned state does not carry past this round.
		SnsPaths.putAccount( NPAccount.LoginTypeFaceBook, facebookId, "", SnsPaths.ACTIVE );

		// Back reports the cancel.
		dialog.getDialog().onBackPressed();
		idle();
		NXToyResult cancel = results.all.get( 0 );
		assertEquals( NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), cancel.errorCode );
		assertEquals( NXToyRequestTag.Login.getValue(), cancel.requestTag );
		assertClosed();
	}

	private void show()
	{
		results = new Results();
		// The list order decides the button order; the buttons are found by tag, not by position.
		dialog = NXPLoginSelectDialog.newInstance( activity,
				Arrays.asList( NPAccount.LoginTypeFaceBook, NPAccount.LoginTypeGuest, NPAccount.LoginTypeGoogle ) );
		dialog.setResultListener( results );
		dialog.showDialog( activity, NXPLoginSelectDialog.TAG );
		idle();
		assertTrue( dialog.getDialog().isShowing() );
	}

	private void assertClosed()
	{
		idle();
		assertNull( activity.getFragmentManager().findFragmentByTag( NXPLoginSelectDialog.TAG ) );
		// Besides the tag lookup, the fragment must also be detached.
		assertFalse( dialog.isAdded() );
	}
}
