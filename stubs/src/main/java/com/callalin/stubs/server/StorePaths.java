// Stand-in for the store server's stamp API (issue, purchase, finish, cancel, restore). It keeps the stamps it issued
// and answers from them: a stamp id for each issue, a stamp token for each purchase it verified against its stamp, and
// on restore the user's stamps that were issued and neither finished nor canceled (only paid ones have a token).
// Errors come in the store's error JSON with status 400, with the store's error codes.
package com.callalin.stubs.server;

import com.callalin.platform.store.billing.Constants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class StorePaths
{
	private enum Status { ISSUED, PAID, FINISHED, CANCELED }

	private static final class Stamp
	{
		String id;
		String userId;
		String productId;
		boolean promotion;
		String payload;
		String servicePayload;
		String stampParameters;
		String purchaseId;
		String token;
		Status status = Status.ISSUED;
	}

	private static final Map<String, Stamp> stamps = new LinkedHashMap<>();

	static void register( HttpServer server )
	{
		StubServer.plain( server, "/stamp/issue", StubServer.Family.STORE, StorePaths::issue );
		StubServer.plain( server, "/stamp/purchase", StubServer.Family.STORE, StorePaths::purchase );
		StubServer.plain( server, "/stamp/finish", StubServer.Family.STORE, StorePaths::finish );
		StubServer.plain( server, "/stamp/cancel", StubServer.Family.STORE, StorePaths::cancel );
		StubServer.plain( server, "/stamp/restore", StubServer.Family.STORE, StorePaths::restore );
	}

	/** A new stamp for the product; its developer payload is Base64 of {stamp_id, user_id (encrypted)}. */
	private static synchronized JsonObject issue( StubServer.Call call ) throws StubServer.Failure
	{
		Stamp stamp = new Stamp();
		stamp.id = String.format( "ST%010d", stamps.size() + 1 );
		stamp.userId = required( call, "user_id" );
		stamp.productId = required( call, "product_id" );
		required( call, "client_id" );
		stamp.promotion = "promotion".equals( optional( call, "issue_type" ) );
		stamp.servicePayload = jsonText( call.body.get( "service_payload" ) );
		stamp.stampParameters = jsonText( call.body.get( "stamp_parameters" ) );
		String encUserId = sha256( stamp.userId ).substring( 0, 32 );
		JsonObject payload = new JsonObject();
		payload.addProperty( "stamp_id", stamp.id );
		payload.addProperty( "user_id", encUserId );
		stamp.payload = base64( payload.toString() );
		stamps.put( stamp.id, stamp );

		JsonObject answer = new JsonObject();
		answer.addProperty( "stamp_id", stamp.id );
		answer.addProperty( "enc_user_id", encUserId );
		answer.addProperty( "payload", stamp.payload );
		return answer;
	}

	/**
	 * Pays the stamp when the vendor's purchase data (Base64 JSON) is for its product and, unless it is a promotion
	 * stamp, carries its payload. A purchase pays one stamp only; the same purchase again gets the same token.
	 */
	private static synchronized JsonObject purchase( StubServer.Call call ) throws StubServer.Failure
	{
		Stamp stamp = stamp( required( call, "stamp_id" ) );
		JsonObject receipt;
		try
		{
			receipt = JsonParser.parseString( new String( Base64.getDecoder().decode( required( call, "purchase_data" ) ), StandardCharsets.UTF_8 ) ).getAsJsonObject();
		}
		catch ( RuntimeException e )
		{
			throw failure( Constants.ErrorCode.FailedPurchaseVerify, "The purchase data is not readable." );
		}
		String purchaseId = text( receipt.get( "purchase_id" ) );
		for ( Stamp other : stamps.values() )
		{
			if ( other != stamp && purchaseId.equals( other.purchaseId ) )
			{
				throw failure( Constants.ErrorCode.AlreadyConsumedReceipt, "Purchase " + purchaseId + " paid stamp " + other.id + "." );
			}
		}
		if ( !stamp.productId.equals( text( receipt.get( "product_id" ) ) )
				|| ( !stamp.promotion && !stamp.payload.equals( text( receipt.get( "developer_payload" ) ) ) ) )
		{
			throw failure( Constants.ErrorCode.FailedPurchaseVerify, "The purchase does not match stamp " + stamp.id + "." );
		}
		if ( stamp.status == Status.ISSUED )
		{
			stamp.purchaseId = purchaseId;
			stamp.token = UUID.randomUUID().toString();
			stamp.status = Status.PAID;
		}
		else if ( stamp.status != Status.PAID || !purchaseId.equals( stamp.purchaseId ) )
		{
			throw failure( Constants.ErrorCode.InvalidTransactionFlow, "Stamp " + stamp.id + " is " + stamp.status + "." );
		}
		JsonObject answer = new JsonObject();
		answer.addProperty( "stamp_id", stamp.id );
		answer.addProperty( "stamp_token", stamp.token );
		return answer;
	}

	private static synchronized JsonObject finish( StubServer.Call call ) throws StubServer.Failure
	{
		String token = required( call, "stamp_token" );
		for ( Stamp stamp : stamps.values() )
		{
			if ( token.equals( stamp.token ) )
			{
				return move( stamp, Status.PAID, Status.FINISHED );
			}
		}
		throw failure( Constants.ErrorCode.NotFoundStampId, "No stamp has this token." );
	}

	private static synchronized JsonObject cancel( StubServer.Call call ) throws StubServer.Failure
	{
		return move( stamp( required( call, "stamp_id" ) ), Status.ISSUED, Status.CANCELED );
	}

	private static synchronized JsonObject restore( StubServer.Call call ) throws StubServer.Failure
	{
		String userId = required( call, "user_id" );
		JsonArray list = new JsonArray();
		for ( Stamp stamp : stamps.values() )
		{
			if ( stamp.userId.equals( userId ) && ( stamp.status == Status.ISSUED || stamp.status == Status.PAID ) )
			{
				JsonObject entry = new JsonObject();
				entry.addProperty( "stamp_id", stamp.id );
				entry.addProperty( "stamp_token", stamp.token );
				JsonArray productIds = new JsonArray();
				productIds.add( stamp.productId );
				entry.add( "product_ids", productIds );
				entry.addProperty( "service_payload", base64( stamp.servicePayload ) );
				entry.addProperty( "stamp_payload", base64( stamp.stampParameters ) );
				list.add( entry );
			}
		}
		JsonObject answer = new JsonObject();
		answer.add( "restore_stamps", list );
		return answer;
	}

	private static JsonObject move( Stamp stamp, Status from, Status to ) throws StubServer.Failure
	{
		if ( stamp.status != from )
		{
			throw failure( Constants.ErrorCode.InvalidTransactionFlow, "Stamp " + stamp.id + " is " + stamp.status + "." );
		}
		stamp.status = to;
		JsonObject answer = new JsonObject();
		answer.addProperty( "stamp_id", stamp.id );
		return answer;
	}

	private static Stamp stamp( String id ) throws StubServer.Failure
	{
		Stamp stamp = stamps.get( id );
		if ( stamp == null )
		{
			throw failure( Constants.ErrorCode.NotFoundStampId, "No stamp " + id + "." );
		}
		return stamp;
	}

	private static StubServer.Failure failure( Constants.ErrorCode code, String detail )
	{
		return new StubServer.Failure( 400, code.getValue(), code.getMessage(), detail );
	}

	private static String required( StubServer.Call call, String name ) throws StubServer.Failure
	{
		String value = optional( call, name );
		if ( value.isEmpty() )
		{
			throw failure( Constants.ErrorCode.InvalidParameter, name + " is missing." );
		}
		return value;
	}

	private static String optional( StubServer.Call call, String name )
	{
		return text( call.body.get( name ) );
	}

	private static String text( JsonElement element )
	{
		return element == null || element.isJsonNull() ? "" : element.getAsString();
	}

	private static String jsonText( JsonElement element )
	{
		return element == null || !element.isJsonObject() ? "{}" : element.toString();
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
}
