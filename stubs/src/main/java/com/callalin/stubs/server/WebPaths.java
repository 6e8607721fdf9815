// Stand-in for the community server's API (the community home and image upload), the page server's web pages
// (customer center, offerwall help, community pages) and the helpdesk file upload, part of the server stand-in.
// The home is built from the request (its banners and threads name the client and country it was asked for);
// banner images are drawn on request; uploads are answered with what was sent (file name, size counted, an id
// counted per upload). Errors come in the community error JSON {errorCode, error, errorDescription}.
package com.callalin.stubs.server;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class WebPaths
{
	/** Layout type (1-4) of the home the community server gives. */
	public static volatile int homeType = 1;
	/** When not 0, the community server answers the home with this error code (e.g. its maintenance code). */
	public static volatile int homeErrorCode = 0;

	private static int uploads;

	static void register( HttpServer server )
	{
		StubServer.plain( server, "/api/v1/community/home", StubServer.Family.COMMUNITY, WebPaths::home );
		server.createContext( "/api/v1/community/image/", WebPaths::image );
		server.createContext( "/api/v1/community/upload", exchange -> upload( exchange, "file" ) );
		server.createContext( "/Common/FileUploadPost", exchange -> upload( exchange, "saveFile" ) );
		for ( String page : new String[] { "/cc", "/offerwall/", "/sdk/board_main", "/sdk/board_view", "/sdk/profile" } )
		{
			server.createContext( page, WebPaths::page );
		}
	}

	/** The community home asked for by clientID (refused when empty) and country, laid out as homeType says; homeErrorCode answers an error. */
	private static JsonObject home( StubServer.Call call ) throws StubServer.Failure
	{
		String client = string( call.body, "clientID" );
		String country = string( call.body, "country" );
		if ( client.isEmpty() )
		{
			throw new StubServer.Failure( 400, NXToyErrorCode.INVALID_ARGS.getCode(), "Bad request.", "No clientID." );
		}
		if ( homeErrorCode != 0 )
		{
			throw new StubServer.Failure( 503, homeErrorCode, "community is not available",
					"community of client " + client + " answered " + homeErrorCode );
		}

		String base = "http://" + call.header( "Host" );
		JsonArray banners = new JsonArray();
		String[] links = { base + "/news?country=" + country, "1001", "meta:" + client };
		for ( int i = 0; i < links.length; i++ )
		{
			String image = base + "/api/v1/community/image/" + ( i + 1 ) + ".png";
			JsonObject banner = new JsonObject();
			banner.addProperty( "linkType", i + 1 );
			banner.addProperty( "linkValue", links[ i ] );
			banner.addProperty( "horizontalImageUrl", image + "?orientation=landscape" );
			banner.addProperty( "verticalImageUrl", image + "?orientation=portrait" );
			banners.add( banner );
		}
		JsonArray threads = new JsonArray();
		long now = System.currentTimeMillis() / 1000;
		for ( int i = 0; i < 3; i++ )
		{
			JsonObject user = new JsonObject();
			user.addProperty( "nickname", "user" + ( i + 1 ) );
			JsonObject thread = new JsonObject();
			thread.addProperty( "threadId", 1001 + i );
			thread.addProperty( "boardTitle", "Board " + country );
			thread.addProperty( "title", "Thread " + ( i + 1 ) + " of " + client );
			thread.addProperty( "threadType", i == 2 ? 2 : 1 );
			thread.addProperty( "pictureCount", i );
			thread.addProperty( "videoCount", i == 1 ? 1 : 0 );
			thread.add( "user", user );
			thread.addProperty( "createDate", String.valueOf( now - i * 86400L ) );
			threads.add( thread );
		}

		JsonObject home = new JsonObject();
		home.addProperty( "communityHomeType", homeType );
		home.add( "place1", place( "banners", banners ) );
		if ( homeType == 2 || homeType == 4 )
		{
			home.add( "place2", homeType == 4 ? place( "threads", threads ) : place( "banners", banners ) );
		}
		JsonObject answer = new JsonObject();
		answer.addProperty( "errorCode", 0 );
		answer.addProperty( "errorText", "" );
		answer.add( "communityHome", home );
		answer.addProperty( "userTitle", "Hot threads in " + country );
		return answer;
	}

	private static JsonObject place( String name, JsonArray items )
	{
		JsonObject place = new JsonObject();
		place.add( name, items );
		return place;
	}

	private static String string( JsonObject json, String name )
	{
		return json.has( name ) && !json.get( name ).isJsonNull() ? json.get( name ).getAsString() : "";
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
		StubServer.send( exchange, 200, "image/png", png.toByteArray() );
	}

	/** A multipart upload of one file in the named field, answered with what was received. */
	private static void upload( HttpExchange exchange, String field ) throws IOException
	{
		String contentType = exchange.getRequestHeaders().getFirst( "Content-Type" );
		String body = new String( StubServer.readAll( exchange.getRequestBody() ), StandardCharsets.ISO_8859_1 );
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
		JsonObject answer = new JsonObject();
		if ( "saveFile".equals( field ) )
		{
			JsonObject file = new JsonObject();
			file.addProperty( "ID", id );
			file.addProperty( "Size", size );
			file.addProperty( "Name", name );
			answer.add( "File", file );
		}
		else
		{
			answer.addProperty( "errorCode", 0 );
			answer.addProperty( "id", id );
			answer.addProperty( "name", name );
			answer.addProperty( "size", size );
			answer.addProperty( "npsn", query( exchange ).get( "npsn" ) );
		}
		send( exchange, 200, "application/json", answer.toString() );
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

	private static void send( HttpExchange exchange, int status, String contentType, String body ) throws IOException
	{
		StubServer.send( exchange, status, contentType, body.getBytes( StandardCharsets.UTF_8 ) );
	}
}
