/*
 * Checks the FCM services built through Robolectric's service controller. It covers token storage
 * and registration with the stub push server, the result codes given to the native listener, and
 * the routing of incoming messages. Routing to Unity, the tray or both depends on the power
 * manager's interactive flag, which background turns off. It also depends on manifest meta-data,
 * which tests edit in place. Notifications are read back through posted, and clicks are read from
 * the SDK's log lines.
 */
package kr.co.callalin.npaccount.gcm;

import static com.callalin.testing.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.PushPaths;
import com.callalin.testing.Harness;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kr.co.callalin.npaccount.push.NXPPush;

/** The FCM services, built as Android builds them and handed messages as Firebase hands them. */
@RunWith( RobolectricTestRunner.class )
public class FcmMessagingTest
{
	private MainActivity activity;
	private NotificationManager notifications;

	@Before
	public void setUp()
	{
		activity = Harness.start();
		notifications = (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE );
	}

	@Test
	public void newTokenIsStoredAndRegistered()
	{
		// Builds and creates the service as the platform would, then hands it a token directly.
		Robolectric.buildService( NXPFcmMessagingService.class ).create().get().onNewToken( "fcm-token-1" );

		assertEquals( "fcm-token-1", new NPFcmUtil().getRegistrationToken( activity ) );
		// Registration is asynchronous, so the test waits until the stub server holds a device
		// entry for this token.
		await( () -> PushPaths.device( "fcm-token-1" ) != null );
		assertEquals( "/sdk/push/register", PushPaths.device( "fcm-token-1" ).get( "path" ).getAsString() );
		assertEquals( NXPApplicationConfigManager.getInstance().getServiceId(), PushPaths.device( "fcm-token-1" ).get( "svcID" ).getAsString() );
	}

	@Test
	public void pushVersionTwoSendsTheTokenRequest() throws Exception
	{
		// Editing the package's meta-data in place sets push version 2 for the calls that follow.
		shadowOf( activity.getPackageManager() ).getInternalMutablePackageInfo( activity.getPackageName() ).applicationInfo.metaData
				.putInt( "com.callalin.platform.push.version", 2 );
		Robolectric.buildService( NXPFcmMessagingService.class ).create().get().onNewToken( "fcm-token-2" );

		await( () -> PushPaths.device( "fcm-token-2" ) != null );
		// Version 2 posts to the token path with platform "1", a country field and the package
		// name as appId.
		assertEquals( "/sdk/push/token", PushPaths.device( "fcm-token-2" ).get( "path" ).getAsString() );
		assertEquals( "1", PushPaths.device( "fcm-token-2" ).get( "platform" ).getAsString() );
		assertTrue( PushPaths.device( "fcm-token-2" ).has( "country" ) );
		assertEquals( activity.getPackageName(), PushPaths.device( "fcm-token-2" ).get( "appId" ).getAsString() );
	}

	@Test
	public void registrationTellsTheNativeListenerItsResultCode()
	{
		List<Integer> codes = new ArrayList<>();
		// The listener receives one result code per request, collected in call order.
		NXPPush.registerPush( activity, "fcm-token-3", codes::add );
		await( () -> codes.size() == 1 );
		assertEquals( NXToyErrorCode.SUCCESS.getCode(), (int) codes.get( 0 ) );
		assertEquals( "/sdk/push/register", PushPaths.device( "fcm-token-3" ).get( "path" ).getAsString() );

		// version 2 without a token: the push server refuses it
		shadowOf( activity.getPackageManager() ).getInternalMutablePackageInfo( activity.getPackageName() ).applicationInfo.metaData
				.putInt( "com.callalin.platform.push.version", 2 );
		// An empty token under version 2 yields INVALID_ARGS as the second code.
		NXPPush.registerPush( activity, "", codes::add );
		await( () -> codes.size() == 2 );
		assertEquals( NXToyErrorCode.INVALID_ARGS.getCode(), (int) codes.get( 1 ) );
	}

