// Stand-in for Google Play services sign-in: com.google.android.gms.common.api.GoogleApiClient, the class
// NXPProviderManager probes, with the Google sign-in and Play Games sign-in calls NPGoogleSignIn and NPGoogleGame make.
// There is no account picker: signIn signs in at once. The account id is made from the app's package name and the
// scope, the tokens from the id and a sign-in count. The signed-in account is kept in the app's SharedPreferences,
// as Play services keeps the last signed-in account.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class GoogleApiClient
{
	public static final String SCOPE_PROFILE = "profile email";
	public static final String SCOPE_GAMES = "games";

	private static final String PREF = "com.google.android.gms.signin.stub";

	/** Tests may set this: the user then cancels every sign-in. */
	public static boolean userCancels;

	/**
	 * Signs in for the scope. Profile: {id, email, displayName, idToken}; games: {playerId, displayName,
	 * serverAuthCode}. Null when the user cancels.
	 */
	public static JSONObject signIn( Activity activity, String scope ) throws JSONException
	{
		if ( userCancels )
			return null;
		SharedPreferences pref = activity.getSharedPreferences( PREF, Context.MODE_PRIVATE );
		String id = new BigInteger( hash( scope + ":" + activity.getPackageName() ).substring( 0, 16 ), 16 ).toString();
		int count = pref.getInt( "count", 0 ) + 1;
		String token = hash( id + ":" + count );
		JSONObject account = new JSONObject();
		if ( SCOPE_GAMES.equals( scope ) )
		{
			account.put( "playerId", "g" + id ).put( "displayName", "Player" + id.substring( 0, 4 ) )
				.put( "serverAuthCode", "4/" + token.substring( 0, 30 ) );
		}
		else
		{
			account.put( "id", id ).put( "email", "user" + id.substring( 0, 6 ) + "@gmail.example" )
				.put( "displayName", "User" + id.substring( 0, 4 ) ).put( "idToken", "eyJ" + token );
		}
		pref.edit().putInt( "count", count ).putString( scope, account.toString() ).apply();
		return account;
	}

	/** The account signed in for the scope, or null. */
	public static JSONObject getLastSignedInAccount( Context context, String scope )
	{
		String json = context.getSharedPreferences( PREF, Context.MODE_PRIVATE ).getString( scope, null );
		try
		{
			return json == null ? null : new JSONObject( json );
		}
		catch ( JSONException e )
		{
			return null;
		}
	}

	public static void signOut( Context context, String scope )
	{
		context.getSharedPreferences( PREF, Context.MODE_PRIVATE ).edit().remove( scope ).apply();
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
}
