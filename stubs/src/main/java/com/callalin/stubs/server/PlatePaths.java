// Stand-in for the toy API's settings plate, game information, policy, banner and banner click-count paths.
// The service's own content (the plate of each locale, the game information, the banners of each type) is what
// the service has stored: put it with putPlate, putGameInfo and putBanners. The user's policies (birthday, phone
// number) are kept per npsn as the requests store them; clicks are counted as they come.
package com.callalin.stubs.server;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatePaths
{
	/** Policy codes of the V1 API. */
	private static final int BIRTHDAY_NEEDED = 2502;
	private static final int MINOR = 2503;
	private static final int ADULT = 2504;
	private static final int PHONE_NONE = 2501;
	private static final int PHONE_KEPT = 2505;
	/** Age from which payments are open. */
	private static final int ADULT_AGE = 19;

	private static final Map<String, JsonObject> plates = new ConcurrentHashMap<>();
	private static volatile JsonObject gameInfo;
	private static final Map<Integer, JsonArray> banners = new ConcurrentHashMap<>();
	private static final Map<String, Integer> clicks = new ConcurrentHashMap<>();
	private static final Map<Long, String> birthdays = new ConcurrentHashMap<>();
	private static final Map<Long, String> phones = new ConcurrentHashMap<>();

	static void register( HttpServer server )
	{
		StubServer.bolt( server, "/sdk/getBasePlate.nx", NXToyCryptoType.COMMON, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				String locale = string( call.body, "locale" );
				JsonObject plate = plates.get( locale );
				if ( plate == null )
				{
					throw new StubServer.Failure( 200, NXToyErrorCode.INVALID_ARGS.getCode(), "No plate.", "No plate for locale " + locale + "." );
				}
				return StubServer.ok( plate );
			}
		} );
		StubServer.bolt( server, "/sdk/getGameInfo.nx", NXToyCryptoType.COMMON, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				if ( gameInfo == null )
				{
					throw new StubServer.Failure( 200, NXToyErrorCode.INVALID_ARGS.getCode(), "No game information.", "The service has no game information." );
				}
				return StubServer.ok( gameInfo );
			}
		} );
		StubServer.bolt( server, "/sdk/getBannerList.nx", NXToyCryptoType.COMMON, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				JsonArray list = banners.get( integer( call.body, "bannerType" ) );
				JsonObject result = new JsonObject();
				result.add( "bannerList", list == null ? new JsonArray() : list );
				return StubServer.ok( result );
			}
		} );
		StubServer.bolt( server, "/sdk/incrBannerClickCount.nx", NXToyCryptoType.COMMON, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				String key = clickKey( string( call.body, "groupCode" ), integer( call.body, "sn" ), integer( call.body, "clickType" ) );
				JsonObject result = new JsonObject();
				result.addProperty( "count", clicks.merge( key, 1, Integer::sum ) );
				return StubServer.ok( result );
			}
		} );

		// V1 policies: the list of a category, and validation of one policy code with its data.
		StubServer.bolt( server, "/sdk/getPolicy.nx", NXToyCryptoType.NPSN, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				call.requireToken();
				long npsn = call.npsn();
				String category = string( call.body, "category" );
				JsonArray list = new JsonArray();
				if ( "purchase".equals( category ) )
				{
					String birthday = birthdays.get( npsn );
					list.add( policy( birthday == null ? BIRTHDAY_NEEDED : ( isAdult( birthday ) ? ADULT : MINOR ), birthday != null ) );
				}
				else if ( "terms".equals( category ) )
				{
					list.add( policy( PHONE_KEPT, phones.containsKey( npsn ) ) );
				}
				JsonObject result = new JsonObject();
				result.add( "policy", list );
				return StubServer.ok( result );
			}
		} );
		StubServer.bolt( server, "/sdk/validatePolicy.nx", NXToyCryptoType.NPSN, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				call.requireToken();
				long npsn = call.npsn();
				int code = integer( call.body, "code" );
				JsonObject data = call.body.has( "data" ) && call.body.get( "data" ).isJsonObject() ? call.body.getAsJsonObject( "data" ) : new JsonObject();
				int settled;
				if ( code == BIRTHDAY_NEEDED )
				{
					String birthday = birthday( string( data, "yyyyMM" ) );
					birthdays.put( npsn, birthday );
					settled = isAdult( birthday ) ? ADULT : MINOR;
				}
				else if ( code == PHONE_KEPT )
				{
					String method = string( data, "method" );
					if ( "get".equals( method ) )
					{
						settled = phones.containsKey( npsn ) ? PHONE_KEPT : PHONE_NONE;
					}
					else if ( "put".equals( method ) )
					{
						phones.put( npsn, phone( string( data, "phone" ) ) );
						settled = PHONE_NONE;
					}
					else if ( "delete".equals( method ) )
					{
						phones.remove( npsn );
						settled = PHONE_KEPT;
					}
					else
					{
						throw invalid( "No such method: " + method + "." );
					}
				}
				else
				{
					throw invalid( "No such policy code: " + code + "." );
				}
				JsonObject result = new JsonObject();
				result.addProperty( "code", settled );
				return StubServer.ok( result );
			}
		} );

		// V2 policies: the whole list, and a path of its own for each change.
		StubServer.bolt( server, "/sdk/getPolicyList.nx", NXToyCryptoType.NPSN, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				call.requireToken();
				long npsn = call.npsn();
				String birthday = birthdays.get( npsn );
				JsonArray list = new JsonArray();
				list.add( typedPolicy( 3, birthday == null ? 0 : subscription( isAdult( birthday ) ) ) );
				list.add( typedPolicy( 1, subscription( phones.containsKey( npsn ) ) ) );
				JsonObject result = new JsonObject();
				result.add( "policyList", list );
				return StubServer.ok( result );
			}
		} );
		StubServer.bolt( server, "/sdk/putFundsSettlementPolicy.nx", NXToyCryptoType.NPSN, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				call.requireToken();
				String birthday = birthday( string( call.body, "birthday" ) );
				birthdays.put( call.npsn(), birthday );
				return subscriptionResult( isAdult( birthday ) );
			}
		} );
		StubServer.bolt( server, "/sdk/getPhoneNumberPolicy.nx", NXToyCryptoType.NPSN, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				call.requireToken();
				return subscriptionResult( phones.containsKey( call.npsn() ) );
			}
		} );
		StubServer.bolt( server, "/sdk/putPhoneNumberPolicy.nx", NXToyCryptoType.NPSN, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				call.requireToken();
				phones.put( call.npsn(), phone( string( call.body, "phone" ) ) );
				return subscriptionResult( true );
			}
		} );
		StubServer.bolt( server, "/sdk/deletePhoneNumberPolicy.nx", NXToyCryptoType.NPSN, new StubServer.Answer()
		{
			@Override
			public JsonObject answer( StubServer.Call call ) throws StubServer.Failure
			{
				call.requireToken();
				phones.remove( call.npsn() );
				return subscriptionResult( false );
			}
		} );
	}

	/** Stores the service's settings plate (NXToyBasePlate JSON) of a locale. */
	public static void putPlate( String locale, String plateJson )
	{
		plates.put( locale, JsonParser.parseString( plateJson ).getAsJsonObject() );
	}

	/** Stores the service's game information (NXToyGameInfoResult.ResultSet JSON). */
	public static void putGameInfo( String gameInfoJson )
	{
		gameInfo = JsonParser.parseString( gameInfoJson ).getAsJsonObject();
	}

	/** Stores the service's banners of a type (a JSON array of NXToyBanner). */
	public static void putBanners( int bannerType, String bannerListJson )
	{
		banners.put( bannerType, JsonParser.parseString( bannerListJson ).getAsJsonArray() );
	}

	/** The clicks counted on a banner: groupCode "0" ending, "1" starting; clickType 0 image, 1 button. */
	public static int clicks( String groupCode, int sn, int clickType )
	{
		Integer count = clicks.get( clickKey( groupCode, sn, clickType ) );
		return count == null ? 0 : count;
	}

	private static String clickKey( String groupCode, int sn, int clickType )
	{
		return groupCode + "/" + sn + "/" + clickType;
	}

	private static JsonObject policy( int code, boolean termsAgreed )
	{
		JsonObject policy = new JsonObject();
		policy.addProperty( "code", code );
		policy.add( "terms", new JsonArray() );
		policy.addProperty( "isTermsAgree", termsAgreed ? 1 : 0 );
		return policy;
	}

	private static JsonObject typedPolicy( int type, int status )
	{
		JsonObject policy = new JsonObject();
		policy.addProperty( "type", type );
		policy.addProperty( "status", status );
		policy.add( "termsList", new JsonArray() );
		return policy;
	}

	/** 1 subscribed, 2 not. */
	private static int subscription( boolean subscribed )
	{
		return subscribed ? 1 : 2;
	}

	private static JsonObject subscriptionResult( boolean subscribed )
	{
		JsonObject result = new JsonObject();
		result.addProperty( "isSubscription", subscription( subscribed ) );
		return StubServer.ok( result );
	}

	/** A birthday "yyyyMM" with a month 1-12 in the past; else INVALID_ARGS. */
	private static String birthday( String yyyyMM ) throws StubServer.Failure
	{
		if ( yyyyMM == null || !yyyyMM.matches( "\\d{6}" ) )
		{
			throw invalid( "The birthday is not yyyyMM: " + yyyyMM + "." );
		}
		int month = Integer.parseInt( yyyyMM.substring( 4 ) );
		if ( month < 1 || month > 12 || monthsOld( yyyyMM ) < 0 )
		{
			throw invalid( "No such birth month: " + yyyyMM + "." );
		}
		return yyyyMM;
	}

	private static boolean isAdult( String yyyyMM )
	{
		return monthsOld( yyyyMM ) / 12 >= ADULT_AGE;
	}

	private static int monthsOld( String yyyyMM )
	{
		Calendar now = Calendar.getInstance();
		int born = Integer.parseInt( yyyyMM.substring( 0, 4 ) ) * 12 + Integer.parseInt( yyyyMM.substring( 4 ) ) - 1;
		return now.get( Calendar.YEAR ) * 12 + now.get( Calendar.MONTH ) - born;
	}

	private static String phone( String phone ) throws StubServer.Failure
	{
		if ( phone == null || !phone.matches( "\\+?[0-9-]{7,20}" ) )
		{
			throw invalid( "Not a phone number: " + phone + "." );
		}
		return phone;
	}

	private static StubServer.Failure invalid( String detail )
	{
		return new StubServer.Failure( 200, NXToyErrorCode.INVALID_ARGS.getCode(), "Invalid arguments.", detail );
	}

	private static String string( JsonObject json, String name )
	{
		JsonElement value = json.get( name );
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static int integer( JsonObject json, String name ) throws StubServer.Failure
	{
		try
		{
			return json.get( name ).getAsInt();
		}
		catch ( RuntimeException e )
		{
			throw invalid( "No number " + name + "." );
		}
	}
}
