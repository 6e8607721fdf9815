// Stand-in for the community server's API (the community home and image upload), the page server's web pages
// (customer center, offerwall help, community pages) and the helpdesk file upload, part of the server stand-in.
// The home is built from the request (its banners and threads name the client and country it was asked for);
// banner images are drawn on request; uploads are answered with what was sent (file name, size counted, an id
// counted per upload). Errors come in the community error JSON {errorCode, error, errorDescription}.
package com.callalin.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebPaths
{
	/** Layout type (1-4) of the home the community server gives. */
	public static volatile int homeType = 1;
	/** When not 0, the community server answers the home with this error code (e.g. its maintenance code). */
	public static volatile int homeErrorCode = 0;

	private static int uploads;

	static void register( HttpServer server )
	{
		server.createContext( "/api/v1/community/home", WebPaths::home );
		server.createContext( "/api/v1/community/image/", WebPaths::image );
		server.createContext( "/api/v1/community/upload", exchange -> upload( exchange, "file" ) );
		server.createContext( "/Common/FileUploadPost", exchange -> upload( exchange, "saveFile" ) );
		for ( String page : new String[] { "/cc", "/offerwall/", "/sdk/board_main", "/sdk/board_view", "/sdk/profile" } )
		{
			server.createContext( page, WebPaths::page );
		}
	}

	private static void home( HttpExchange exchange ) throws IOException
	{
		try
		{
			JSONObject request = new JSONObject( new String( read( exchange.getRequestBody() ), StandardCharsets.UTF_8 ) );
			String client = request.optString( "clientID" );
			String country = request.optString( "country" );
			if ( homeErrorCode != 0 )
			{
				send( exchange, 503, "application/json", new JSONObject().put( "errorCode", homeErrorCode )
						.put( "error", "community is not available" )
						.put( "errorDescription", "community of client " + client + " answered " + homeErrorCode ).toString() );
				return;
			}

			String base = base( exchange );
			JSONArray banners = new JSONArray();
			String[] links = { base + "/news?country=" + country, "1001", "meta:" + client };
			for ( int i = 0; i < links.length; i++ )
			{
				String image = base + "/api/v1/community/image/" + ( i + 1 ) + ".png";
				banners.put( new JSONObject().put( "linkType", i + 1 ).put( "linkValue", links[ i ] )
						.put( "horizontalImageUrl", image + "?orientation=landscape" ).put( "verticalImageUrl", image + "?orientation=portrait" ) );
			}
			JSONArray threads = new JSONArray();
			long now = System.currentTimeMillis() / 1000;
			for ( int i = 0; i < 3; i++ )
			{
				threads.put( new JSONObject().put( "threadId", 1001 + i ).put( "boardTitle", "Board " + country )
						.put( "title", "Thread " + ( i + 1 ) + " of " + client ).put( "threadType", i == 2 ? 2 : 1 )
						.put( "pictureCount", i ).put( "videoCount", i == 1 ? 1 : 0 )
						.put( "user", new JSONObject().put( "nickname", "user" + ( i + 1 ) ) )
						.put( "createDate", String.valueOf( now - i * 86400L ) ) );
			}
			boolean twoPlaces = homeType == 2 || homeType == 4;
			JSONObject place2 = new JSONObject().put( homeType == 4 ? "threads" : "banners", homeType == 4 ? threads : banners );
			JSONObject home = new JSONObject().put( "communityHomeType", homeType ).put( "place1", new JSONObject().put( "banners", banners ) );
			if ( twoPlaces )
			{
				home.put( "place2", place2 );
			}
			send( exchange, 200, "application/json", new JSONObject().put( "errorCode", 0 ).put( "errorText", "" )
					.put( "communityHome", home ).put( "userTitle", "Hot threads in " + country ).toString() );
		}
		catch ( JSONException e )
		{
			throw new IOException( e );
		}
	}

	/** Draws a small banner image whose colour follows the banner number and orientation. */
	private static void image( HttpExchange exchange ) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		int number = Integer.parseInt( path.substring( path.lastIndexOf( '/' ) + 1 ).replace( ".png", "" ) );
		boolean landscape = "landscape".equals( query( exchange ).get( "orientation" ) );
		BufferedImage image = new BufferedImage( landscape ? 8 : 4, landscape ? 4 : 8, BufferedImage.TYPE_INT_RGB );
		int rgb = Color.HSBtoRGB( number / 8f, 0.6f, 0.9f );
		for ( int x = 0; x < image.getWidth(); x++ )
		{
			for ( int y = 0; y < image.getHeight(); y++ )
			{
				image.setRGB( x, y, rgb );
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write( image, "png", png );
		send( exchange, 200, "image/png", png.toByteArray() );
	}

	/** A multipart upload of one file in the named field, answered with what was received. */
	private static void upload( HttpExchange exchange, String field ) throws IOException
	{
		String contentType = exchange.getRequestHeaders().getFirst( "Content-Type" );
		String body = new String( read( exchange.getRequestBody() ), StandardCharsets.ISO_8859_1 );
		String boundary = "--" + contentType.substring( contentType.indexOf( "boundary=" ) + 9 );
		int header = body.indexOf( "name=\"" + field + "\"" );
		if ( !"POST".equals( exchange.getRequestMethod() ) || header < 0 )
		{
			send( exchange, 400, "application/json", "{\"errorCode\":400,\"error\":\"no " + field + "\",\"errorDescription\":\"\"}" );
			return;
		}
		int nameStart = body.indexOf( "filename=\"", header ) + 10;
		String name = URLDecoder.decode( body.substring( nameStart, body.indexOf( '"', nameStart ) ), "UTF-8" );
		int start = body.indexOf( "\r\n\r\n", header ) + 4;
		int size = body.indexOf( "\r\n" + boundary, start ) - start;

		int id;
		synchronized ( WebPaths.class )
		{
			id = ++uploads;
		}
		try
		{
			JSONObject file = new JSONObject();
			if ( "saveFile".equals( field ) )
			{
				file.put( "File", new JSONObject().put( "ID", id ).put( "Size", size ).put( "Name", name ) );
			}
			else
			{
				file.put( "errorCode", 0 ).put( "id", id ).put( "name", name ).put( "size", size )
						.put( "npsn", query( exchange ).get( "npsn" ) );
			}
			send( exchange, 200, "application/json", file.toString() );
		}
		catch ( JSONException e )
		{
			throw new IOException( e );
		}
	}

	/** A web page naming the page and the parameters it was asked with. */
	private static void page( HttpExchange exchange ) throws IOException
	{
		StringBuilder html = new StringBuilder( "<html><body><h1>" ).append( exchange.getRequestURI().getPath() ).append( "</h1><ul>" );
		for ( Map.Entry<String, String> parameter : query( exchange ).entrySet() )
		{
			html.append( "<li>" ).append( parameter.getKey() ).append( '=' ).append( parameter.getValue() ).append( "</li>" );
		}
		send( exchange, 200, "text/html; charset=utf-8", html.append( "</ul></body></html>" ).toString() );
	}

	private static String base( HttpExchange exchange )
	{
		return "http://" + exchange.getRequestHeaders().getFirst( "Host" );
	}

	private static Map<String, String> query( HttpExchange exchange ) throws IOException
	{
		Map<String, String> query = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if ( raw != null )
		{
			for ( String pair : raw.split( "&" ) )
			{
				int equals = pair.indexOf( '=' );
				if ( equals > 0 )
				{
					query.put( URLDecoder.decode( pair.substring( 0, equals ), "UTF-8" ), URLDecoder.decode( pair.substring( equals + 1 ), "UTF-8" ) );
				}
			}
		}
		return query;
	}

	private static byte[] read( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 8192 ];
		for ( int n; ( n = in.read( buffer ) ) > 0; )
		{
			out.write( buffer, 0, n );
		}
		return out.toByteArray();
	}

	private static void send( HttpExchange exchange, int status, String contentType, String body ) throws IOException
	{
		send( exchange, status, contentType, body.getBytes( StandardCharsets.UTF_8 ) );
	}

	private static void send( HttpExchange exchange, int status, String contentType, byte[] body ) throws IOException
	{
		exchange.getResponseHeaders().set( "Content-Type", contentType );
		exchange.sendResponseHeaders( status, body.length );
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}
}
