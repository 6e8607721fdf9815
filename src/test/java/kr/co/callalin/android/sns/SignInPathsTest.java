/*
 * Sends sign-in and account requests straight through the request postman, without the login
 * screens. post queues a request and returns its result once the main looper has delivered it.
 * signIn builds a sign-in request from the stored device UUIDs. The single test runs its steps in
 * order, each using the npsn and token of earlier ones: repeated guest sign-in, taking over a
 * guest npsn, the conflict code for another npsn, session-based service and status queries, and
 * recovery of a withdrawing account.
 */
package kr.co.callalin.android.sns;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.SnsPaths;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.callalin.npaccount.auth.request.NXPGetJoinServiceListByNpsnRequest;
import kr.co.callalin.npaccount.auth.request.NXPGetNexonUserStatusRequest;
import kr.co.callalin.npaccount.auth.request.NXToyRecoverUserRequest;
import kr.co.callalin.npaccount.auth.request.NXToySignInRequest;
import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.NXPGetJoinServiceListByNpsnResult;
import kr.co.callalin.npaccount.auth.result.NXPGetNexonUserStatusResult;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class SignInPathsTest
{
	/**
	 * Set by the test before any signIn, which passes it into the request's optional body.
	 */
	private MainActivity activity;

	private static NXToyResult post( NXToyRequest request ) throws InterruptedException
	{
		// The one-element array lets the lambda store the result; null means not answered yet, so
		// a request whose callback never runs fails the wait.
		NXToyResult[] answer = new NXToyResult[1];
		NXToyRequestPostman.getInstance().postRequest( request, result -> answer[0] = result );
		Ui.await( () -> answer[0] != null );
		return answer[0];
	}

	private NXToyLoginResult signIn( long npsn, String id, String password, int type ) throws InterruptedException
	{
		NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();
		// The npsn is sent as a decimal string, and a null password stays null instead of becoming
		// an empty char array.
		return (NXToyLoginResult) post( new NXToySignInRequest( String.valueOf( npsn ), id, password == null ? null : password.toCharArray(),
				preferences.getUUID(), preferences.getUUID2(), type, new NXToySignInRequestOptionalBody( activity, id, null ) ) );
	}

	@Test
	public void accountsKeepTheirNpsnGuestsPassTheirsOnAndTheSessionAnswersForItsAccount() throws Exception
	{
		activity = Harness.start();
		int guest = NXToyLoginType.LoginTypeGuest.getValue();
		int nxcom = NXToyLoginType.LoginTypeNXCom.getValue();
		// A guest sign-in with npsn 0 and no id, done twice, must give the same npsn each time but
		// a fresh token.
		NXToyLoginResult first = signIn( 0, null, null, guest );
		NXToyLoginResult again = signIn( 0, null, null, guest );
		assertEquals( first.result.npSN, again.result.npSN );
		assertNotEquals( first.result.npToken, again.result.npToken );

		// A new account signed in from the guest takes the guest's npsn; from another player's npsn it must be resolved.
		String id = "from-guest-" + first.result.npSN;
		// Signing a new account in from the guest's npsn takes that npsn over, and the result is
		// reported as loginResultType 1.
		NXToyLoginResult taken = signIn( first.result.npSN, id, "pw-1", nxcom );
		assertEquals( first.result.npSN, taken.result.npSN );
		assertEquals( 1, taken.result.loginResultType );
		// The same account signed in from a different npsn, here the guest's plus one, is refused
		// with the code asking for the conflict to be resolved.
		assertEquals( NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode(), signIn( first.result.npSN + 1, id, "pw-1", nxcom ).errorCode );

		NXToySession session = NXToySessionManager.getInstance().getSession();
		// The service-list and status requests act for the session's account, so the session is
		// pointed at the taken-over account first.
		session.setNpsn( taken.result.npSN );
		session.setNPToken( taken.result.npToken );
		NXPGetJoinServiceListByNpsnResult services = (NXPGetJoinServiceListByNpsnResult) post( new NXPGetJoinServiceListByNpsnRequest( nxcom ) );
		assertEquals( 0, services.errorCode );
		assertTrue( services.result.serviceList.contains( String.valueOf( session.getServiceId() ) ) );
		NXPGetNexonUserStatusResult status = (NXPGetNexonUserStatusResult) post( new NXPGetNexonUserStatusRequest( nxcom ) );
		assertEquals( 0, status.result.status );

		// A withdrawing account is told when it goes; recovering it lets it sign in again.
		int email = NXToyLoginType.LoginTypeEmail.getValue();
		// Registers an account already in the withdrawing state and returns its npsn, so the
		// recovered npsn can be compared later.
		long npsn = SnsPaths.putAccount( email, "leaving@mail.example", "pw-2", SnsPaths.WITHDRAWING );
		NXToyLoginResult leaving = signIn( 0, "leaving@mail.example", "pw-2", email );
		assertEquals( NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode(), leaving.errorCode );
		// The refusal also says how long remains before the withdrawal completes.
		assertTrue( leaving.result.withdrawExpiresIn > 0 );
		NXToyLoginResult recovered = (NXToyLoginResult) post( new NXToyRecoverUserRequest( "leaving@mail.example", "pw-2".toCharArray(), email,
				new NXToySignInRequestOptionalBody( activity, "leaving@mail.example", null ) ) );
		// Recovery keeps the account's npsn, and afterwards a plain sign-in succeeds with code 0.
		assertEquals( npsn, recovered.result.npSN );
		assertEquals( 0, signIn( 0, "leaving@mail.example", "pw-2", email ).errorCode );
	}
}
