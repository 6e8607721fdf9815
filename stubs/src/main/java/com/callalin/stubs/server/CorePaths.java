// Stand-in for the SDK core's server paths: the toy API's token renewal (NXToyCreateNPTokenRequest) and the
// telemetry log server that NXToyPlexLogger posts its records to.
package com.callalin.stubs.server;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class CorePaths
{
	/** The telemetry records received, as posted. */
	private static final List<String> telemetry = new ArrayList<>();

	static void register( HttpServer server )
	{
		// A new npToken for the npsn header, when the body's umKey is the one given to that npsn.
		StubServer.bolt( server, "/sdk/createNPToken.nx", NXToyCryptoType.NPSN, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				JsonElement umKey = call.body.get( "umKey" );
				if ( umKey == null || umKey.isJsonNull() || !StubServer.isUMKeyOf( call.npsn(), umKey.getAsString() ) )
				{
					throw new StubServer.Failure( 200, NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode(), "Auth not valid.",
							"No such umKey for npsn " + call.npsn() + "." );
				}
				JsonObject result = new JsonObject();
				result.addProperty( "npToken", StubServer.issueToken( call.npsn() ) );
				return StubServer.ok( result );
			}
		} );

		// The telemetry server is the bare host: "/" keeps each record; any other unknown path is not found.
		server.createContext( "/", new HttpHandler()
		{
			@Override
			public void handle( HttpExchange exchange ) throws IOException
			{
				if ( !"/".equals( exchange.getRequestURI().getPath() ) )
				{
					StubServer.send( exchange, 404, "text/plain; charset=utf-8",
							( "No such path: " + exchange.getRequestURI().getPath() ).getBytes( StandardCharsets.UTF_8 ) );
					return;
				}
				String record = new String( StubServer.readAll( exchange.getRequestBody() ), StandardCharsets.UTF_8 );
				synchronized ( telemetry )
				{
					telemetry.add( record );
				}
				StubServer.send( exchange, 200, "text/plain; charset=utf-8", new byte[0] );
			}
		} );
	}

	/** The telemetry records received so far. */
	public static List<String> telemetry()
	{
		synchronized ( telemetry )
		{
			return new ArrayList<>( telemetry );
		}
	}
}