	@Test
	public void clickedNotificationsReachThePushService()
	{
		// the SDK's debug controller app makes it log to logcat, where the push service's click shows
		PackageInfo controller = new PackageInfo();
		controller.packageName = "com.callalin.toy.controller";
		shadowOf( activity.getPackageManager() ).installPackage( controller );
		// The activity is restarted after the package is installed, and the field now points at
		// the new instance.
		activity = Harness.restart();
		background();
		NXPFcmMessagingService service = Robolectric.buildService( NXPFcmMessagingService.class ).create().get();
		// Both messages arrive in background, so each is posted, the remote one first in id order.
		service.onMessageReceived( push( "m-9", "2", "{}" ) );
		Bundle local = new Bundle();
		local.putString( "isLocalPush", "true" );
		local.putString( "meta", "{\"id\":10}" );
		service.onLocalPush( activity, local );

		// the game is started from the first, then the second is clicked while it runs; a plain intent is not handed on
		MainActivity started = Robolectric.buildActivity( MainActivity.class, shadowOf( posted().get( 0 ).contentIntent ).getSavedIntent() ).setup().get();
		android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		// This intent has no click extra; the await below needs exactly two click entries, so it
		// must add none.
		instrumentation.callActivityOnNewIntent( started, new Intent( activity, MainActivity.class ) );
		instrumentation.callActivityOnNewIntent( started, shadowOf( posted().get( 1 ).contentIntent ).getSavedIntent() );
		// The second entry must be the local push, recognised by its meta.
		await( () -> clicks().size() == 2 && clicks().get( 1 ).contains( "meta={\"id\":10}" ) );
		assertTrue( clicks().get( 0 ).contains( "google.message_id=m-9" ) );
	}

	@Test
	public void backgroundPushGoesToTheTrayWithItsClickIntent()
	{
		background();
		NXPFcmMessagingService service = Robolectric.buildService( NXPFcmMessagingService.class ).create().get();
		service.onMessageReceived( push( "m-1", "2", "{\"tab\":\"shop\"}" ) );
		// The first message, type 2, should open the launcher activity; the second, type 0 with
		// openStore, the store page.
		service.onMessageReceived( push( "m-2", "0", "{\"openStore\":true}" ) );

		List<Notification> posted = posted();
		assertEquals( 2, posted.size() );
		Notification launcher = posted.get( 0 );
		// The channel id is the service id followed by _general_default.
		assertEquals( NXPApplicationConfigManager.getInstance().getServiceId() + "_general_default", launcher.getChannelId() );
		assertEquals( "Hello", launcher.extras.getCharSequence( Notification.EXTRA_TITLE ).toString() );
		// no colour in the manifest: the SDK's own
		assertEquals( 0xff0aa0d2, launcher.color );
		Intent click = shadowOf( launcher.contentIntent ).getSavedIntent();
		assertEquals( MainActivity.class.getName(), click.getComponent().getClassName() );
		// The click intent carries the message data under the SDK's extra key, including sender
		// and message id.
		Bundle extra = click.getBundleExtra( NXPBaseFcmMessagingService.TOY_PUSH_CLICK_EVENT_EXTRA );
		assertEquals( "9001", extra.getString( "senderNPSN" ) );
		assertEquals( "m-1", extra.getString( "google.message_id" ) );

		Intent store = shadowOf( posted.get( 1 ).contentIntent ).getSavedIntent();
		assertEquals( Intent.ACTION_VIEW, store.getAction() );
		assertEquals( "market://details?id=com.callalin.spw.global", store.getDataString() );
		// two in the tray: the group summary joins them
		assertTrue( shadowOf( notifications ).getNotification( NXPBaseFcmMessagingService.NOTIFICATION_GROUP_SUMMARY_ID ) != null );
	}

