// Stand-in for the SDK's servers (API, push, store, community, page, arena, telemetry, analytics, patch).
// One small HTTP server on 127.0.0.1 that answers each path the SDK's request classes send, computed from the
// request. Each area of the SDK registers its paths in a class of its own beside this one.
// Starting it sets the one server setting, the system property "callalin.server", to its address.
package com.callalin.stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class StubServer
{
	public static final String SETTING = "callalin.server";

	private static HttpServer server;

	/** Starts the stand-in once and points the SDK at it; returns its base URL. */
	public static synchronized String start() throws IOException
	{
		if ( server == null )
		{
			server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
			AnalyticsPaths.register( server );
			server.start();
		}
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty( SETTING, url );
		return url;
	}
}
