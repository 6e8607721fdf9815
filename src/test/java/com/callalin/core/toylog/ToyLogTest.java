/*
 * Checks the two loggers that ToyLog feeds through NXToyLogManager, running under Robolectric: a
 * logcat logger that is enabled once a package with the controller app's name is installed, and a
 * plex logger that turns records into buffered JSON POST requests. Both tests start the app
 * through Harness first. Records reach logcat or the plex buffer asynchronously. So awaitLog polls
 * ShadowLog while idling the main looper, and bufferedRecord reads the buffer in a task submitted
 * to the logger's own executor, which runs after the records queued before it. Private fields are
 * read by reflection through field.
 */
package com.callalin.core.toylog;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.toylog.constant.NXToyIntegrationTestCode;
import com.callalin.core.toylog.logger.NXToyLogger;
import com.callalin.core.toylog.logger.NXToyPlexLogger;
import com.callalin.core.toylog.model.NXToyLogRequest;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class ToyLogTest
{
	@Test
	public void logcatLoggerPrintsWhenControllerAppIsInstalled() throws Exception
	{
		MainActivity activity = Harness.start();
		PackageInfo controller = new PackageInfo();
		controller.packageName = "com.callalin.toy.controller";
		// The controller package is installed before setupLogcatLogger is handed this package
		// manager; the next assertion expects the logger to be enabled afterwards.
		shadowOf( activity.getPackageManager() ).installPackage( controller );

		ToyLog.setupLogcatLogger( activity.getPackageManager() );
		assertTrue( NXToyLogManager.getInstance().isEnabledLogcatLogger() );

		// The arguments after the message pair up as key and value. The checks below expect the
		// int 2 to appear as the quoted string "2", and the test code's name to appear in angle
		// brackets before the message.
		ToyLog.it( NXToyIntegrationTestCode.GetSNSFriendList, "logcat line", "filterType", 2 );
		ShadowLog.LogItem item = awaitLog( "logcat line" );
		assertEquals( Log.INFO, item.type );
		assertTrue( item.msg, item.msg.startsWith( "<GetSNSFriendList> logcat line " ) );
		assertTrue( item.msg, item.msg.contains( "\"filterType\": \"2\"" ) );

		// A plain line has no test code, and an empty message is dropped.
		ToyLog.e( "" );
		ToyLog.e( "plain line" );
		item = awaitLog( "plain line" );
		assertEquals( Log.ERROR, item.type );
		// With no test code, the line starts with a space where the bracketed name would be, and a
		// parenthesised part follows the message.
		assertTrue( item.msg, item.msg.startsWith( " plain line (" ) );
	}

	@Test
	public void plexLoggerBuildsAndBuffersRecords() throws Exception
	{
		Harness.start();
		NXToyPlexLogger plexLogger = (NXToyPlexLogger) ( (Map<?, ?>) field( NXToyLogManager.getInstance(), "loggers" ) )
				.get( NXToyPlexLogger.class );

		// The logger outlives each test in this JVM; a full buffer (the suite's earlier records) takes no DEBUG record.
		( (ExecutorService) field( plexLogger, "scheduledExecutorService" ) ).submit( () -> {
			( (List<?>) field( plexLogger, "logBuffer" ) ).clear();
			// The clear runs on the logger's executor and get() waits for it, so no queued record
			// can land between the clear and the records below.
			return null;
		} ).get();
		// The arguments after the message pair up as key and value; the checks below expect the
		// password value masked as hidden and the mail value changed so the local part no longer
		// shows.
		ToyLog.d( "plex record", "password", "secret", "mail", "user1234@example.com" );
		// The dd variant is expected to leave nothing in the plex buffer; the null check below
		// confirms it.
		ToyLog.dd( "develop record" );

		NXToyLogRequest record = bufferedRecord( plexLogger, "plex record" );
		assertNotNull( record );
		assertNull( bufferedRecord( plexLogger, "develop record" ) );
		assertFalse( record.isSentLog() );

		// The record's log text is a single JSON object holding the masked fields, the level, the
		// log type, this install's uuid and the service ID.
		JsonObject json = new JsonParser().parse( record.getToyLog().getLog() ).getAsJsonObject();
		assertEquals( "hidden", json.get( "password" ).getAsString() );
		assertFalse( json.get( "mail" ).getAsString().contains( "user1234" ) );
		assertEquals( "DEBUG", json.get( "logLevel" ).getAsString() );
		assertEquals( "toy.sdk.aos-debug", json.get( "log_type" ).getAsString() );
		assertEquals( NXToyCommonPreferenceController.getInstance().getUUID(), json.get( "uuid" ).getAsString() );
		assertEquals( "2001", json.get( "serviceID" ).getAsString() );
		assertFalse( json.has( "integrationTestCode" ) );

		// The request is built from the same record: its POST body is exactly the log text, sent
		// as JSON at normal priority.
		Request<?> request = record.getVolleyByteArrayRequest();
		assertEquals( Request.Method.POST, request.getMethod() );
		assertEquals( record.getToyLog().getLog(), new String( request.getBody() ) );
		assertEquals( "application/json", request.getBodyContentType() );
		assertEquals( Request.Priority.NORMAL, request.getPriority() );
	}

	/**
	 * Makes up to 200 passes, 10 ms apart, over the [ToyLog] tag and returns the first item whose
	 * message contains the text; each pass idles the main looper so work posted to it can print.
	 */
	private static ShadowLog.LogItem awaitLog( String text ) throws InterruptedException
	{
		for ( int i = 0; i < 200; i++ )
		{
			for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "[ToyLog]" ) )
			{
				if ( item.msg.contains( text ) )
				{
					return item;
				}
			}
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		throw new AssertionError( "not printed: " + text );
	}

	/** Reads the buffer on the logger's own executor thread, after the records queued before. */
	private static NXToyLogRequest bufferedRecord( NXToyLogger logger, final String message ) throws Exception
	{
		final List<?> buffer = (List<?>) field( logger, "logBuffer" );
		ExecutorService executor = (ExecutorService) field( logger, "scheduledExecutorService" );
		return executor.submit( () -> {
			// Copying the buffer first means the loop walks a snapshot; a record matches on its
			// message field as serialised with no space after the colon.
			for ( Object record : new ArrayList<>( buffer ) )
			{
				NXToyLogRequest logRequest = (NXToyLogRequest) record;
				if ( logRequest.getToyLog().getLog().contains( "\"message\":\"" + message + "\"" ) )
				{
					return logRequest;
				}
			}
			return null;
		} ).get();
	}

	/**
	 * getDeclaredField only sees fields declared on the owner's runtime class itself; an inherited
	 * field throws NoSuchFieldException.
	 */
	private static Object field( Object owner, String name ) throws ReflectiveOperationException
	{
		Field field = owner.getClass().getDeclaredField( name );
		field.setAccessible( true );
		return field.get( owner );
	}
}
