/*
 * Checks that an install-referrer broadcast aimed at NXPInstallReferrerReceiver on a started
 * MainActivity is passed on to AttributionReferrerReceiver with its referrer extra unchanged.
 */
package com.callalin.platform;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.referrer.AttributionReferrerReceiver;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class InstallReferrerTest
{
	@Test
	public void referrerBroadcastReachesTheReceiversNamedInMetaData()
	{
		MainActivity activity = Harness.start();
		// The list is read through a static getter, so the count is taken first and only the
		// intent this broadcast adds is checked: with before = 3, the size must become 4 and the
		// new intent must sit at index 3.
		int before = AttributionReferrerReceiver.getReceived().size();

		// The Play Store's broadcast, delivered to the declared receiver as Android delivers it.
		Intent intent = new Intent( "com.android.vending.INSTALL_REFERRER" )
				.setComponent( new ComponentName( activity, NXPInstallReferrerReceiver.class ) )
				.putExtra( "referrer", "utm_source=test" );
		activity.sendBroadcast( intent );
		// sendBroadcast only queues the delivery, so the receivers run when the main looper is
		// idled here; without this the count would not have grown yet.
		shadowOf( Looper.getMainLooper() ).idle();

		List<Intent> received = AttributionReferrerReceiver.getReceived();
		assertEquals( before + 1, received.size() );
		assertEquals( "utm_source=test", received.get( before ).getStringExtra( "referrer" ) );
	}
}
