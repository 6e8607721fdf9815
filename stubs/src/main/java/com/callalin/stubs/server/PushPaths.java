// Stand-in for the push server: token registration (push version 1 and the v2 token path) and the push on/off
// switch of a registered token. It keeps each registered device, as sent, with its push state.
package com.callalin.stubs.server;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushPaths
{
	/** Each registered device by its push token: the registration's body, its path and its push state. */
	private static final Map<String, JsonObject> devices = new ConcurrentHashMap<>();

	static void register( HttpServer server )
	{
		StubServer.plain( server, "/sdk/push/register", StubServer.Family.PUSH, call -> register( call, "/sdk/push/register" ) );
		StubServer.plain( server, "/sdk/push/token", StubServer.Family.PUSH, call -> register( call, "/sdk/push/token" ) );
		StubServer.plain( server, "/sdk/push/on", StubServer.Family.PUSH, call -> push( call, "on" ) );
		StubServer.plain( server, "/sdk/push/off", StubServer.Family.PUSH, call -> push( call, "off" ) );
	}

	/** The registered device of this push token (its registration's body, "path" and "push"), or null. */
	public static JsonObject device( String pushToken )
	{
		JsonObject device = devices.get( pushToken );
		return device == null ? null : device.deepCopy();
	}

	/** Registers the body's push token; a new registration keeps the token's push state. */
	private static JsonObject register( StubServer.Call call, String path ) throws StubServer.Failure
	{
		String pushToken = pushToken( call );
		JsonObject device = call.body.deepCopy();
		device.addProperty( "path", path );
		JsonObject known = devices.get( pushToken );
		device.addProperty( "push", known == null ? "on" : known.get( "push" ).getAsString() );
		devices.put( pushToken, device );
		JsonObject result = new JsonObject();
		result.addProperty( "pushToken", pushToken );
		return StubServer.ok( result );
	}

	/** Sets the push state of a registered token. */
	private static JsonObject push( StubServer.Call call, String status ) throws StubServer.Failure
	{
		String pushToken = pushToken( call );
		JsonObject device = devices.get( pushToken );
		if ( device == null )
		{
			throw new StubServer.Failure( 400, NXToyErrorCode.INVALID_ARGS.getCode(), "Unknown push token.",
					"The push token " + pushToken + " is not registered." );
		}
		device.addProperty( "push", status );
		JsonObject result = new JsonObject();
		result.addProperty( "status", status );
		return StubServer.ok( result );
	}

	private static String pushToken( StubServer.Call call ) throws StubServer.Failure
	{
		JsonElement pushToken = call.body.get( "pushToken" );
		if ( pushToken == null || pushToken.isJsonNull() || pushToken.getAsString().isEmpty() )
		{
			throw new StubServer.Failure( 400, NXToyErrorCode.INVALID_ARGS.getCode(), "No push token.", "The body has no pushToken." );
		}
		return pushToken.getAsString();
	}
}
