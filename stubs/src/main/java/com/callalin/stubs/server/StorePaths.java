// Stand-in for the store server's stamp API (issue, purchase, finish, cancel, restore), part of the
// server stand-in. It keeps the stamps it issued and answers from them: a stamp id for each issue,
// a stamp token for each purchase it verified, the paid-but-unfinished stamps of a user on restore.
// Errors come in the store error JSON {error_code, error, error_description} with status 400.
package com.callalin.stubs.server;

import com.callalin.platform.store.billing.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StorePaths
{
	private static final String ISSUED = "issued";
	private static final String PAID = "paid";
	private static final String FINISHED = "finished";
	private static final String CANCELED = "canceled";

	private static final class Stamp
	{
		String id;
		String userId;
		String productId;
		String issueType;
		String payload;
		String servicePayload;
		String stampParameters;
		String purchaseId;
		String token;
		String status;
	}

	/** A request the stamp rules refuse, answered as the store error JSON. */
	private static final class StoreError extends Exception
	{
		final Constants.ErrorCode code;

		StoreError( Constants.ErrorCode code, String description )
		{
			super( description );
			this.code = code;
		}
	}

	private interface Answer
	{
		JSONObject answer( JSONObject request ) throws StoreError, JSONException;
	}

	private static final Map<String, Stamp> stamps = new LinkedHashMap<>();
	private static int issued;

	static void register( HttpServer server )
	{
		server.createContext( "/stamp/issue", handler( StorePaths::issue ) );
		server.createContext( "/stamp/purchase", handler( StorePaths::purchase ) );
		server.createContext( "/stamp/finish", handler( StorePaths::finish ) );
		server.createContext( "/stamp/cancel", handler( StorePaths::cancel ) );
		server.createContext( "/stamp/restore", handler( StorePaths::restore ) );
	}

	private static JSONObject issue( JSONObject request ) throws StoreError, JSONException
	{
		String userId = required( request, "user_id" );
		String productId = required( request, "product_id" );
		required( request, "client_id" );

		Stamp stamp = new Stamp();
		stamp.id = String.format( "ST%010d", ++issued );
		stamp.userId = userId;
		stamp.productId = productId;
		stamp.issueType = request.optString( "issue_type", "normal" );
		stamp.servicePayload = jsonText( request.optJSONObject( "service_payload" ) );
		stamp.stampParameters = jsonText( request.optJSONObject( "stamp_parameters" ) );
		stamp.status = ISSUED;
		String encUserId = sha256( userId ).substring( 0, 32 );
		stamp.payload = base64( new JSONObject().put( "stamp_id", stamp.id ).put( "user_id", encUserId ).toString() );
		stamps.put( stamp.id, stamp );

		return new JSONObject().put( "stamp_id", stamp.id ).put( "enc_user_id", encUserId ).put( "payload", stamp.payload );
	}

	/** Verifies the vendor's purchase data against the stamp and pays the stamp. */
	private static JSONObject purchase( JSONObject request ) throws StoreError, JSONException
	{
		Stamp stamp = stamps.get( required( request, "stamp_id" ) );
		if ( stamp == null )
		{
			throw new StoreError( Constants.ErrorCode.NotFoundStampId, "no such stamp" );
		}

		JSONObject receipt;
		try
		{
			receipt = new JSONObject( new String( Base64.getDecoder().decode( required( request, "purchase_data" ) ), StandardCharsets.UTF_8 ) );
		}
		catch ( IllegalArgumentException | JSONException e )
		{
			throw new StoreError( Constants.ErrorCode.FailedPurchaseVerify, "purchase data is not readable" );
		}
		String purchaseId = receipt.optString( "purchase_id" );
		for ( Stamp other : stamps.values() )
		{
			if ( other != stamp && purchaseId.equals( other.purchaseId ) )
			{
				throw new StoreError( Constants.ErrorCode.AlreadyConsumedReceipt, "purchase " + purchaseId + " paid stamp " + other.id );
			}
		}
		if ( !stamp.productId.equals( receipt.optString( "product_id" ) )
				|| ( !"promotion".equals( stamp.issueType ) && !stamp.payload.equals( receipt.optString( "developer_payload" ) ) ) )
		{
			throw new StoreError( Constants.ErrorCode.FailedPurchaseVerify, "purchase does not match stamp " + stamp.id );
		}
		if ( PAID.equals( stamp.status ) && purchaseId.equals( stamp.purchaseId ) )
		{
			return new JSONObject().put( "stamp_id", stamp.id ).put( "stamp_token", stamp.token );
		}
		if ( !ISSUED.equals( stamp.status ) )
		{
			throw new StoreError( Constants.ErrorCode.InvalidTransactionFlow, "stamp " + stamp.id + " is " + stamp.status );
		}

		stamp.purchaseId = purchaseId;
		stamp.token = UUID.randomUUID().toString();
		stamp.status = PAID;
		return new JSONObject().put( "stamp_id", stamp.id ).put( "stamp_token", stamp.token );
	}

	private static JSONObject finish( JSONObject request ) throws StoreError, JSONException
	{
		String token = required( request, "stamp_token" );
		for ( Stamp stamp : stamps.values() )
		{
			if ( token.equals( stamp.token ) )
			{
				if ( !PAID.equals( stamp.status ) )
				{
					throw new StoreError( Constants.ErrorCode.InvalidTransactionFlow, "stamp " + stamp.id + " is " + stamp.status );
				}
				stamp.status = FINISHED;
				return new JSONObject().put( "stamp_id", stamp.id );
			}
		}
		throw new StoreError( Constants.ErrorCode.NotFoundStampId, "no stamp for this token" );
	}

	private static JSONObject cancel( JSONObject request ) throws StoreError, JSONException
	{
		Stamp stamp = stamps.get( required( request, "stamp_id" ) );
		if ( stamp == null )
		{
			throw new StoreError( Constants.ErrorCode.NotFoundStampId, "no such stamp" );
		}
		if ( !ISSUED.equals( stamp.status ) )
		{
			throw new StoreError( Constants.ErrorCode.InvalidTransactionFlow, "stamp " + stamp.id + " is " + stamp.status );
		}
		stamp.status = CANCELED;
		return new JSONObject().put( "stamp_id", stamp.id );
	}

	/** The user's stamps that were issued and neither finished nor canceled; only paid ones have a token. */
	private static JSONObject restore( JSONObject request ) throws StoreError, JSONException
	{
		String userId = required( request, "user_id" );
		JSONArray list = new JSONArray();
		for ( Stamp stamp : stamps.values() )
		{
			if ( stamp.userId.equals( userId ) && ( ISSUED.equals( stamp.status ) || PAID.equals( stamp.status ) ) )
			{
				JSONObject entry = new JSONObject()
						.put( "stamp_id", stamp.id )
						.put( "product_ids", new JSONArray().put( stamp.productId ) )
						.put( "service_payload", base64( stamp.servicePayload ) )
						.put( "stamp_payload", base64( stamp.stampParameters ) );
				if ( stamp.token != null )
				{
					entry.put( "stamp_token", stamp.token );
				}
				list.put( entry );
			}
		}
		return new JSONObject().put( "restore_stamps", list );
	}

	private static HttpHandler handler( final Answer answer )
	{
		return new HttpHandler()
		{
			@Override
			public void handle( HttpExchange exchange ) throws IOException
			{
				int status = 200;
				String body;
				try
				{
					JSONObject request = new JSONObject( read( exchange.getRequestBody() ) );
					synchronized ( stamps )
					{
						body = answer.answer( request ).toString();
					}
				}
				catch ( StoreError e )
				{
					status = 400;
					body = errorBody( e.code, e.getMessage() );
				}
				catch ( JSONException e )
				{
					status = 400;
					body = errorBody( Constants.ErrorCode.InvalidParameter, "body is not JSON" );
				}
				byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
				exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=utf-8" );
				exchange.sendResponseHeaders( status, bytes.length );
				try ( OutputStream out = exchange.getResponseBody() )
				{
					out.write( bytes );
				}
			}
		};
	}

	private static String errorBody( Constants.ErrorCode code, String description )
	{
		try
		{
			return new JSONObject().put( "error_code", code.getValue() ).put( "error", code.getMessage() ).put( "error_description", description ).toString();
		}
		catch ( JSONException e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static String required( JSONObject request, String name ) throws StoreError
	{
		String value = request.optString( name, "" );
		if ( value.isEmpty() )
		{
			throw new StoreError( Constants.ErrorCode.InvalidParameter, name + " is missing" );
		}
		return value;
	}

	private static String jsonText( JSONObject json )
	{
		return json == null ? "{}" : json.toString();
	}

	private static String base64( String text )
	{
		return Base64.getEncoder().encodeToString( text.getBytes( StandardCharsets.UTF_8 ) );
	}

	private static String sha256( String text )
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for ( byte b : MessageDigest.getInstance( "SHA-256" ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) )
			{
				hex.append( String.format( "%02x", b ) );
			}
			return hex.toString();
		}
		catch ( NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static String read( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for ( int n; ( n = in.read( buffer ) ) > 0; )
		{
			out.write( buffer, 0, n );
		}
		return out.toString( "UTF-8" );
	}
}
