// Stand-in for the file patcher's servers (com.callalin.pub.bar): the patch API (version check, download report) and
// the patch file host. It publishes a patch made of files it writes and serves itself; the patch data lists each
// file with its real size and MD5. Only code among the tests changes what is published.
package com.callalin.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PatchPaths
{
	/** Name and group of the patch data file, beside the patch's files. */
	public static final String PATCH_DATA = "patch.json";
	private static final String PATCH_DATA_GROUP = "patch";
	/** The files of each published patch: key, group. */
	private static final String[][] FILES = { { "data/a.txt", "default" }, { "data/b.txt", "default" },
			{ "extra/c.txt", "extra" } };

	private static final List<JSONObject> reports = Collections.synchronizedList( new ArrayList<JSONObject>() );
	private static final List<HttpExchange> held = new ArrayList<>();
	private static File root;
	private static int version;
	private static int latestVersionCode;
	private static int minVersionCode;
	private static String holdKey;

	static void register( HttpServer server ) throws IOException
	{
		root = Files.createTempDirectory( "patch-files" ).toFile();
		publish( 1 );
		server.createContext( "/pub/v1/version", PatchPaths::version );
		server.createContext( "/pub/v1/report", PatchPaths::report );
		server.createContext( "/pub/files/", PatchPaths::file );
	}

	/**
	 * Publishes patch version v: writes its files (contents depend on v), drops any registered build, hold and report.
	 */
	public static synchronized void publish( int v ) throws IOException
	{
		version = v;
		latestVersionCode = 0;
		minVersionCode = 0;
		holdKey = null;
		reports.clear();
		JSONArray list = new JSONArray();
		for ( String[] file : FILES )
		{
			StringBuilder text = new StringBuilder();
			for ( int line = 0; line < 40 * ( list.length() + 1 ); line++ )
			{
				text.append( "patch " ).append( v ).append( ' ' ).append( file[0] ).append( " line " ).append( line ).append( '\n' );
			}
			File served = write( file[0], text.toString().getBytes( StandardCharsets.UTF_8 ) );
			list.put( describe( file[0], file[1], served ) );
		}
		write( PATCH_DATA, json( new JSONObject(), "files", list ).toString().getBytes( StandardCharsets.UTF_8 ) );
	}

	/** Registers the newest and the oldest supported build (version codes) of the app. */
	public static synchronized void setBuild( int latest, int min )
	{
		latestVersionCode = latest;
		minVersionCode = min;
	}

	/** Changes a served file after publication, so it no longer matches its listed hash. */
	public static synchronized void corrupt( String key ) throws IOException
	{
		write( key, ( "corrupted " + key ).getBytes( StandardCharsets.UTF_8 ) );
	}

	/** Holds the answers for one file until {@link #release()}. */
	public static synchronized void hold( String key )
	{
		holdKey = key;
	}

	/** Answers the held requests (their clients may be gone). */
	public static void release()
	{
		List<HttpExchange> pending;
		synchronized ( PatchPaths.class )
		{
			holdKey = null;
			pending = new ArrayList<>( held );
			held.clear();
		}
		for ( HttpExchange exchange : pending )
		{
			try
			{
				send( exchange, 503, new byte[0] );
			}
			catch ( IOException e )
			{
				exchange.close();
			}
		}
	}

	/** Reports received since the last publication, as posted. */
	public static List<JSONObject> reports()
	{
		return new ArrayList<>( reports );
	}

	private static void version( HttpExchange exchange ) throws IOException
	{
		JSONObject request = body( exchange );
		int versionCode = request.optInt( "version_code" );
		JSONObject answer = new JSONObject();
		synchronized ( PatchPaths.class )
		{
			File data = new File( root, version + "/" + PATCH_DATA );
			JSONObject patch = describe( PATCH_DATA, PATCH_DATA_GROUP, data );
			json( patch, "version", version );
			json( patch, "base_url", "http://" + exchange.getRequestHeaders().getFirst( "Host" ) + "/pub/files/" + version );
			json( answer, "status", 200 );
			json( answer, "id", request.optString( "request_id" ) );
			json( answer, "api_version", "1" );
			// The build that asks counts as registered unless a newer one is.
			json( answer, "latest_version_code", Math.max( latestVersionCode, versionCode ) );
			json( answer, "min_version_code", minVersionCode );
			json( answer, "patch", patch );
		}
		send( exchange, 200, answer.toString().getBytes( StandardCharsets.UTF_8 ) );
	}

	private static void report( HttpExchange exchange ) throws IOException
	{
		JSONObject request = body( exchange );
		reports.add( request );
		JSONObject answer = json( json( json( new JSONObject(), "status", 200 ), "id", request.optString( "request_id" ) ),
				"api_version", "1" );
		send( exchange, 200, answer.toString().getBytes( StandardCharsets.UTF_8 ) );
	}

	/** GET /pub/files/{version}/{key} */
	private static void file( HttpExchange exchange ) throws IOException
	{
		String path = exchange.getRequestURI().getPath().substring( "/pub/files/".length() );
		File file = new File( root, path );
		synchronized ( PatchPaths.class )
		{
			if ( path.equals( version + "/" + holdKey ) )
			{
				held.add( exchange );
				return;
			}
		}
		if ( path.contains( ".." ) || !file.isFile() )
		{
			send( exchange, 404, new byte[0] );
			return;
		}
		send( exchange, 200, Files.readAllBytes( file.toPath() ) );
	}

	private static File write( String key, byte[] content ) throws IOException
	{
		File file = new File( root, version + "/" + key );
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), content );
		return file;
	}

	private static JSONObject describe( String key, String group, File file )
	{
		try
		{
			byte[] content = Files.readAllBytes( file.toPath() );
			StringBuilder hash = new StringBuilder();
			for ( byte b : MessageDigest.getInstance( "MD5" ).digest( content ) )
			{
				hash.append( String.format( "%02x", b ) );
			}
			JSONObject json = json( new JSONObject(), "name", key );
			json( json, "group", group );
			json( json, "size", content.length );
			return json( json, "hash", hash.toString() );
		}
		catch ( IOException | NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static JSONObject json( JSONObject json, String key, Object value )
	{
		try
		{
			return json.put( key, value );
		}
		catch ( JSONException e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static JSONObject body( HttpExchange exchange ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try ( InputStream in = exchange.getRequestBody() )
		{
			in.transferTo( bytes );
		}
		try
		{
			return new JSONObject( bytes.toString( "UTF-8" ) );
		}
		catch ( JSONException e )
		{
			return new JSONObject();
		}
	}

	private static void send( HttpExchange exchange, int status, byte[] body ) throws IOException
	{
		exchange.sendResponseHeaders( status, body.length > 0 ? body.length : -1 );
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}
}