	@Test
	public void foregroundPushGoesToUnityAndOtherGroupsAreDropped()
	{
		// UnityPlayer's sent list persists across tests, so counts are taken relative to its size
		// here.
		int sent = UnityPlayer.getSentMessages().size();
		NXPBaseFcmMessagingService service = Robolectric.buildService( NXPBaseFcmMessagingService.class ).create().get();
		service.onMessageReceived( push( "m-3", "2", "{\"tab\":\"mail\"}" ) );
		// The screen is interactive by default: type 2 goes to Unity and type 3 is dropped, so one
		// message is sent and nothing is posted.
		service.onMessageReceived( push( "m-4", "3", "{\"tab\":\"other\"}" ) );

		List<String[]> messages = UnityPlayer.getSentMessages();
		assertEquals( sent + 1, messages.size() );
		assertEquals( "NPAccount", messages.get( sent )[0] );
		assertEquals( "OnReceiveNotification", messages.get( sent )[1] );
		assertEquals( "{\"tab\":\"mail\"}", messages.get( sent )[2] );
		assertTrue( posted().isEmpty() );

		// a forced message is also posted
		service.onMessageReceived( push( "m-5", "2", "{\"force\":true}" ) );
		// Still interactive, yet force both sends to Unity and posts one notification.
		assertEquals( sent + 2, UnityPlayer.getSentMessages().size() );
		assertEquals( 1, posted().size() );

		// the manifest's engine service does the same
		Robolectric.buildService( NXPFcmMessagingService.class ).create().get().onMessageReceived( push( "m-8", "2", "{\"tab\":\"gift\"}" ) );
		assertEquals( "{\"tab\":\"gift\"}", UnityPlayer.getSentMessages().get( sent + 2 )[2] );
		assertEquals( 1, posted().size() );

		background();
		// In background a type 3 message is still dropped, so the tray keeps only the forced
		// notification.
		service.onMessageReceived( push( "m-6", "3", "{}" ) );
		assertEquals( 1, posted().size() );
	}

	@Test
	public void otherPayloadsFollowTheManifestFlag() throws Exception
	{
		int sent = UnityPlayer.getSentMessages().size();
		// A payload without msgType or meta is ignored until the manifest flag below is set.
		RemoteMessage other = new RemoteMessage.Builder( "sender@fcm" ).setMessageId( "m-7" )
				.addData( "title", "Offer" ).addData( "message", "Free gems" ).build();
		NXPFcmMessagingService service = Robolectric.buildService( NXPFcmMessagingService.class ).create().get();
		service.onMessageReceived( other );
		assertEquals( sent, UnityPlayer.getSentMessages().size() );
		assertTrue( posted().isEmpty() );

		shadowOf( activity.getPackageManager() ).getInternalMutablePackageInfo( activity.getPackageName() ).applicationInfo.metaData
				.putBoolean( "useTapjoyNoti", true );
		service.onMessageReceived( other );
		// With the flag on, the payload goes to Unity under OnMessageReceived as a string
		// containing its data.
		assertEquals( "OnMessageReceived", UnityPlayer.getSentMessages().get( sent )[1] );
		assertTrue( UnityPlayer.getSentMessages().get( sent )[2].contains( "\"message\":\"Free gems\"" ) );

		background();
		service.onMessageReceived( other );
		// In background the same payload is posted, with its message field as the text.
		assertEquals( "Free gems", posted().get( 0 ).extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );
	}

	private static RemoteMessage push( String id, String type, String meta )
	{
		// Every SDK-style push here has sender 9001, title Hello and body World; only id, type and
		// meta vary.
		return new RemoteMessage.Builder( "sender@fcm" ).setMessageId( id ).addData( "senderNPSN", "9001" ).addData( "msgType", type )
				.addData( "title", "Hello" ).addData( "body", "World" ).addData( "meta", meta ).build();
	}

	private void background()
	{
		// Marks the screen non-interactive, the state these tests use as background.
		shadowOf( (PowerManager) activity.getSystemService( Context.POWER_SERVICE ) ).setIsInteractive( false );
	}

	/** The bundles the push service logged as clicked. */
	private static List<String> clicks()
	{
		List<String> clicks = new ArrayList<>();
		// Only lines under the SDK tag that mention pushClickEvent count, kept in log order.
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "[ToyLog]" ) )
		{
			if ( item.msg.contains( "pushClickEvent" ) )
			{
				clicks.add( item.msg );
			}
		}
		return clicks;
	}

	/** The posted notifications, in order, without the group summary. */
	private List<Notification> posted()
	{
		List<StatusBarNotification> active = new ArrayList<>( Arrays.asList( notifications.getActiveNotifications() ) );
		// Sorted by notification id, which the tests read as posting order.
		active.sort( Comparator.comparingInt( StatusBarNotification::getId ) );
		List<Notification> posted = new ArrayList<>();
		for ( StatusBarNotification notification : active )
		{
			// The group summary is skipped so indexes refer to real messages only.
			if ( notification.getId() != NXPBaseFcmMessagingService.NOTIFICATION_GROUP_SUMMARY_ID )
			{
				posted.add( notification.getNotification() );
			}
		}
		return posted;
	}
}
