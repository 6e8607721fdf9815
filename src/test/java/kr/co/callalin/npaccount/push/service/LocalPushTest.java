/*
 * Sends commands to ToyLocalPushService by calling onHandleIntent directly, then checks the alarms
 * it set, the notifications it stored and what happens when an alarm fires. Each notification is
 * given as JSON built by the helpers, and its alarm is found by the pending intent's action, which
 * equals the notification id as text. pushType 0 is expected to fire at a given date, 1 after a
 * delay and 2 about 5 seconds from now. A fired alarm is expected to reach the Unity game while
 * the device is interactive and the notification tray when it is not.
 */
package kr.co.callalin.npaccount.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.util.SparseArray;

import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import kr.co.callalin.mdev.android.push.local.NPNotificationData;
import kr.co.callalin.npaccount.gcm.NXPBaseFcmMessagingService;

/** Local pushes through ToyLocalPushService, as the game sends it commands, and the alarm that shows them. */
@RunWith( RobolectricTestRunner.class )
public class LocalPushTest
{
	private MainActivity activity;
	private ToyLocalPushService service;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp()
	{
		activity = Harness.start();
		// The service is created once per test and its commands run on the test thread through
		// run.
		service = Robolectric.buildIntentService( ToyLocalPushService.class ).create().get();
		alarms = shadowOf( (AlarmManager) activity.getSystemService( Context.ALARM_SERVICE ) );
	}

	@Test
	public void dispatchAtATimeAfterADelayNowAndAsAList()
	{
		long now = System.currentTimeMillis();
		// Id 1 fires at a date, id 2 after 1 h 30 min, id 3 now; ids 4 and 5 arrive as one
		// base64-encoded list.
		run( command( ToyLocalPushService.DISPATCH_COMMAND ).putExtra( ToyLocalPushService.KEY_NOTIFICATION_DATA,
				data( 1, 0, "{year:2030,month:5,day:6,hour:7,minute:8,sec:9}", "At", "at a time" ) ) );
		run( command( ToyLocalPushService.DISPATCH_COMMAND ).putExtra( ToyLocalPushService.KEY_NOTIFICATION_DATA,
				data( 2, 1, "{hour:1,minute:30}", "Later", "in 90 minutes" ) ) );
		run( command( ToyLocalPushService.DISPATCH_COMMAND ).putExtra( ToyLocalPushService.KEY_NOTIFICATION_DATA,
				data( 3, 2, "null", "Now", "now" ) ) );
		run( command( ToyLocalPushService.DISPATCH_LIST_COMMAND ).putExtra( ToyLocalPushService.KEY_NOTIFICATION_BASE64_ENCODED, true )
				.putExtra( ToyLocalPushService.KEY_NOTIFICIATON_DATA_LIST, "[" + encoded( 4, "Four", "4" ) + ","
						+ encoded( 5, "Five", "5" ) + "]" ) );

		Calendar at = Calendar.getInstance();
		// The JSON month 5 is compared with Calendar.MAY, so the service reads months as 1 to 12;
		// set keeps the current milliseconds, hence comparing whole seconds.
		at.set( 2030, Calendar.MAY, 6, 7, 8, 9 );
		assertEquals( at.getTimeInMillis() / 1000, trigger( 1 ) / 1000 );
		// 90 minutes is 5,400,000 ms added to the time the test started, allowed within 3 s by
		// assertNear.
		assertNear( now + 90 * 60 * 1000, trigger( 2 ) );
		// pushType 2 is expected 5 s after now, for single and listed notifications alike.
		assertNear( now + 5000, trigger( 3 ) );
		assertNear( now + 5000, trigger( 5 ) );

		SparseArray<NPNotificationData> stored = ToyLocalPushService.getLocalNotifications( activity );
		// The store keeps all five notifications, keyed by id.
		assertEquals( 5, stored.size() );
		// the delay is stored as the absolute time it came to
		NPNotificationData later = stored.get( 2 );
		Calendar laterAt = Calendar.getInstance();
		laterAt.setTimeInMillis( trigger( 2 ) );
		// A delayed notification is stored as pushType 0 with the month and minute of its trigger
		// time, the month again 1-based.
		assertEquals( 0, later.pushType );
		assertEquals( laterAt.get( Calendar.MONTH ) + 1, later.time.month );
		assertEquals( laterAt.get( Calendar.MINUTE ), later.time.minute );
		assertEquals( "Four", stored.get( 4 ).title );
		assertEquals( "5", stored.get( 5 ).message );
		// The base64 meta is stored decoded.
		assertEquals( "{\"id\":5}", stored.get( 5 ).meta );
	}

	@Test
	public void cancelOneAListAllAndClearTheStore()
	{
		for ( int id = 1; id <= 4; id++ )
		{
			run( command( ToyLocalPushService.DISPATCH_COMMAND ).putExtra( ToyLocalPushService.KEY_NOTIFICATION_DATA,
					data( id, 2, "null", "T" + id, "M" + id ) ) );
		}
		// Each id gets its own alarm, four in all.
		assertEquals( 4, alarms.getScheduledAlarms().size() );

		run( command( ToyLocalPushService.CANCEL_COMMAND ).putExtra( ToyLocalPushService.KEY_NOTIFICATION_ID, 1 ) );
		// Cancelling removes the alarm but keeps the stored entry, with its time cleared to null.
		assertEquals( -1, trigger( 1 ) );
		assertNull( ToyLocalPushService.getLocalNotifications( activity ).get( 1 ).time );

		run( command( ToyLocalPushService.CANCEL_LIST_COMMAND ).putExtra( ToyLocalPushService.KEY_NOTIFICATION_IDS, new int[] { 2, 3 } ) );
		assertEquals( 1, alarms.getScheduledAlarms().size() );
		// Cancelling a list also keeps all four stored entries; only clearLocalNotifications
		// empties the store.
		assertEquals( 4, ToyLocalPushService.getLocalNotifications( activity ).size() );

		run( command( ToyLocalPushService.CANCEL_ALL_COMMAND ) );
		assertEquals( 0, alarms.getScheduledAlarms().size() );

		ToyLocalPushService.clearLocalNotifications( activity );
		assertEquals( 0, ToyLocalPushService.getLocalNotifications( activity ).size() );
	}

