// Stand-in for Twitter4J: twitter4j.Twitter, the class NXPProviderManager probes, with the OAuth sign-in and the
// user and friends look-ups NPTwitter makes. There is no browser step: authorize signs the user in at once. The user
// id is made from the app's package name; the access token and secret are made from the user id and the consumer key,
// and only tokens made that way are accepted.
package twitter4j;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Twitter
{
	private static final int FRIEND_COUNT = 3;

	/** Tests may set this: the user then cancels every authorization. */
	public static boolean userCancels;

	private final String consumerKey;

	public Twitter( Context context )
	{
		this.consumerKey = context.getPackageName();
	}

	/** Returns {userId, screenName, token, tokenSecret}, or null when the user cancels. */
	public JSONObject authorize( Activity activity ) throws JSONException
	{
		if ( userCancels )
			return null;
		String userId = digits( "twitter:" + activity.getPackageName() );
		return new JSONObject().put( "userId", userId ).put( "screenName", "tw" + userId.substring( 0, 6 ) )
			.put( "token", token( userId ) ).put( "tokenSecret", hash( "secret:" + token( userId ) ).substring( 0, 32 ) );
	}

	/** users/show for the token's user: {id, name, screen_name, profile_image_url}; null for a token it did not issue. */
	public JSONObject showUser( String token ) throws JSONException
	{
		String userId = userOf( token );
		if ( userId == null )
			return null;
		return user( userId, "tw" + userId.substring( 0, 6 ) );
	}

	/** friends/list of the token's user from the cursor (0 = first page); null for a token it did not issue. */
	public JSONObject getFriendsList( String token, long cursor, int count ) throws JSONException
	{
		String userId = userOf( token );
		if ( userId == null )
			return null;
		JSONArray users = new JSONArray();
		int i = (int) cursor;
		for ( ; i < FRIEND_COUNT && i < cursor + count; i++ )
			users.put( user( digits( userId + "#" + i ), "friend" + i ) );
		return new JSONObject().put( "users", users ).put( "next_cursor", i < FRIEND_COUNT ? i : 0 );
	}

	private JSONObject user( String id, String screenName ) throws JSONException
	{
		return new JSONObject().put( "id", id ).put( "name", "Tw " + screenName ).put( "screen_name", screenName )
			.put( "profile_image_url", "https://pbs.twimg.example/" + id + ".png" );
	}

	private String token( String userId )
	{
		return userId + "-" + hash( consumerKey + ":" + userId ).substring( 0, 24 );
	}

	private String userOf( String token )
	{
		if ( token == null || token.indexOf( '-' ) < 1 )
			return null;
		String userId = token.substring( 0, token.indexOf( '-' ) );
		return token.equals( token( userId ) ) ? userId : null;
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
}
