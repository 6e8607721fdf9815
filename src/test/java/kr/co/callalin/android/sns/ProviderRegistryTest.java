/*
 * Checks, under Robolectric, that starting the app through the harness fills the provider registry
 * with one plugin per login type whose SDK is present, and that the SDK's disposal both empties
 * the registry and disconnects providers that were logged in. The single test reads the registry
 * singleton after Harness.start. It compares the provider class for each type and checks the
 * shared Naver entry, the absent VKontakte entry and the SNS list. It then logs two providers in
 * before disposing, so the disconnect can be observed on objects obtained before disposal.
 */
package kr.co.callalin.android.sns;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import kr.co.callalin.android.sns.apple.NXPAppleSignIn;
import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.facebook.NPFacebook;
import kr.co.callalin.android.sns.google.NPGoogleGame;
import kr.co.callalin.android.sns.google.NPGoogleSignIn;
import kr.co.callalin.android.sns.naver.NPNaverChannel;
import kr.co.callalin.android.sns.nxarena.NXPArena;
import kr.co.callalin.android.sns.nxcom.NPNexonCom;
import kr.co.callalin.android.sns.nxnet.NPNexonNet;
import kr.co.callalin.mdev.android.util.NXPDisposalUtil;
import kr.co.callalin.npaccount.auth.NXPProviderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class ProviderRegistryTest
{
	@Test
	public void theStartRegistersEachProviderWhoseSdkIsPresentAndTeardownLogsOutTheConnectedOnes()
	{
		MainActivity activity = Harness.start();
		NXPProviderManager manager = NXPProviderManager.getInstance();

		// Each row pairs a login type with the provider class expected for it; each row is looked
		// up on its own, so row order does not matter.
		Object[][] expected = { { NXToyLoginType.LoginTypeFaceBook, NPFacebook.class }, { NXToyLoginType.LoginTypeTwitter, kr.co.callalin.android.sns.twitter.NPTwitter.class },
				{ NXToyLoginType.LoginTypeGameCenter, NPGoogleGame.class }, { NXToyLoginType.LoginTypeGoogle, NPGoogleSignIn.class },
				{ NXToyLoginType.LoginTypeNaver, NPNaverChannel.class }, { NXToyLoginType.LoginTypeNXCom, NPNexonCom.class },
				{ NXToyLoginType.LoginTypeEmail, NPEmail.class }, { NXToyLoginType.LoginTypeNXNet, NPNexonNet.class },
				{ NXToyLoginType.LoginTypeNXArena, NXPArena.class }, { NXToyLoginType.LoginTypeApple, NXPAppleSignIn.class } };
		for ( Object[] entry : expected )
		{
			// The type's name is the failure message, so a mismatch names its row; a type with no
			// provider fails here with a NullPointerException from getClass rather than an
			// assertion.
			assertEquals( entry[0].toString(), entry[1], manager.getProvider( ( (NXToyLoginType) entry[0] ).getValue() ).getClass() );
		}
		// One Naver provider serves both Naver types; VKontakte's SDK is not there.
		assertSame( manager.getProvider( NXToyLoginType.LoginTypeNaver.getValue() ), manager.getProvider( NXToyLoginType.LoginTypeNaverChannel.getValue() ) );
		// A null answer means no provider is registered for that type.
		assertNull( manager.getProvider( NXToyLoginType.LoginTypeVKontakte.getValue() ) );
		// List equality checks order and count, so the SNS list must hold exactly Facebook then
		// Twitter.
		assertEquals( Arrays.asList( manager.getFacebookProvider(), manager.getTwitterProvider() ), manager.getAllSNSList() );
		assertSame( manager.getGoogleGameProvider(), manager.getProvider( NXToyLoginType.LoginTypeGameCenter.getValue() ) );

		NPAuthPlugin facebook = manager.getFacebookProvider();
		NPAuthPlugin google = manager.getProvider( NXToyLoginType.LoginTypeGoogle.getValue() );
		// The login answers are ignored; the next assertion reads isConnected right away, so both
		// logins must complete before login returns.
		facebook.login( activity, ( code, message, bundle ) -> { } );
		google.login( activity, ( code, message, bundle ) -> { } );
		assertTrue( facebook.isConnected() && google.isConnected() );

		// The SDK's disposal tears the registry down.
		assertTrue( NXPDisposalUtil.disposeToyInstance() );
		assertFalse( facebook.isConnected() );
		assertFalse( google.isConnected() );
		// The manager obtained before disposal still answers lookups, but it no longer holds a
		// provider for the type.
		assertNull( manager.getProvider( NXToyLoginType.LoginTypeFaceBook.getValue() ) );
	}
}
