/*
 * Exercises the funds-settlement and phone-number policy calls under policy API versions 1 and 2,
 * each test starting signed in as a guest. The version is written to the common preferences before
 * the policy manager is fetched, so every test picks its version before calling. Each call passes
 * a listener through await, which pumps the main looper until a result arrives, and the funds and
 * phone helpers cast that result to the type each policy returns. The checks follow one state
 * across calls: a put or delete is expected to change what the next get or has reports.
 */
package kr.co.callalin.npaccount.policy;

import android.app.Activity;
import android.os.Looper;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.testing.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.result.NXToyFundsSettlementPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;
import kr.co.callalin.npaccount.policy.interfaces.NXPFundsSettlementPolicy;
import kr.co.callalin.npaccount.policy.interfaces.NXPPhoneNumberPolicy;
import kr.co.callalin.toy.listener.NPListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class PolicyTest
{
	/**
	 * Birthdays as sent to putPolicy; under version 1 the server is expected to answer
	 * isSubscription 1 for ADULT and 2 for MINOR.
	 */
	private static final String ADULT = "199001";
	private static final String MINOR = "202001";
	private static final String PHONE = "010-1234-5678";

	private Activity activity;

	@Before
	public void setUp()
	{
		activity = Harness.start();
		// Signed in as a new user.
		assertEquals( 0, await( l -> NPAccount.getInstance().login( activity, NPAccount.LoginTypeGuest, l ) ).errorCode );
	}

	@Test
	public void fundsSettlementV1GetsAndPutsABirthday()
	{
		NXPFundsSettlementPolicy policy = policyOfVersion( 1 ).getFundsSettlementPolicy();

		NXToyFundsSettlementPolicyResult before = funds( l -> policy.getPolicy( activity, l ) );
		assertEquals( NXToyRequestTag.GetPolicy.getValue(), before.requestTag );
		// Status is 2 before any put and 1 after an accepted one.
		assertEquals( 2, before.result.policy.getStatus() );

		NXToyFundsSettlementPolicyResult minor = funds( l -> policy.putPolicy( activity, MINOR, l ) );
		assertEquals( 2, minor.result.isSubscription );
		NXToyFundsSettlementPolicyResult adult = funds( l -> policy.putPolicy( activity, ADULT, l ) );
		// Only the accepted adult put is checked for the ValidatePolicy tag; version 2 reports
		// PutFundsSettlementPolicy for the same step.
		assertEquals( NXToyRequestTag.ValidatePolicy.getValue(), adult.requestTag );
		assertEquals( 1, adult.result.isSubscription );
		assertEquals( 1, adult.result.policy.getStatus() );

		// A fresh get after the put must report status 1, showing the change lasted beyond the
		// put's own answer.
		assertEquals( 1, funds( l -> policy.getPolicy( activity, l ) ).result.policy.getStatus() );
	}

	@Test
	public void fundsSettlementV2GetsAndPutsABirthday()
	{
		NXPFundsSettlementPolicy policy = policyOfVersion( 2 ).getFundsSettlementPolicy();

		NXToyFundsSettlementPolicyResult before = funds( l -> policy.getPolicy( activity, l ) );
		// Version 2 fetches through the policy list, hence GetPolicyList rather than GetPolicy,
		// and the entry is expected to be of type 3.
		assertEquals( NXToyRequestTag.GetPolicyList.getValue(), before.requestTag );
		assertEquals( 3, before.result.policy.getType() );
		assertEquals( 2, before.result.policy.getStatus() );

		NXToyFundsSettlementPolicyResult adult = funds( l -> policy.putPolicy( activity, ADULT, l ) );
		assertEquals( NXToyRequestTag.PutFundsSettlementPolicy.getValue(), adult.requestTag );
		assertEquals( 1, adult.result.isSubscription );
		assertEquals( 1, adult.result.policy.getStatus() );

		assertEquals( 1, funds( l -> policy.getPolicy( activity, l ) ).result.policy.getStatus() );
	}

	@Test
	public void phoneNumberV1HasGetsPutsAndDeletes()
	{
		NXPPhoneNumberPolicy policy = policyOfVersion( 1 ).getPhoneNumberPolicy();

		NXToyPhoneNumberPolicyResult has = phone( l -> policy.hasPolicy( activity, l ) );
		// Before any put, has reports isSubscription 0 while get for the number reports 2; after a
		// put both report 1, and after a delete get goes back to 2.
		assertEquals( 0, has.result.isSubscription );
		assertEquals( 2, phone( l -> policy.getPolicy( activity, PHONE, l ) ).result.isSubscription );

		NXToyPhoneNumberPolicyResult put = phone( l -> policy.putPolicy( PHONE, l ) );
		assertEquals( 1, put.result.policy.getType() );
		assertEquals( 1, put.result.isSubscription );
		assertEquals( 1, phone( l -> policy.hasPolicy( activity, l ) ).result.isSubscription );
		assertEquals( 1, phone( l -> policy.getPolicy( activity, PHONE, l ) ).result.isSubscription );

		assertEquals( 2, phone( l -> policy.deletePolicy( PHONE, l ) ).result.isSubscription );
		assertEquals( 2, phone( l -> policy.getPolicy( activity, PHONE, l ) ).result.isSubscription );
	}

	@Test
	public void phoneNumberV2HasGetsPutsAndDeletes()
	{
		NXPPhoneNumberPolicy policy = policyOfVersion( 2 ).getPhoneNumberPolicy();

		// In version 2 the has call answers with a policy entry (type 1, status 2) rather than
		// only a subscription flag.
		NXToyPhoneNumberPolicyResult has = phone( l -> policy.hasPolicy( activity, l ) );
		assertEquals( 1, has.result.policy.getType() );
		assertEquals( 2, has.result.policy.getStatus() );

		NXToyPhoneNumberPolicyResult put = phone( l -> policy.putPolicy( PHONE, l ) );
		assertEquals( NXToyRequestTag.PutPhoneNumberPolicy.getValue(), put.requestTag );
		assertEquals( 1, put.result.isSubscription );
		NXToyPhoneNumberPolicyResult get = phone( l -> policy.getPolicy( activity, PHONE, l ) );
		assertEquals( NXToyRequestTag.GetPhoneNumberPolicy.getValue(), get.requestTag );
		assertEquals( 1, get.result.isSubscription );
		assertEquals( 1, get.result.policy.getStatus() );

		NXToyPhoneNumberPolicyResult delete = phone( l -> policy.deletePolicy( PHONE, l ) );
		assertEquals( NXToyRequestTag.DeletePhoneNumberPolicy.getValue(), delete.requestTag );
		assertEquals( 2, phone( l -> policy.getPolicy( activity, PHONE, l ) ).result.isSubscription );
	}

	@Test
	public void refusedValuesComeBackWithTheServersCode()
	{
		int invalid = NXToyErrorCode.INVALID_ARGS.getCode();
		NXPPolicyManager manager = policyOfVersion( 1 );
		// "1990" is shorter than the six-digit birthdays above; the refusal still carries a policy
		// entry of type 3.
		NXToyFundsSettlementPolicyResult fundsV1 = funds( l -> manager.getFundsSettlementPolicy().putPolicy( activity, "1990", l ) );
		assertEquals( invalid, fundsV1.errorCode );
		assertEquals( 3, fundsV1.result.policy.getType() );
		assertEquals( invalid, phone( l -> manager.getPhoneNumberPolicy().putPolicy( "phone", l ) ).errorCode );

		// The return value is dropped: only the preference write matters, and the same manager is
		// expected to follow version 2 afterwards, as the GetPolicyList tag checked at the end of
		// this test shows.
		policyOfVersion( 2 );
		assertEquals( invalid, funds( l -> manager.getFundsSettlementPolicy().putPolicy( activity, "209913", l ) ).errorCode );
		// An empty phone number is refused with INVALID_ARGS as well.
		NXToyPhoneNumberPolicyResult phoneV2 = phone( l -> manager.getPhoneNumberPolicy().putPolicy( "", l ) );
		assertEquals( invalid, phoneV2.errorCode );

		// V2's get passes on the has-policy failure (here a token that cannot be renewed) as it is.
		NXToySessionManager.getInstance().getSession().setNPToken( "unknown" );
		NXToySessionManager.getInstance().getSession().setUMKey( "unknown" );
		NXToyPhoneNumberPolicyResult signedOut = phone( l -> manager.getPhoneNumberPolicy().getPolicy( activity, PHONE, l ) );
		assertEquals( NXToyErrorCode.INVALID_NETWORK.getCode(), signedOut.errorCode );
		// The tag is that of the policy-list request, so the listener can tell which step failed.
		assertEquals( NXToyRequestTag.GetPolicyList.getValue(), signedOut.requestTag );
	}

	private static NXPPolicyManager policyOfVersion( int version )
	{
		// Writes the version the policy calls will be made under, then returns the manager from
		// getInstance.
		NXToyCommonPreferenceController.getInstance().setPolicyApiVer( version );
		return NXPPolicyManager.getInstance();
	}

	private static NXToyFundsSettlementPolicyResult funds( Consumer<NPListener> call )
	{
		// The cast throws ClassCastException if the listener is given a result of another type,
		// which fails the test.
		return (NXToyFundsSettlementPolicyResult) await( call );
	}

	private static NXToyPhoneNumberPolicyResult phone( Consumer<NPListener> call )
	{
		return (NXToyPhoneNumberPolicyResult) await( call );
	}

	/** Calls with a listener and waits for its result, idling the main looper (Volley answers there). */
	private static NXToyResult await( Consumer<NPListener> call )
	{
		// Gives the listener a place to write the result that the loop below reads.
		AtomicReference<NXToyResult> result = new AtomicReference<>();
		call.accept( result::set );
		// At most 500 rounds of idling the main looper and sleeping 10 ms, about 5 s plus idle
		// time, stopping as soon as a result is set.
		for ( int i = 0; i < 500 && result.get() == null; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			try
			{
				Thread.sleep( 10 );
			}
			catch ( InterruptedException e )
			{
				// Wraps the interrupt in an unchecked exception so the test fails instead of
				// waiting on.
				throw new IllegalStateException( e );
			}
		}
		// A null after all rounds fails with "no answer" instead of handing null to a caller that
		// would dereference it.
		assertTrue( "no answer", result.get() != null );
		return result.get();
	}
}
