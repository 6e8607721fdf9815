package com.callalin.core.toylog;

import android.os.Looper;

import com.callalin.core.toylog.logger.NXToyPlexLogger;
import com.callalin.core.toylog.model.NXToyLogRequest;
import com.callalin.stubs.server.CorePaths;
import com.callalin.testing.Harness;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class TelemetryTest
{
	@Test
	public void infoIsSentAtOnceAndDebugOnTheTimedPassWhenSendingIsOn() throws Exception
	{
		Harness.start();
		NXToyPlexLogger plexLogger = (NXToyPlexLogger) ( (Map<?, ?>) field( NXToyLogManager.getInstance(), "loggers" ) )
				.get( NXToyPlexLogger.class );
		ExecutorService executor = (ExecutorService) field( plexLogger, "scheduledExecutorService" );
		// The logger outlives each test in this JVM; a full buffer (the suite's earlier records) takes no DEBUG record.
		executor.submit( () -> {
			( (List<?>) field( plexLogger, "logBuffer" ) ).clear();
			return null;
		} ).get();
		Runnable timedPass = timedPass( plexLogger );
		String debug = "debug " + UUID.randomUUID();
		String info = "info " + UUID.randomUUID();

		try
		{
			ToyLog.d( debug );
			ToyLog.i( info );
			JsonObject record = awaitRecord( info, null );
			assertEquals( "INFO", record.get( "logLevel" ).getAsString() );

			// Sending is off: the timed pass leaves the DEBUG record in the buffer, unsent.
			boolean sent = executor.submit( () -> {
				timedPass.run();
				for ( Object buffered : (List<?>) field( plexLogger, "logBuffer" ) )
				{
					NXToyLogRequest logRequest = (NXToyLogRequest) buffered;
					if ( logRequest.getToyLog().getLog().contains( debug ) )
					{
						return logRequest.isSentLog();
					}
				}
				throw new AssertionError( "not buffered: " + debug );
			} ).get();
			assertFalse( sent );

			// Sending is on: a timed pass sends it (a pass sends about 200, so it may take a few).
			ToyLog.setSendToServer( true );
			assertEquals( "DEBUG", awaitRecord( debug, () -> executor.submit( timedPass ) ).get( "logLevel" ).getAsString() );
		}
		finally
		{
			ToyLog.setSendToServer( false );
		}
	}

	/** Waits for the stand-in's telemetry path to get a record with the message, running eachRound meanwhile. */
	private static JsonObject awaitRecord( String message, Runnable eachRound ) throws InterruptedException
	{
		for ( int i = 0; i < 300; i++ )
		{
			for ( String record : CorePaths.telemetry() )
			{
				JsonObject json = JsonParser.parseString( record ).getAsJsonObject();
				if ( message.equals( json.get( "message" ).getAsString() ) )
				{
					return json;
				}
			}
			if ( eachRound != null && i % 20 == 0 )
			{
				eachRound.run();
			}
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		throw new AssertionError( "not received: " + message );
	}

	/** The logger's timed pass: the task its constructor schedules every 60 s. */
	private static Runnable timedPass( NXToyPlexLogger plexLogger ) throws Exception
	{
		for ( int i = 1; ; i++ )
		{
			Class<?> task = Class.forName( NXToyPlexLogger.class.getName() + "$" + i );
			if ( task.getEnclosingConstructor() != null )
			{
				Constructor<?> constructor = task.getDeclaredConstructor( NXToyPlexLogger.class );
				constructor.setAccessible( true );
				return (Runnable) constructor.newInstance( plexLogger );
			}
		}
	}

	private static Object field( Object owner, String name ) throws Exception
	{
		Field field = owner.getClass().getDeclaredField( name );
		field.setAccessible( true );
		return field.get( owner );
	}
}
