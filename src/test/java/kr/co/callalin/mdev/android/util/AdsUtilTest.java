/*
 * Checks getAdvertisingIdAfterCaching when Google Play services cannot supply an id. The callback
 * must run on the main thread and carry the failure code, the GetAdId tag, a non-empty error text,
 * a null id and limit tracking set to true. A cached id is stored first so the last assertion can
 * show the failure did not overwrite it.
 */
package kr.co.callalin.mdev.android.util;

import android.os.Looper;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.NXToyAdIdResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class AdsUtilTest
{
	@Test
	public void advertisingIdAnswersOnTheMainThreadWithPlayServicesFailure() throws InterruptedException
	{
		MainActivity activity = Harness.start();
		NXToyCommonPreferenceController.getInstance().setAdvertisingId( "cached-id" );
		List<NXToyResult> results = new ArrayList<>();
		List<Thread> threads = new ArrayList<>();
		// The listener records each result together with the thread it ran on.
		NXAdsUtil.getAdvertisingIdAfterCaching( activity, result -> {
			results.add( result );
			threads.add( Thread.currentThread() );
		} );
		// Gives the lookup up to about 5 s, idling the main looper so callbacks posted there can
		// run; if none arrives, results.get(0) throws.
		for ( int i = 0; i < 500 && results.isEmpty(); i++ )
		{
			Thread.sleep( 10 );
			shadowOf( Looper.getMainLooper() ).idle();
		}

		// No Play services here: the failure code, no id, and the cached id is kept.
		NXToyAdIdResult result = (NXToyAdIdResult) results.get( 0 );
		// Compares thread objects, so the callback must have run on the main looper's own thread.
		assertSame( Looper.getMainLooper().getThread(), threads.get( 0 ) );
		assertEquals( NXToyErrorCode.GOOGLE_GET_ADVERTISING_FAILED.getCode(), result.errorCode );
		assertEquals( NXToyRequestTag.GetAdId.getValue(), result.requestTag );
		assertTrue( result.errorText.length() > 0 );
		assertNull( result.result.adId );
		assertTrue( result.result.isLimitAdTrackingEnabled );
		assertEquals( "cached-id", NXAdsUtil.getCachedAdvertisingId() );
	}
}
