package kr.co.callalin.npaccount;

import android.app.Activity;
import android.os.Looper;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.toy.listener.NPListener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the account tests share: results as the game's listener gets them, waiting for the stand-in, clicks. */
final class AccountTesting
{
	/** A listener of the game that keeps each result it gets. */
	static final class Results implements NPListener
	{
		final List< NXToyResult > all = new ArrayList<>();
		private int read;

		@Override
		public void onResult( NXToyResult result )
		{
			all.add( result );
		}

		/** Waits (bounded) for the next result not read yet, idling the main looper, where Volley delivers. */
		@SuppressWarnings( "unchecked" )
		< T extends NXToyResult > T next()
		{
			int seen = read++;
			for ( int i = 0; i < 1000 && all.size() <= seen; i++ )
			{
				// Delayed posts of the SDK run as the main looper's clock moves on.
				shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 10 ) );
				if ( all.size() <= seen )
				{
					sleep();
				}
			}
			if ( all.size() <= seen )
			{
				throw new AssertionError( "no result" );
			}
			return (T) all.get( seen );
		}

		/** Waits for the result as next does and checks it succeeded. */
		< T extends NXToyResult > T success()
		{
			T result = next();
			assertEquals( result.toString(), 0, result.errorCode );
			return result;
		}
	}

	static < T extends NXToyResult > T login( Activity activity, int loginType )
	{
		Results results = new Results();
		NPAccount.getInstance( activity ).login( activity, loginType, results );
		return results.next();
	}

	static void logout( Activity activity )
	{
		Results results = new Results();
		NPAccount.getInstance( activity ).logout( results );
		results.next();
	}

	static long npsn()
	{
		return NXToySessionManager.getInstance().getSession().getNpsn();
	}

	static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep( 10 );
		}
		catch ( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
	}
}
