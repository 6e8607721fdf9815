/*
 * Checks NPAccount's login paths end to end. Each login must leave a session whose type, npsn and
 * token match the result and whose pending auth info is cleared; assertStored() checks this. The
 * first test covers guest, NXCom through its own form, each provider in turn, persistence over a
 * restart, and a provider cancel. The second calls the account API as a game would: user info,
 * logout with token revocation, resolving an npsn already in use, recovering a withdrawing user,
 * and a recover with nothing pending. Both tests log out between logins, so each login starts from
 * a blank session.
 */
package kr.co.callalin.npaccount;

import android.view.View;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.SnsPaths;
import com.callalin.testing.Harness;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.callalin.android.sns.nxcom.ui.NPNXComLoginDialog;
import kr.co.callalin.mdev.android.view.NXInputEditView;
import kr.co.callalin.npaccount.AccountTesting.Results;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.auth.result.NXToyUserInfoResult;

import static kr.co.callalin.npaccount.AccountTesting.idle;
import static kr.co.callalin.npaccount.AccountTesting.login;
import static kr.co.callalin.npaccount.AccountTesting.logout;
import static kr.co.callalin.npaccount.AccountTesting.npsn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class LoginTest
{
	@Test
	public void loginByTypeStoresTheSessionWithTheNpsn()
	{
		MainActivity activity = Harness.start();

		NXToyLoginResult guest = login( activity, NPAccount.LoginTypeGuest );
		assertEquals( guest.toString(), 0, guest.errorCode );
		assertEquals( NXToyRequestTag.Login.getValue(), guest.requestTag );
		// A successful login always gets a positive npsn.
		assertTrue( guest.result.npSN > 0 );
		assertStored( NPAccount.LoginTypeGuest, guest );

		// NXCom signs in by itself on its own screen; the session it filled is stored.
		logout( activity );
		Results nxcom = new Results();
		NPAccount.getInstance().login( activity, NPAccount.LoginTypeNXCom, nxcom );
		idle();
		// NXCom opens its own dialog fragment; idle runs the transaction so the form can be found
		// by its tag.
		View form = activity.getFragmentManager().findFragmentByTag( NPNXComLoginDialog.TAG ).getView();
		( (NXInputEditView) form.findViewById( R.id.nexon_login_id_input_edit_view ) ).setText( "nx-player" );
		( (NXInputEditView) form.findViewById( R.id.nexon_login_password_input_edit_view ) ).setText( "pass-1" );
		Harness.click( form.findViewById( R.id.nexon_login_button ) );
		NXToyLoginResult nexon = nxcom.success();
		// Coming after a logout, the NXCom login gets a new npsn, not the guest's.
		assertNotEquals( guest.result.npSN, nexon.result.npSN );
		assertStored( NPAccount.LoginTypeNXCom, nexon );
		assertEquals( "nx-player", NXToySessionManager.getInstance().getSession().getAccountId() );
		// with the terms the account answered (none yet)
		assertEquals( 0, NXToySessionManager.getInstance().getSession().getLoginTermsList().size() );

		// Each provider signs in after its own login; the session is stored and kept over a restart.
		int[] providers = { NPAccount.LoginTypeFaceBook, NPAccount.LoginTypeTwitter, NPAccount.LoginTypeGoogle,
				NPAccount.LoginTypeGameCenter, NPAccount.LoginTypeNaver };
		// Each provider logs in from a logged-out state, so none of them links to the guest's
		// npsn.
		for ( int type : providers )
		{
			logout( activity );
			NXToyLoginResult result = login( activity, type );
			assertEquals( result.toString(), 0, result.errorCode );
			assertNotEquals( guest.result.npSN, result.result.npSN );
			assertStored( type, result );
		}
		// After the restart, the stored session is the last one in the loop, Naver.
		Harness.restart();
		assertEquals( NPAccount.LoginTypeNaver, NPAccount.getInstance().getLoginType() );

		// A provider's cancel reads as the login cancelled; the session stays.
		long before = npsn();
		// A static flag makes the Facebook login report a cancel; the finally block clears it so
		// later logins succeed.
		FacebookSdk.userCancels = true;
		try
		{
			NXToyLoginResult cancelled = login( activity, NPAccount.LoginTypeFaceBook );
			assertEquals( NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), cancelled.errorCode );
			assertEquals( NXToyLocaleManager.getInstance().getString( R.string.npres_logincancel ), cancelled.errorText );
		}
		finally
		{
			FacebookSdk.userCancels = false;
		}
		// The cancelled login left the Naver session's npsn untouched.
		assertEquals( before, npsn() );
	}

	@Test
	public void accountCallsAsTheGameMakesThem() throws Exception
	{
		MainActivity activity = Harness.start();
		// getInstance(activity) binds the activity; getActivity() is checked against it below.
		NPAccount account = NPAccount.getInstance( activity );
		NXToyLoginResult facebook = login( activity, NPAccount.LoginTypeFaceBook );
		String facebookId = NXToySessionManager.getInstance().getSession().getAccountId();

		Results results = new Results();
		account.getUserInfo( results );
		NXToyUserInfoResult userInfo = results.success();
		assertEquals( facebook.result.npSN, userInfo.result.npsn );
		assertEquals( NPAccount.LoginTypeFaceBook, userInfo.result.memType );
		assertEquals( facebookId, userInfo.result.memID );
		assertEquals( NPAccount.LoginTypeFaceBook, account.getLoginType() );
		assertEquals( NXToyLocaleManager.getInstance().getLocale(), account.getLocale() );
		assertEquals( NXToyLocaleManager.getInstance().getCountry(), account.getCountry() );
		assertEquals( activity, account.getActivity() );

		// Log out: the session is gone, and the server no longer knows its token.
		String token = NXToySessionManager.getInstance().getSession().getNptoken();
		logout( activity );
		assertEquals( NPAccount.LoginTypeNotLogined, account.getLoginType() );
		assertNull( FacebookSdk.getCurrentAccessToken( activity ) );
		// Puts the old npsn and token back after logout, so getUserInfo sends credentials the
		// server should have dropped; a nonzero error shows they were revoked.
		NXToySessionManager.getInstance().getSession().setNpsn( facebook.result.npSN );
		NXToySessionManager.getInstance().getSession().setNPToken( token );
		account.getUserInfo( results );
		assertNotEquals( 0, results.next().errorCode );
		// Clears the restored credentials so that the guest login below starts blank.
		NXToySessionManager.getInstance().removeSession();

		// A guest who logs in with an account another player uses resolves to that account.
		login( activity, NPAccount.LoginTypeGuest );
		NXToyLoginResult inUse = login( activity, NPAccount.LoginTypeFaceBook );
		assertEquals( NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode(), inUse.errorCode );
		// The failed Facebook login keeps the guest session until the user resolves.
		assertEquals( NPAccount.LoginTypeGuest, account.getLoginType() );
		account.resolveAlreadyLoginedUser( activity, results );
		assertEquals( facebook.result.npSN, results.<NXToyLoginResult> success().result.npSN );
		// results is reused across calls, so the resolve's result is the last entry in all.
		assertStored( NPAccount.LoginTypeFaceBook, (NXToyLoginResult) results.all.get( results.all.size() - 1 ) );

		// A withdrawn user is recovered with the credentials the login left.
		logout( activity );
		SnsPaths.putAccount( NPAccount.LoginTypeFaceBook, facebookId, "", SnsPaths.WITHDRAWING );
		NXToyLoginResult withdrawn = login( activity, NPAccount.LoginTypeFaceBook );
		assertEquals( NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode(), withdrawn.errorCode );
		// The withdrawing login leaves pending auth info with a positive expiry, and recoverUser
		// works from it.
		assertTrue( NXToySessionManager.getInstance().getSession().getPendingAuthInfo().getWithdrawExpiresIn() > 0 );
		account.recoverUser( activity, results );
		NXToyLoginResult recovered = results.success();
		assertEquals( facebook.result.npSN, recovered.result.npSN );
		assertStored( NPAccount.LoginTypeFaceBook, recovered );

		// Nothing to recover or resolve.
		account.recoverUser( activity, results );
		// After the recovery the pending auth info is null, as assertStored checked, so there is
		// nothing to recover and INVALID_ARGS comes back.
		assertEquals( NXToyErrorCode.INVALID_ARGS.getCode(), results.next().errorCode );
	}

	/**
	 * A stored session must match the result's npsn and token and hold no pending auth info.
	 */
	private static void assertStored( int type, NXToyLoginResult result )
	{
		NXToySession session = NXToySessionManager.getInstance().getSession();
		assertEquals( type, session.getType() );
		assertEquals( result.result.npSN, session.getNpsn() );
		assertEquals( result.result.npToken, session.getNptoken() );
		assertNull( session.getPendingAuthInfo() );
	}
}
