// Stand-in for the Facebook SDK: com.facebook.FacebookSdk, the class NXPProviderManager probes, carrying the login,
// Graph, app-event, app-link and share calls that NPFacebook makes. There is no UI: a login signs in at once. The
// user id is made from the app's package name, the tokens from the user id, the permissions and a login count. The
// token is cached in the app's SharedPreferences, as the real SDK caches its AccessToken.
package com.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public final class FacebookSdk
{
	private static final String PREF = "com.facebook.AccessTokenManager.SharedPreferences";
	private static final String KEY_TOKEN = "token";
	private static final int FRIEND_COUNT = 3;

	/** Tests may set this: the user then cancels every login dialog. */
	public static boolean userCancels;

	private static boolean debugEnabled;
	private static final List< Bundle > loggedEvents = new ArrayList<>();

	public static void setIsDebugEnabled( boolean enabled )
	{
		debugEnabled = enabled;
	}

	public static boolean isDebugEnabled()
	{
		return debugEnabled;
	}

	/**
	 * Logs in asking for the permissions; those already granted are kept. Returns the new access token as
	 * {userId, token, businessToken, permissions, audience}, or null when the user cancels.
	 */
	public static JSONObject logIn( Activity activity, Collection< String > permissions, String audience )
	{
		if ( userCancels )
			return null;
		try
		{
			SharedPreferences pref = pref( activity );
			String userId = userId( activity );
			TreeSet< String > granted = new TreeSet<>( permissions );
			JSONObject old = getCurrentAccessToken( activity );
			if ( old != null )
			{
				JSONArray oldPermissions = old.getJSONArray( "permissions" );
				for ( int i = 0; i < oldPermissions.length(); i++ )
					granted.add( oldPermissions.getString( i ) );
			}
			int count = pref.getInt( "loginCount", 0 ) + 1;
			JSONObject token = new JSONObject();
			token.put( "userId", userId );
			token.put( "token", "EAA" + hash( userId + granted + count ).substring( 0, 40 ) );
			token.put( "businessToken", "AbX" + hash( "business:" + userId ).substring( 0, 24 ) );
			token.put( "permissions", new JSONArray( granted ) );
			token.put( "audience", audience );
			pref.edit().putInt( "loginCount", count ).putString( KEY_TOKEN, token.toString() ).apply();
			return token;
		}
		catch ( JSONException e )
		{
			throw new IllegalStateException( e );
		}
	}

	public static JSONObject getCurrentAccessToken( Context context )
	{
		String json = pref( context ).getString( KEY_TOKEN, null );
		try
		{
			return json == null ? null : new JSONObject( json );
		}
		catch ( JSONException e )
		{
			return null;
		}
	}

	public static void logOut( Context context )
	{
		pref( context ).edit().remove( KEY_TOKEN ).apply();
	}

	/** Graph "/me" for the logged-in user, or null when no one is logged in. */
	public static JSONObject graphMe( Context context ) throws JSONException
	{
		JSONObject token = getCurrentAccessToken( context );
		if ( token == null )
			return null;
		String id = token.getString( "userId" );
		JSONObject me = person( id, "User" );
		me.put( "email", "fb" + id + "@facebook.example" );
		me.put( "gender", "female" );
		me.put( "birthday", "01/02/1990" );
		me.put( "age_range", new JSONObject().put( "min", 21 ) );
		return me;
	}

	/**
	 * Graph "/me/friends": up to limit friends after the cursor, with paging.next set when more remain.
	 * Null when no one is logged in.
	 */
	public static JSONObject graphFriends( Context context, String after, int limit ) throws JSONException
	{
		JSONObject token = getCurrentAccessToken( context );
		if ( token == null )
			return null;
		String id = token.getString( "userId" );
		int start = after == null ? 0 : Integer.parseInt( after );
		JSONArray data = new JSONArray();
		int i = start;
		for ( ; i < FRIEND_COUNT && i < start + limit; i++ )
			data.put( person( digits( id + "#" + i ), "Friend" + i ) );
		JSONObject page = new JSONObject().put( "data", data );
		if ( i < FRIEND_COUNT )
			page.put( "paging", new JSONObject().put( "next", String.valueOf( i ) ) );
		return page;
	}

	/** Sends a game request to the ids; returns its id, or null when no one is logged in or no one is asked. */
	public static String gameRequest( Context context, List< String > to, String title, String data )
	{
		if ( getCurrentAccessToken( context ) == null || to == null || to.isEmpty() )
			return null;
		return hash( "request:" + to + title + data ).substring( 0, 16 );
	}

	/** Shares the content (link or photo); returns the post id, or null when no one is logged in. */
	public static String share( Context context, Bundle content )
	{
		JSONObject token = getCurrentAccessToken( context );
		if ( token == null )
			return null;
		return token.optString( "userId" ) + "_" + hash( content.toString() + System.nanoTime() ).substring( 0, 12 );
	}

	/** App events: each event is kept with its name, value and parameters, as the logger would send it. */
	public static void logEvent( Context context, String eventName, Double valueToSum, Bundle parameters )
	{
		Bundle event = new Bundle();
		event.putString( "_eventName", eventName );
		if ( valueToSum != null )
			event.putDouble( "_valueToSum", valueToSum );
		if ( parameters != null )
			event.putAll( parameters );
		synchronized ( loggedEvents )
		{
			loggedEvents.add( event );
		}
	}

	public static void activateApp( Application application )
	{
		logEvent( application, "fb_mobile_activate_app", null, null );
	}

	public static List< Bundle > getLoggedEvents()
	{
		synchronized ( loggedEvents )
		{
			return new ArrayList<>( loggedEvents );
		}
	}

	/** This install came from no ad, so it has no deferred app link. */
	public static Uri fetchDeferredAppLink( Context context )
	{
		return null;
	}

	private static JSONObject person( String id, String firstName ) throws JSONException
	{
		String lastName = "Fb" + id.substring( id.length() - 4 );
		return new JSONObject().put( "id", id ).put( "name", firstName + " " + lastName )
			.put( "first_name", firstName ).put( "last_name", lastName )
			.put( "picture", "https://graph.facebook.example/" + id + "/picture" );
	}

	private static String userId( Context context )
	{
		return digits( "facebook:" + context.getPackageName() );
	}

	private static String digits( String input )
	{
		return new BigInteger( hash( input ).substring( 0, 12 ), 16 ).toString();
	}

	private static String hash( String input )
	{
		try
		{
			byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( input.getBytes( StandardCharsets.UTF_8 ) );
			return String.format( "%064x", new BigInteger( 1, digest ) );
		}
		catch ( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static SharedPreferences pref( Context context )
	{
		return context.getSharedPreferences( PREF, Context.MODE_PRIVATE );
	}
}
