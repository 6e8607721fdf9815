/*
 * Checks the dialog that obtains a serial number by letting the user pick a login type, first with
 * native provider sign-ins and then with the web third-party login. Its listener appends each
 * success as result and sign-in info, and each failure as its code, to one list; choose clears the
 * list before each click, and the tests read the first entry. Besides requiring the numeric serial
 * and its string form to agree, the checks require a second look-up of the same account to give
 * the same number and other accounts to give different ones.
 */
package kr.co.callalin.android.sns;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.SnsPaths;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.android.sns.nxcom.ui.NPGetNexonSNDialog;
import kr.co.callalin.android.sns.nxcom.ui.NXPNXComLoginByTPADialog;
import kr.co.callalin.android.sns.nxcom.ui.NXPNXComSignInDialog;
import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class GetNexonSNDialogTest
{
	private MainActivity activity;
	/** Each answer: the result and the sign-in info, or the failure code. */
	private final List<Object[]> answers = new ArrayList<>();

	/**
	 * useNative picks native provider sign-in when true and the web login page when false; the
	 * dialog is shown under its TAG before it returns.
	 */
	private NPGetNexonSNDialog open( boolean useNative )
	{
		NPGetNexonSNDialog dialog = NPGetNexonSNDialog.newInstance( activity, null, null, useNative, NXToyLoginType.LoginTypeNotLogined.getValue() );
		dialog.setResultListener( new NPGetNexonSNDialog.NXPGetNexonSNListener()
		{
			@Override
			public void onSuccess( NXToyNexonSNResult result, NXPProviderAuthenticationInfo info )
			{
				answers.add( new Object[] { result, info } );
			}

			@Override
			public void onFailure( int errorCode, String errorMsg )
			{
				answers.add( new Object[] { errorCode } );
			}
		} );
		dialog.showDialog( activity, NPGetNexonSNDialog.TAG );
		Ui.idle();
		return dialog;
	}

	/** Clicks the button of the login type and waits for the dialog's answer. */
	private Object[] choose( NPGetNexonSNDialog dialog, NXToyLoginType type ) throws InterruptedException
	{
		// Buttons are matched by their tag, which holds the login type value as an Integer; a type
		// with no button clicks nothing, so choose returns null for it.
		ViewGroup buttons = dialog.getView().findViewById( R.id.midContainer );
		answers.clear();
		for ( int i = 0; i < buttons.getChildCount(); i++ )
		{
			if ( Integer.valueOf( type.getValue() ).equals( buttons.getChildAt( i ).getTag() ) )
				buttons.getChildAt( i ).performClick();
		}
		Ui.idle();
		// Returns the first answer, or null if the click gave none yet; callers that expect a
		// network reply wait on the list instead.
		return answers.isEmpty() ? null : answers.get( 0 );
	}

	@Test
	public void serialNumberComesFromTheChosenAccount() throws Exception
	{
		activity = Harness.start();
		// Seeds an NXCom account so that the sign-in dialog's id and password look up a known
		// serial number.
		SnsPaths.putAccount( NXToyLoginType.LoginTypeNXCom.getValue(), "sn-owner", "pass-5", SnsPaths.ACTIVE );

		// NXCom: its sign-in dialog, then the look-up by id and password.
		NPGetNexonSNDialog dialog = open( true );
		choose( dialog, NXToyLoginType.LoginTypeNXCom );
		View form = Ui.<NXPNXComSignInDialog> shown( activity, NXPNXComSignInDialog.TAG ).getView();
		Ui.type( form, R.id.nexon_login_id_input_edit_view, "sn-owner" );
		Ui.type( form, R.id.nexon_login_password_input_edit_view, "pass-5" );
		Ui.click( form, R.id.nexon_login_button );
		Ui.await( () -> !answers.isEmpty() );
		NXToyNexonSNResult nxcom = (NXToyNexonSNResult) answers.get( 0 )[0];
		// The string form must be the decimal text of the numeric serial.
		assertEquals( String.valueOf( nxcom.result.nexonSN ), nxcom.result.nexonSNString );
		assertEquals( "sn-owner", ( (NXPProviderAuthenticationInfo) answers.get( 0 )[1] ).getId() );
		// The serial number dialog must be gone once it has answered.
		assertNull( Ui.shown( activity, NPGetNexonSNDialog.TAG ) );

		// The SDK providers sign in natively and are looked up by membership id; the same account keeps its number.
		List<Long> numbers = new ArrayList<>();
		// FaceBook comes first and last so that one provider account is looked up twice; the
		// checks below require Google's number to differ from FaceBook's and no number to match
		// the NXCom one.
		for ( NXToyLoginType type : new NXToyLoginType[] { NXToyLoginType.LoginTypeFaceBook, NXToyLoginType.LoginTypeGoogle,
				NXToyLoginType.LoginTypeNaver, NXToyLoginType.LoginTypeFaceBook } )
		{
			choose( open( true ), type );
			Ui.await( () -> !answers.isEmpty() );
			NXToyNexonSNResult result = (NXToyNexonSNResult) answers.get( 0 )[0];
			assertEquals( type.getValue(), ( (NXPProviderAuthenticationInfo) answers.get( 0 )[1] ).getLoginType() );
			assertEquals( String.valueOf( result.result.nexonSN ), result.result.nexonSNString );
			numbers.add( result.result.nexonSN );
		}
		assertEquals( numbers.get( 0 ), numbers.get( 3 ) );
		assertEquals( 4, numbers.size() );
		// longValue forces a numeric comparison, since != on two Long objects compares references.
		assertTrue( numbers.get( 1 ) != numbers.get( 0 ).longValue() && !numbers.contains( nxcom.result.nexonSN ) );
	}

	@Test
	public void theWebThirdPartyLoginGivesItsTokenAndBackCancels() throws Exception
	{
		activity = Harness.start();
		NPGetNexonSNDialog dialog = open( false );
		choose( dialog, NXToyLoginType.LoginTypeGoogle );
		// The web login dialog is shown under the tag NPDialogBase, not under its own class name.
		NXPNXComLoginByTPADialog web = Ui.shown( activity, "NPDialogBase" );
		WebView page = (WebView) ( (FrameLayout) web.getDialog().findViewById( R.id.webViewContainer ) ).getChildAt( 0 );
		String url = shadowOf( page ).getLastLoadedUrl();
		// The login URL carries scheme=nxp, so the redirect back is an nxp URL, like the one fed
		// in next.
		assertTrue( url, url.startsWith( "https://login.service.example/login/app/google?scheme=nxp&state=" ) );
		// The redirect goes straight to the web view client; its token must give a nonzero serial
		// but no sign-in info, unlike the native path.
		shadowOf( page ).getWebViewClient().shouldOverrideUrlLoading( page, "nxp://NexonComTPAAuth?token=tpa-token-1" );
		Ui.await( () -> !answers.isEmpty() );
		NXToyNexonSNResult result = (NXToyNexonSNResult) answers.get( 0 )[0];
		assertNotEquals( 0, result.result.nexonSN );
		assertNull( answers.get( 0 )[1] );

		// Back on a fresh dialog adds the user-cancel code after the earlier answer, so the last
		// entry is the one read.
		open( false ).onBackPressed();
		assertEquals( NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), answers.get( answers.size() - 1 )[0] );
	}
}
