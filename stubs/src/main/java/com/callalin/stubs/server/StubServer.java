// Stand-in for the SDK's servers (API, push, store, community, page, arena, telemetry, analytics, patch).
// One small HTTP server on 127.0.0.1 that answers each path the SDK's request classes send, computed from the
// request. Each area of the SDK registers its paths in a class of its own beside this one.
// Starting it sets the one server setting, the system property "callalin.server", to its address.
package com.callalin.stubs.server;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServer
{
	public static final String SETTING = "callalin.server";

	private static HttpServer server;

	/** The npTokens this stand-in gave out, with the npsn each was given for. */
	private static final Map<String, Long> tokens = new ConcurrentHashMap<>();
	/** The umKey of each npsn, which proves the npsn when it asks for a new token. */
	private static final Map<Long, String> umKeys = new ConcurrentHashMap<>();

	/** Starts the stand-in once and points the SDK at it; returns its base URL. */
	public static synchronized String start() throws IOException
	{
		if ( server == null )
		{
			server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
			server.setExecutor( Executors.newCachedThreadPool( task -> {
				Thread thread = new Thread( task, "StubServer" );
				thread.setDaemon( true );
				return thread;
			} ) );
			CorePaths.register( server );
			PatchPaths.register( server );
			StorePaths.register( server );
			WebPaths.register( server );
			SnsPaths.register( server );
			AccountPaths.register( server );
			AnalyticsPaths.register( server );
			PushPaths.register( server );
			PlatePaths.register( server );
			server.start();
		}
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty( SETTING, url );
		return url;
	}

	/** The running stand-in, for paths a test adds of its own. */
	public static synchronized HttpServer server() throws IOException
	{
		start();
		return server;
	}

	/** The request families of NXToyRequestPostman; each names the fields of its error JSON in its own way. */
	public enum Family
	{
		BOLT( "errorCode", "errorText", "errorDetail" ),
		PUSH( "errorCode", "error", "errorDescription" ),
		STORE( "error_code", "error", "error_description" ),
		COMMUNITY( "errorCode", "error", "errorDescription" );

		private final String code;
		private final String text;
		private final String detail;

		Family( String code, String text, String detail )
		{
			this.code = code;
			this.text = text;
			this.detail = detail;
		}
	}

	/** What one path answers: the JSON to send back (encrypted for Bolt), or a Failure. */
	public interface Answer
	{
		JsonObject answer( Call call ) throws Failure;
	}

	/** One request as a path sees it. */
	public static final class Call
	{
		public final HttpExchange exchange;
		/** The body as text, decrypted for Bolt. */
		public final String text;
		/** The body as a JSON object; empty when the body is none. */
		public final JsonObject body;

		Call( HttpExchange exchange, String text ) throws Failure
		{
			this.exchange = exchange;
			this.text = text;
			try
			{
				JsonElement json = text.isEmpty() ? new JsonObject() : JsonParser.parseString( text );
				body = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
			}
			catch ( RuntimeException e )
			{
				throw new Failure( 400, NXToyErrorCode.INVALID_ARGS.getCode(), "Bad request.", "The body is not JSON." );
			}
		}

		public String header( String name )
		{
			String value = exchange.getRequestHeaders().getFirst( name );
			return value == null ? "" : value;
		}

		/** The npsn header of a Bolt request, 0 when there is none. */
		public long npsn()
		{
			return npsnOf( exchange );
		}

		/** For paths that need a signed-in user: "token expired" unless this stand-in gave the nptoken header to the npsn header. */
		public void requireToken() throws Failure
		{
			Long owner = tokens.get( header( "nptoken" ) );
			if ( owner == null || owner != npsn() )
			{
				throw new Failure( 200, NXToyErrorCode.TOYSERVER_TOKEN_EXPIRED.getCode(), "Token expired.", "Unknown npToken for npsn " + npsn() + "." );
			}
		}
	}

	/** A successful answer of the toy API: errorCode 0, empty texts, and the result when there is one. */
	static JsonObject ok( JsonElement result )
	{
		JsonObject answer = new JsonObject();
		answer.addProperty( "errorCode", NXToyErrorCode.SUCCESS.getCode() );
		answer.addProperty( "errorText", "" );
		answer.addProperty( "errorDetail", "" );
		if ( result != null )
		{
			answer.add( "result", result );
		}
		return answer;
	}

	/**
	 * An answer that is an error. With status 200 it goes as a result (errorCode, errorText, errorDetail; encrypted
	 * for Bolt), as the toy server answers errors of the request itself; any other status sends the family's error
	 * JSON in plain text, as the postman reads it from a failed status.
	 */
	public static final class Failure extends Exception
	{
		final int status;
		final int errorCode;
		final String errorText;
		final String errorDetail;

		public Failure( int status, int errorCode, String errorText, String errorDetail )
		{
			super( errorText );
			this.status = status;
			this.errorCode = errorCode;
			this.errorText = errorText;
			this.errorDetail = errorDetail;
		}
	}

	/** Gives npsn a new npToken, as sign-in and the token path do. */
	public static String issueToken( long npsn )
	{
		String token = "npt-" + UUID.randomUUID();
		tokens.put( token, npsn );
		return token;
	}

	/** Gives npsn a new umKey, as sign-in does; the token path takes it as proof of the npsn. */
	public static String issueUMKey( long npsn )
	{
		String umKey = "um-" + UUID.randomUUID();
		umKeys.put( npsn, umKey );
		return umKey;
	}

	static boolean isUMKeyOf( long npsn, String umKey )
	{
		return umKey != null && umKey.equals( umKeys.get( npsn ) );
	}

	/**
	 * Registers a Bolt (toy API) path: the body is decrypted and the answer encrypted with NXCrypto, by crypto
	 * (the request class's encryptType and decryptType), keyed by the npsn header for NPSN.
	 */
	public static void bolt( HttpServer server, String path, final NXToyCryptoType crypto, Answer answer )
	{
		handle( server, path, Family.BOLT, crypto, answer );
	}

	/** Registers a push, store or community path: body and answer are plain JSON. Registering a path again replaces it. */
	public static void plain( HttpServer server, String path, Family family, Answer answer )
	{
		handle( server, path, family, NXToyCryptoType.NONE, answer );
	}

	private static void handle( HttpServer server, String path, final Family family, final NXToyCryptoType crypto, final Answer answer )
	{
		try
		{
			server.removeContext( path );
		}
		catch ( IllegalArgumentException notYetThere )
		{
			// a first registration
		}
		server.createContext( path, new HttpHandler()
		{
			@Override
			public void handle( HttpExchange exchange ) throws IOException
			{
				int status = 200;
				JsonObject json;
				try
				{
					byte[] raw = readAll( exchange.getRequestBody() );
					byte[] plain = raw.length == 0 ? raw : new NXCrypto().decrypt( raw, crypto, npsnOf( exchange ) );
					if ( plain == null )
					{
						throw new Failure( 400, NXToyErrorCode.INVALID_ARGS.getCode(), "Bad request.", "The body could not be decrypted." );
					}
					json = answer.answer( new Call( exchange, new String( plain, StandardCharsets.UTF_8 ) ) );
				}
				catch ( Failure failure )
				{
					status = failure.status;
					json = new JsonObject();
					json.addProperty( status == 200 ? "errorCode" : family.code, failure.errorCode );
					json.addProperty( status == 200 ? "errorText" : family.text, failure.errorText );
					json.addProperty( status == 200 ? "errorDetail" : family.detail, failure.errorDetail );
				}
				catch ( RuntimeException e )
				{
					e.printStackTrace();
					status = 500;
					json = new JsonObject();
					json.addProperty( family.code, NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode() );
					json.addProperty( family.text, "Internal server error." );
					json.addProperty( family.detail, String.valueOf( e ) );
				}
				byte[] out = json.toString().getBytes( StandardCharsets.UTF_8 );
				if ( status == 200 )
				{
					out = new NXCrypto().encrypt( out, crypto, npsnOf( exchange ) );
				}
				send( exchange, status, crypto == NXToyCryptoType.NONE || status != 200 ? "application/json; charset=utf-8" : "application/octet-stream", out );
			}
		} );
	}

	private static long npsnOf( HttpExchange exchange )
	{
		try
		{
			return Long.parseLong( exchange.getRequestHeaders().getFirst( "npsn" ) );
		}
		catch ( NumberFormatException e )
		{
			return 0;
		}
	}

	static byte[] readAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for ( int n; ( n = in.read( buffer ) ) > 0; )
		{
			bytes.write( buffer, 0, n );
		}
		return bytes.toByteArray();
	}

	static void send( HttpExchange exchange, int status, String contentType, byte[] body ) throws IOException
	{
		exchange.getResponseHeaders().set( "Content-Type", contentType );
		exchange.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}
}