	@Test
	public void alarmShowsTheNotification()
	{
		run( command( ToyLocalPushService.DISPATCH_COMMAND ).putExtra( ToyLocalPushService.KEY_NOTIFICATION_DATA,
				data( 8, 2, "null", "Daily", "Your reward waits" ) ) );
		run( command( ToyLocalPushService.DISPATCH_COMMAND ).putExtra( ToyLocalPushService.KEY_NOTIFICATION_DATA,
				data( 9, 2, "null", "Event", "Starts now" ) ) );

		// in the foreground the Unity game gets the meta
		int sent = UnityPlayer.getSentMessages().size();
		// Messages already sent are counted first, so only the one from this alarm is checked.
		alarms.fireAlarm( alarm( 8 ) );
		shadowOf( Looper.getMainLooper() ).idle();
		List<String[]> messages = UnityPlayer.getSentMessages();
		assertEquals( sent + 1, messages.size() );
		// Index 1 of the sent message holds the method name and index 2 the meta.
		assertEquals( "OnReceiveNotification", messages.get( sent )[1] );
		assertEquals( "{\"id\":8}", messages.get( sent )[2] );

		// in the background it goes to the tray, with the local click extra
		shadowOf( (PowerManager) activity.getSystemService( Context.POWER_SERVICE ) ).setIsInteractive( false );
		// With the device not interactive, an alarm posts a notification instead.
		alarms.fireAlarm( alarm( 9 ) );
		shadowOf( Looper.getMainLooper() ).idle();
		NotificationManager manager = (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE );
		Notification notification = shadowOf( manager ).getAllNotifications().get( 0 );
		assertEquals( "Event", notification.extras.getCharSequence( Notification.EXTRA_TITLE ).toString() );
		assertEquals( "Starts now", notification.extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );
		// The meta travels in a bundle extra on the notification's content intent.
		Bundle extra = shadowOf( notification.contentIntent ).getSavedIntent()
				.getBundleExtra( NXPBaseFcmMessagingService.TOY_LOCAL_PUSH_CLICK_EVENT_EXTRA );
		assertEquals( "{\"id\":9}", extra.getString( NXPBaseFcmMessagingService.KEY_META ) );
	}

	private Intent command( int command )
	{
		return new Intent( activity, ToyLocalPushService.class ).putExtra( ToyLocalPushService.KEY_COMMAND, command );
	}

	/** Runs the command as the service's worker thread does. */
	private void run( Intent intent )
	{
		// Calling onHandleIntent directly keeps each command synchronous, so assertions can follow
		// it at once.
		service.onHandleIntent( intent );
	}

	/** The game's JSON of a notification whose meta is {"id":id}. */
	private static String data( int id, int pushType, String time, String title, String message )
	{
		// In Java source "{\\\"id\\\":" becomes {\"id\": inside the single-quoted JSON string,
		// which parses back to {"id":8} for id 8.
		return json( id, pushType, time, title, message, "{\\\"id\\\":" + id + "}" );
	}

	/** The same, due now, with its texts in base64. */
	private static String encoded( int id, String title, String message )
	{
		// All three texts are base64, so they need no escaping inside the JSON; pushType 2 makes
		// them due now.
		return json( id, 2, "null", base64( title ), base64( message ), base64( "{\"id\":" + id + "}" ) );
	}

	private static String json( int id, int pushType, String time, String title, String message, String meta )
	{
		// Keys are unquoted, strings single-quoted and time inserted raw, so "null" becomes a JSON
		// null; the service's parser is expected to accept this lenient form.
		return "{notificationID:" + id + ",pushType:" + pushType + ",time:" + time + ",title:'" + title + "',message:'" + message
				+ "',meta:'" + meta + "'}";
	}

	private static String base64( String text )
	{
		// NO_WRAP keeps the base64 on one line so it fits in a JSON string.
		return Base64.encodeToString( text.getBytes( StandardCharsets.UTF_8 ), Base64.NO_WRAP );
	}

	private ShadowAlarmManager.ScheduledAlarm alarm( int id )
	{
		for ( ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms() )
		{
			// Alarms are told apart by their intent's action, which holds the notification id as
			// text.
			if ( String.valueOf( id ).equals( shadowOf( alarm.operation ).getSavedIntent().getAction() ) )
			{
				return alarm;
			}
		}
		return null;
	}

	private long trigger( int id )
	{
		ShadowAlarmManager.ScheduledAlarm alarm = alarm( id );
		// -1 stands for no alarm, which the cancel test checks for.
		return alarm == null ? -1 : alarm.getTriggerAtMs();
	}

	private static void assertNear( long expected, long actual )
	{
		// Times may differ by under 3 s, covering the time the commands take to run.
		assertTrue( expected + " ~ " + actual, Math.abs( expected - actual ) < 3000 );
	}
}
