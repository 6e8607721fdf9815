package com.callalin.testing;

import com.callalin.spw.global.MainActivity;

import org.robolectric.Robolectric;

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
		return Robolectric.buildActivity( MainActivity.class ).setup().get();
	}
}
