package com.callalin.testing;

import com.callalin.spw.global.MainActivity;

import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the program as Android does: the server stand-in, then MainActivity. */
public final class Harness
{
	public static MainActivity start()
	{
		try
		{
			com.callalin.stubs.server.StubServer.start();
		}
		catch ( java.io.IOException e )
		{
			throw new IllegalStateException( e );
		}
		// A device has an ANDROID_ID (the SDK's uuid2); Robolectric's has none until one is set.
		android.content.ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
		if ( android.provider.Settings.Secure.getString( resolver, android.provider.Settings.Secure.ANDROID_ID ) == null )
		{
			android.provider.Settings.Secure.putString( resolver, android.provider.Settings.Secure.ANDROID_ID, "5f3a9c2e81d74b60" );
		}
		return Robolectric.buildActivity( MainActivity.class ).setup().get();
	}

	/**
	 * Starts the program again as after its process was killed: the SDK's singletons are dropped
	 * through their finalizers (as the SDK's own reset does); what the app stored stays.
	 */
	public static MainActivity restart()
	{
		Class<?>[] singletons = {
				kr.co.callalin.npaccount.NPAccount.class,
				com.callalin.core.android.NXPApplicationManager.class,
				com.callalin.core.android.NXPApplicationConfigManager.class,
				com.callalin.core.preference.NXToyCommonPreferenceController.class,
				com.callalin.core.session.NXToySessionManager.class,
				kr.co.callalin.npaccount.promotion.NXBannerManager.class };
		for ( Class<?> cls : singletons )
		{
			try
			{
				java.lang.reflect.Field field = cls.getDeclaredField( "finalizer" );
				field.setAccessible( true );
				( (com.callalin.platform.NXPFinalizer) field.get( null ) ).finalize();
			}
			catch ( ReflectiveOperationException e )
			{
				throw new IllegalStateException( e );
			}
		}
		return start();
	}

	/** Waits for the condition, for at most 10 s, idling the main looper (Volley answers there). */
	public static void await( BooleanSupplier condition )
	{
		for ( int i = 0; i < 1000 && !condition.getAsBoolean(); i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			try
			{
				Thread.sleep( 10 );
			}
			catch ( InterruptedException e )
			{
				throw new IllegalStateException( e );
			}
		}
		assertTrue( "timed out", condition.getAsBoolean() );
	}

	/** A click as a user makes it, after the SDK's guard against double taps has passed. */
	public static void click( View view )
	{
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 600 ) );
		view.performClick();
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
