/*
 * Checks what starting MainActivity sets up and that its callbacks reach the SDK. Starting must
 * create the common preferences for service 2001 with a uuid, locale and country, and add their
 * name to the set kept in the default preferences. The uuid must survive a restart. The test then
 * sends a new intent, an activity result and a permission result, and waits for the [ToyLog] lines
 * showing that each one was passed on.
 */
package com.callalin.spw.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class StartTest
{
	@Test
	public void startSetsUpSdkAndHandsCallbacksToNPAccount() throws Exception
	{
		// The SDK's debug controller app is installed, so the SDK also writes its log to logcat.
		PackageInfo controller = new PackageInfo();
		controller.packageName = "com.callalin.toy.controller";
		shadowOf( org.robolectric.RuntimeEnvironment.getApplication().getPackageManager() ).installPackage( controller );

		MainActivity activity = Harness.start();

		// Set up: the common preferences of the manifest's service hold a uuid, the locale and the country.
		SharedPreferences common = activity.getSharedPreferences( "NPACommon.2001", Context.MODE_PRIVATE );
		String uuid = common.getString( "uuid", "" );
		assertFalse( uuid.isEmpty() );
		assertEquals( Locale.getDefault().toString(), common.getString( "locale", "" ) );
		assertEquals( Locale.getDefault().getCountry(), common.getString( "country", "" ) );
		assertTrue( PreferenceManager.getDefaultSharedPreferences( activity )
				.getStringSet( NXToyCommonPreferenceController.KEY_SET_NAME, null ).contains( "NPACommon.2001" ) );

		// The uuid is kept on the next launch.
		activity = Harness.restart();
		// Harness.restart gives a new activity, and the uuid must equal the one written on the
		// first start.
		assertEquals( uuid, NXToyCommonPreferenceController.getInstance().getUUID() );

		activity.onBackPressed();
		// Back is handled without finishing MainActivity.
		assertFalse( activity.isFinishing() );

		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
				.callActivityOnNewIntent( activity, new Intent( "com.callalin.test.NEW" ) );
		shadowOf( activity ).callOnActivityResult( 7, Activity.RESULT_OK, new Intent() );
		activity.onRequestPermissionsResult( 9, new String[] { "android.permission.CAMERA" }, new int[] { 0 } );

		waitForLog( "onNewIntent. intent : Intent { act=com.callalin.test.NEW" );
		// RESULT_OK is logged as -1, its value in Android, and the request codes 7 and 9 come
		// through unchanged.
		waitForLog( "onActivityResult. requestCode : 7, resultCode : -1" );
		waitForLog( "onRequestPermissionsResult. requestCode : 9, permissions : [android.permission.CAMERA], grantResults : [0]" );
	}

	/** Waits (bounded) until the SDK's logcat logger has printed a line starting with the message. */
	private static void waitForLog( String message ) throws InterruptedException
	{
		// Polls up to 200 times with a 10 ms sleep, about 2 s plus idling, running the main looper
		// each round; messages are trimmed and then matched by prefix.
		for ( int i = 0; i < 200; i++ )
		{
			for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "[ToyLog]" ) )
			{
				if ( item.msg.trim().startsWith( message ) )
				{
					return;
				}
			}
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		throw new AssertionError( "not logged: " + message );
	}
}
