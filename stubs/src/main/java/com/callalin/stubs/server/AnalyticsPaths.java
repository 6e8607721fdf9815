// Stand-in for the analytics servers (NexonAnalytics): time sync, remote configuration and log upload.
// Time sync answers the server's time, the caller's address, the stand-in's own address as log server, and whether
// logging is on for the service id the request names. Configuration answers the stand-in's address and the service's
// environment. Log upload keeps each batch it got, in order, so that a run can read what the server received.
package com.callalin.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class AnalyticsPaths
{
	private static final Gson gson = new Gson();
	private static final Set<String> stoppedServices = ConcurrentHashMap.newKeySet();
	private static final Map<String, Map<String, Object>> environments = new ConcurrentHashMap<>();
	private static final List<List<Map<String, Object>>> batches = new ArrayList<>();

	public static void register( HttpServer server )
	{
		server.createContext( "/client.timesync", AnalyticsPaths::timeSync );
		server.createContext( "/client.config", AnalyticsPaths::config );
		server.createContext( "/client.all", AnalyticsPaths::upload );
	}

	/** Turns logging off (or on again) for a service, as the server's console would. */
	public static void setLogging( String serviceId, boolean on )
	{
		if ( on )
			stoppedServices.remove( serviceId );
		else
			stoppedServices.add( serviceId );
	}

	/** Sets the environment the configuration answers for a service (storageCapacity, chunkCount, logPeriod, ...). */
	public static void setEnvironment( String serviceId, Map<String, Object> environment )
	{
		environments.put( serviceId, new HashMap<>( environment ) );
	}

	/** Each uploaded batch so far, in order, each log as a map. */
	public static List<List<Map<String, Object>>> getBatches()
	{
		synchronized ( batches )
		{
			return new ArrayList<>( batches );
		}
	}

	/** Every uploaded log so far, in order. */
	public static List<Map<String, Object>> getLogs()
	{
		List<Map<String, Object>> logs = new ArrayList<>();
		for ( List<Map<String, Object>> batch : getBatches() )
			logs.addAll( batch );
		return logs;
	}

	private static void timeSync( HttpExchange exchange ) throws IOException
	{
		String serviceId = exchange.getRequestHeaders().getFirst( "serviceid" );
		if ( serviceId == null || serviceId.isEmpty() )
		{
			answer( exchange, 400, "{\"error\":\"serviceid is missing\"}" );
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US );
		format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

		Map<String, Object> body = new HashMap<>();
		body.put( "nxlogFlag", !stoppedServices.contains( serviceId ) );
		body.put( "logServer", "http://" + exchange.getRequestHeaders().getFirst( "Host" ) );
		body.put( "syncedTime", format.format( new Date() ) );
		body.put( "ipAddress", exchange.getRemoteAddress().getAddress().getHostAddress() );
		answer( exchange, 200, gson.toJson( body ) );
	}

	private static void config( HttpExchange exchange ) throws IOException
	{
		String serviceId = exchange.getRequestHeaders().getFirst( "serviceid" );
		if ( serviceId == null || serviceId.isEmpty() )
		{
			answer( exchange, 400, "{\"error\":\"serviceid is missing\"}" );
			return;
		}
		Map<String, Object> server = new HashMap<>();
		server.put( "protocol", "http" );
		server.put( "addressList", new String[] { exchange.getRequestHeaders().getFirst( "Host" ) } );

		Map<String, Object> environment = new HashMap<>();
		environment.put( "storageCapacity", 1000 );
		environment.put( "chunkCount", 100 );
		environment.put( "logPeriod", "60s" );
		environment.put( "reloadPeriod", "24h" );
		environment.put( "snapshotPeriod", "10m" );
		Map<String, Object> set = environments.get( serviceId );
		if ( set != null )
			environment.putAll( set );

		Map<String, Object> body = new HashMap<>();
		body.put( "configServer", server );
		body.put( "logServer", server );
		body.put( "environment", environment );
		answer( exchange, 200, gson.toJson( body ) );
	}

	private static void upload( HttpExchange exchange ) throws IOException
	{
		if ( !"POST".equals( exchange.getRequestMethod() ) )
		{
			answer( exchange, 405, "{\"error\":\"POST only\"}" );
			return;
		}
		List<Map<String, Object>> batch = new ArrayList<>();
		try ( InputStream in = exchange.getRequestBody() )
		{
			JsonElement root = JsonParser.parseReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
			for ( JsonElement element : root.getAsJsonArray() )
			{
				JsonObject log = element.getAsJsonObject();
				if ( !log.has( "type" ) )
					throw new IllegalStateException( "a log without type" );
				batch.add( gson.fromJson( log, Map.class ) );
			}
		}
		catch ( RuntimeException e )
		{
			answer( exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}" );
			return;
		}
		synchronized ( batches )
		{
			batches.add( batch );
		}
		answer( exchange, 200, "{\"received\":" + batch.size() + "}" );
	}

	private static void answer( HttpExchange exchange, int status, String body ) throws IOException
	{
		StubServer.send( exchange, status, "application/json; charset=utf-8", body.getBytes( StandardCharsets.UTF_8 ) );
	}
}
