// Stand-in for the Naver login SDK: com.nhn.android.naverlogin.OAuthLogin, the class NXPProviderManager probes, with
// the login, token and profile API calls NPNaverChannel makes. There is no login page: startOauthLoginActivity signs
// in at once. The user id is made from the app's package name, the access token from the id and a login count. The
// token is kept in the app's SharedPreferences, as the SDK keeps it; the profile API accepts only that token.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class OAuthLogin
{
	public static final String PROFILE_API_URL = "https://openapi.naver.com/v1/nid/me";

	private static final String PREF = "com.nhn.android.naverlogin.stub";
	private static final OAuthLogin instance = new OAuthLogin();

	/** Tests may set this: the user then cancels every login. */
	public static boolean userCancels;

	public static OAuthLogin getInstance()
	{
		return instance;
	}

	/** Logs in; false when the user cancels. */
	public boolean startOauthLoginActivity( Activity activity )
	{
		if ( userCancels )
			return false;
		SharedPreferences pref = activity.getSharedPreferences( PREF, Context.MODE_PRIVATE );
		int count = pref.getInt( "count", 0 ) + 1;
		String token = "AAAA" + hash( userId( activity ) + ":" + count ).substring( 0, 40 );
		pref.edit().putInt( "count", count ).putString( "accessToken", token ).apply();
		return true;
	}

	/** The stored access token, or null when logged out. */
	public String getAccessToken( Context context )
	{
		return context.getSharedPreferences( PREF, Context.MODE_PRIVATE ).getString( "accessToken", null );
	}

	public void logout( Context context )
	{
		context.getSharedPreferences( PREF, Context.MODE_PRIVATE ).edit().remove( "accessToken" ).apply();
	}

	/** Calls an API with the token; the profile API answers {resultcode, message, response{id, email, name, nickname}}. */
	public String requestApi( Context context, String accessToken, String url )
	{
		try
		{
			if ( accessToken == null || !accessToken.equals( getAccessToken( context ) ) )
				return new JSONObject().put( "resultcode", "024" ).put( "message", "Authentication failed" ).toString();
			if ( !PROFILE_API_URL.equals( url ) )
				return new JSONObject().put( "resultcode", "404" ).put( "message", "Not found" ).toString();
			String id = userId( context );
			JSONObject profile = new JSONObject().put( "id", id ).put( "email", "n" + id.substring( 0, 8 ) + "@naver.example" )
				.put( "name", "Naver" + id.substring( 0, 4 ) ).put( "nickname", "nv" + id.substring( 0, 4 ) );
			return new JSONObject().put( "resultcode", "00" ).put( "message", "success" ).put( "response", profile ).toString();
		}
		catch ( JSONException e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static String userId( Context context )
	{
		return hash( "naver:" + context.getPackageName() ).substring( 0, 32 );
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
