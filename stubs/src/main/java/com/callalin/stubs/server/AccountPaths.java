// Stand-in for the SDK server's account paths after sign-in: the user info, sign-out, saving the terms agreement,
// linking and unlinking an SNS id to the npsn, the npsns of SNS friends and linking a device by its code. Bolt
// bodies are encrypted both ways with the project's NXCrypto (StubServer.bolt). Answers come from what it has seen:
// the tokens the stand-in gave out, the accounts the sign-in paths keep (SnsPaths), the agreements, links and link
// codes of earlier calls; the sign-in paths' answers carry the npsn's agreements too. The terms are answered as the
// service defines them (put them with putTerms) with the account's answer. A device link code is what another device
// of the account shows; issueLinkCode stands in for that device.
package com.callalin.stubs.server;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class AccountPaths
{
	/** The service's terms as it defines them: termID to the term. */
	private static final Map< Integer, JsonObject > serviceTerms = new HashMap<>();
	/** The terms agreement each npsn saved: termID to isAgree. */
	private static final Map< Long, Map< Integer, Integer > > agreements = new HashMap<>();
	/** The SNS ids linked to each npsn: memType to memID. */
	private static final Map< Long, Map< Integer, String > > links = new HashMap<>();
	/** Tokens whose session signed out. */
	private static final Set< String > signedOut = new HashSet<>();
	/** Device link codes given out, with the npsn each was given for. */
	private static final Map< String, Long > linkCodes = new HashMap<>();
	private static int linkCodeCount;

	static void register( HttpServer server )
	{
		StubServer.bolt( server, "/sdk/getUserInfo.nx", NXToyCryptoType.NPSN, AccountPaths::userInfo );
		StubServer.bolt( server, "/sdk/signOut.nx", NXToyCryptoType.NPSN, AccountPaths::signOut );
		StubServer.bolt( server, "/sdk/saveTermsOfAgree.nx", NXToyCryptoType.NPSN, AccountPaths::saveTerms );
		StubServer.bolt( server, "/sdk/linkMemIDtoNPSN.nx", NXToyCryptoType.NPSN, AccountPaths::link );
		StubServer.bolt( server, "/sdk/unlinkMemIDtoNPSN.nx", NXToyCryptoType.NPSN, AccountPaths::unlink );
		StubServer.bolt( server, "/sdk/getNPSNs.nx", NXToyCryptoType.NPSN, AccountPaths::npsns );
		StubServer.bolt( server, "/sdk/linkDevice.nx", NXToyCryptoType.COMMON, AccountPaths::linkDevice );
	}

	/**
	 * The code another device signed in as npsn shows to add a device to its account: 16 letters and digits, made
	 * from the npsn and a count, good for one link.
	 */
	public static synchronized String issueLinkCode( long npsn )
	{
		String code = SnsPaths.hash( "link:" + npsn + ":" + ( ++linkCodeCount ) ).substring( 0, 16 ).toUpperCase();
		linkCodes.put( code, npsn );
		return code;
	}

	/** Stores the service's terms (a JSON array of NXToyTerm: termID, title, optional, pTermsID, cTermsID). */
	public static synchronized void putTerms( String termsJson )
	{
		serviceTerms.clear();
		for ( JsonElement term : JsonParser.parseString( termsJson ).getAsJsonArray() )
		{
			serviceTerms.put( term.getAsJsonObject().get( "termID" ).getAsInt(), term.getAsJsonObject() );
		}
	}

	/** The SNS ids linked to npsn, memType to memID. */
	public static synchronized Map< Integer, String > linksOf( long npsn )
	{
		Map< Integer, String > linked = links.get( npsn );
		return linked == null ? new HashMap< Integer, String >() : new HashMap<>( linked );
	}

	// ------------------------------------------------------------------------------------------------ paths

	private static synchronized JsonObject userInfo( StubServer.Call call ) throws StubServer.Failure
	{
		requireSession( call );
		SnsPaths.Member member = SnsPaths.memberOf( call.npsn() );
		JsonObject result = new JsonObject();
		result.addProperty( "npsn", call.npsn() );
		if ( member != null )
		{
			result.addProperty( "NexonSN", member.nexonSN );
			result.addProperty( "memType", member.memType );
			result.addProperty( "memID", member.id );
			result.addProperty( "name", member.id );
		}
		return StubServer.ok( result );
	}

	private static synchronized JsonObject signOut( StubServer.Call call ) throws StubServer.Failure
	{
		requireSession( call );
		signedOut.add( call.header( "nptoken" ) );
		return StubServer.ok( null );
	}

	/** Keeps each term's answer (1 agreed, 2 declined) and answers every term the npsn has answered so far. */
	private static synchronized JsonObject saveTerms( StubServer.Call call ) throws StubServer.Failure
	{
		requireSession( call );
		JsonElement terms = call.body.get( "terms" );
		if ( terms == null || !terms.isJsonArray() )
		{
			throw new StubServer.Failure( 200, NXToyErrorCode.INVALID_ARGS.getCode(), "Bad request.", "No terms." );
		}
		Map< Integer, Integer > saved = agreements.get( call.npsn() );
		if ( saved == null )
		{
			saved = new LinkedHashMap<>();
			agreements.put( call.npsn(), saved );
		}
		for ( JsonElement element : terms.getAsJsonArray() )
		{
			JsonObject term = element.getAsJsonObject();
			int isAgree = term.get( "isAgree" ).getAsInt();
			if ( isAgree != 1 && isAgree != 2 )
			{
				throw new StubServer.Failure( 200, NXToyErrorCode.INVALID_ARGS.getCode(), "Bad request.",
						"Term " + term.get( "termID" ) + " is neither agreed nor declined." );
			}
			saved.put( term.get( "termID" ).getAsInt(), isAgree );
		}
		JsonObject result = new JsonObject();
		result.add( "terms", answered( call.npsn() ) );
		return StubServer.ok( result );
	}

	/** Adds to a sign-in's answer the terms its npsn has answered, as the terms agreement answers them. */
	static synchronized JsonObject withTerms( JsonObject answer )
	{
		JsonObject result = answer.getAsJsonObject( "result" );
		result.add( "terms", answered( result.get( "npSN" ).getAsLong() ) );
		return answer;
	}

	/** Every term the npsn has answered, as the service defines it, with its answer. */
	private static JsonArray answered( long npsn )
	{
		JsonArray answered = new JsonArray();
		Map< Integer, Integer > saved = agreements.containsKey( npsn ) ? agreements.get( npsn ) : new HashMap< Integer, Integer >();
		for ( Map.Entry< Integer, Integer > entry : saved.entrySet() )
		{
			JsonObject defined = serviceTerms.get( entry.getKey() );
			JsonObject term = defined == null ? new JsonObject() : defined.deepCopy();
			term.addProperty( "termID", entry.getKey() );
			term.addProperty( "isAgree", entry.getValue() );
			answered.add( term );
		}
		return answered;
	}

	/** Links the SNS id to the npsn, unless another npsn has it. */
	private static synchronized JsonObject link( StubServer.Call call ) throws StubServer.Failure
	{
		requireSession( call );
		int memType = call.body.get( "memType" ).getAsInt();
		String memID = call.body.has( "memID" ) ? call.body.get( "memID" ).getAsString() : "";
		if ( memID.isEmpty() )
		{
			throw new StubServer.Failure( 200, NXToyErrorCode.INVALID_ARGS.getCode(), "Bad request.", "No SNS id." );
		}
		for ( Map.Entry< Long, Map< Integer, String > > entry : links.entrySet() )
		{
			if ( entry.getKey() != call.npsn() && memID.equals( entry.getValue().get( memType ) ) )
			{
				throw new StubServer.Failure( 200, NXToyErrorCode.USING_NPSN_USER.getCode(), "This account is linked to another player.",
						"SNS id " + memID + " is linked to npsn " + entry.getKey() + "." );
			}
		}
		Map< Integer, String > linked = links.get( call.npsn() );
		if ( linked == null )
		{
			linked = new HashMap<>();
			links.put( call.npsn(), linked );
		}
		linked.put( memType, memID );
		return StubServer.ok( null );
	}

	private static synchronized JsonObject unlink( StubServer.Call call ) throws StubServer.Failure
	{
		requireSession( call );
		int memType = call.body.get( "memType" ).getAsInt();
		Map< Integer, String > linked = links.get( call.npsn() );
		if ( linked == null || linked.remove( memType ) == null )
		{
			throw new StubServer.Failure( 200, NXToyErrorCode.INVALID_ARGS.getCode(), "Not linked.",
					"No SNS of type " + memType + " is linked to npsn " + call.npsn() + "." );
		}
		return StubServer.ok( null );
	}

	/**
	 * For each SNS id, in the order asked: the npsn of the account that signs in with it, 0 for none; and for each
	 * id that npsns linked to them, those npsns.
	 */
	private static synchronized JsonObject npsns( StubServer.Call call ) throws StubServer.Failure
	{
		requireSession( call );
		int memType = call.body.get( "memType" ).getAsInt();
		JsonArray npsns = new JsonArray();
		JsonObject linkWithSNS = new JsonObject();
		for ( JsonElement element : call.body.getAsJsonArray( "memIDs" ) )
		{
			String memID = element.getAsString();
			npsns.add( SnsPaths.npsnOf( memType, memID ) );
			Set< Long > linkedNpsns = new TreeSet<>();
			for ( Map.Entry< Long, Map< Integer, String > > entry : links.entrySet() )
			{
				if ( memID.equals( entry.getValue().get( memType ) ) )
				{
					linkedNpsns.add( entry.getKey() );
				}
			}
			if ( !linkedNpsns.isEmpty() )
			{
				JsonArray list = new JsonArray();
				for ( long npsn : linkedNpsns )
				{
					list.add( npsn );
				}
				linkWithSNS.add( memID, list );
			}
		}
		JsonObject result = new JsonObject();
		result.add( "npSNs", npsns );
		result.add( "linkWithSNS", linkWithSNS );
		return StubServer.ok( result );
	}

	/** A new session of the account whose device showed the code; each code links once. */
	private static synchronized JsonObject linkDevice( StubServer.Call call ) throws StubServer.Failure
	{
		String code = call.body.has( "linkCode" ) ? call.body.get( "linkCode" ).getAsString() : "";
		Long npsn = linkCodes.remove( code );
		if ( npsn == null )
		{
			throw new StubServer.Failure( 200, NXToyErrorCode.INVALID_ARGS.getCode(), "The code is wrong.", "No device showed code " + code + "." );
		}
		JsonObject result = new JsonObject();
		result.addProperty( "npSN", npsn );
		result.addProperty( "npToken", StubServer.issueToken( npsn ) );
		result.addProperty( "umKey", StubServer.issueUMKey( npsn ) );
		result.addProperty( "loginResultType", 2 );
		return StubServer.ok( result );
	}

	// ------------------------------------------------------------------------------------------------ helpers

	/** A session the stand-in gave a token to and that has not signed out. */
	private static void requireSession( StubServer.Call call ) throws StubServer.Failure
	{
		call.requireToken();
		if ( signedOut.contains( call.header( "nptoken" ) ) )
		{
			throw new StubServer.Failure( 200, NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode(), "Auth not valid.", "The session signed out." );
		}
	}
}
