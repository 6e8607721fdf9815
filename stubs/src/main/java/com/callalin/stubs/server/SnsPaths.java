// Stand-in for the SDK server's sign-in paths: /sdk/signIn.nx, /sdk/recoverUser.nx, the member serial number
// (NexonSN) look-ups, the joined-service list, the user status, the real-name authentication step, the Arena e-mail
// account paths and the Arena sign-up page. Bolt bodies are encrypted both ways with the project's NXCrypto.
// Answers come from the accounts it keeps: each account gets an npsn when it is first seen and keeps it; each sign-in
// gets a new token; a wrong password is refused; the account's state gives the other codes the dialogs handle.
// Arena accounts are made by the sign-up path; the verification codes it "mails" are kept for the tests to read.
// Only code among the tests puts accounts in the other states.
package com.callalin.stubs.server;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXStringUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class SnsPaths
{
	/** Account states. */
	public static final String ACTIVE = "active";
	public static final String UNVERIFIED = "unverified";
	public static final String RESET_REQUIRED = "resetRequired";
	public static final String DORMANT = "dormant";
	public static final String BANNED = "banned";
	public static final String NEED_AUTH = "needAuth";
	public static final String WITHDRAWING = "withdrawing";

	private static final int WITHDRAW_EXPIRES_IN = 7 * 24 * 3600;

	private static final class Account
	{
		int memType;
		String id;
		String passwd;
		long npsn;
		long nexonSN;
		String status = ACTIVE;
		String token;
		String umKey;
		String code;
		String codePurpose;
		final Set< String > services = new LinkedHashSet<>();
	}

	private interface Answer
	{
		JSONObject answer( JSONObject body, Map< String, String > headers ) throws JSONException;
	}

	/** Accounts by memType + ":" + id. */
	private static final Map< String, Account > accounts = new HashMap<>();
	private static long lastNpsn = 100000000L;
	private static long lastNexonSN = 5000000L;
	private static int mailCount;

	static void register( HttpServer server )
	{
		bolt( server, "/sdk/signIn.nx", NXToyCryptoType.COMMON, SnsPaths::signIn );
		bolt( server, "/sdk/recoverUser.nx", NXToyCryptoType.COMMON, SnsPaths::recoverUser );
		bolt( server, "/sdk/getNexonSNByNXKLogin.nx", NXToyCryptoType.COMMON, SnsPaths::nexonSNByLogin );
		bolt( server, "/sdk/getNexonSNByMembershipId.nx", NXToyCryptoType.COMMON, SnsPaths::nexonSNByMembership );
		bolt( server, "/sdk/getNexonSNByTPA.nx", NXToyCryptoType.COMMON, SnsPaths::nexonSNByTPA );
		bolt( server, "/sdk/getJoinServiceListByNpsn.nx", NXToyCryptoType.NPSN, SnsPaths::joinServiceList );
		bolt( server, "/sdk/getNexonUserStatus.nx", NXToyCryptoType.NPSN, SnsPaths::userStatus );
		bolt( server, "/sdk/encryptForNXKRealNameAuth.nx", NXToyCryptoType.NPSN, SnsPaths::realNameAuth );
		bolt( server, "/sdk/arena/signUp.nx", NXToyCryptoType.COMMON, SnsPaths::arenaSignUp );
		bolt( server, "/sdk/arena/sendEmailForSignUp.nx", NXToyCryptoType.COMMON, ( b, h ) -> arenaMail( b, "signUp" ) );
		bolt( server, "/sdk/arena/sendEmailForResetPassword.nx", NXToyCryptoType.COMMON, ( b, h ) -> arenaMail( b, "reset" ) );
		bolt( server, "/sdk/arena/sendEmailForUnprotectNUser.nx", NXToyCryptoType.COMMON, ( b, h ) -> arenaMail( b, "unprotect" ) );
		bolt( server, "/sdk/arena/verifySignUp.nx", NXToyCryptoType.COMMON, ( b, h ) -> arenaVerify( b, "signUp" ) );
		bolt( server, "/sdk/arena/verifyResetPassword.nx", NXToyCryptoType.COMMON, ( b, h ) -> arenaVerify( b, "reset" ) );
		bolt( server, "/sdk/arena/verifyUnprotectNUser.nx", NXToyCryptoType.COMMON, ( b, h ) -> arenaVerify( b, "unprotect" ) );
		bolt( server, "/sdk/arena/sendResetPasswordForSUser.nx", NXToyCryptoType.COMMON, SnsPaths::arenaChangePassword );
		server.createContext( "/account/global/signup", SnsPaths::arenaSignUpPage );
	}

	/**
	 * Puts an account with the password typed by its user, in the given state; the password is kept in the form the
	 * SDK sends it for that type. Returns its npsn.
	 */
	public static synchronized long putAccount( int memType, String id, String password, String status ) throws Exception
	{
		Account account = account( memType, id, true );
		account.passwd = wirePassword( memType, id, password );
		account.status = status;
		return account.npsn;
	}

	/** The last verification code mailed to the address, or null. */
	public static synchronized String mailedCode( String email )
	{
		Account account = accounts.get( NXToyLoginType.LoginTypeNXArena.getValue() + ":" + email );
		return account == null ? null : account.code;
	}

	// ------------------------------------------------------------------------------------------------ sign-in

	private static synchronized JSONObject signIn( JSONObject body, Map< String, String > headers ) throws JSONException
	{
		int memType = body.getInt( "memType" );
		boolean guest = memType == NXToyLoginType.LoginTypeGuest.getValue();
		String id = guest ? body.optString( "uuid" ) : body.optString( "userID" );
		String passwd = body.optString( "passwd" );
		long headerNpsn = parseLong( headers.get( "npsn" ) );

		if ( memType == NXToyLoginType.LoginTypeNXArena.getValue() )
		{
			if ( !NXStringUtil.isValidEmail( id ) )
				return error( NXToyErrorCode.ARENA_AUTH_INVALID_ID_FORMAT, "Please enter a valid e-mail address." );
			if ( !accounts.containsKey( memType + ":" + id ) )
				return error( NXToyErrorCode.ARENA_AUTH_NOT_AVAILABLE_ID, "No account uses this e-mail address." );
		}
		if ( NXStringUtil.isNullOrEmpty( id ) || !guest && NXStringUtil.isNullOrEmpty( passwd ) )
			return error( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The sign-in is missing its id or password." );

		Account account = accounts.get( memType + ":" + id );
		boolean created = account == null;
		if ( created )
		{
			// A new account takes over the guest's npsn it signs in from.
			account = account( memType, id, headerNpsn < 1 );
			if ( headerNpsn > 0 )
				account.npsn = headerNpsn;
			account.passwd = passwd;
		}
		else if ( hasPassword( memType ) && !passwd.equals( account.passwd ) )
		{
			if ( memType == NXToyLoginType.LoginTypeNXArena.getValue() )
				return error( NXToyErrorCode.ARENA_AUTH_WRONG_PASSWORD, "The password is wrong." );
			return error( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The ID or password is wrong." );
		}

		JSONObject refused = refusedByState( account );
		if ( refused != null )
			return refused;
		if ( !created && headerNpsn > 0 && headerNpsn != account.npsn )
			return error( NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE, "This account is already used by another player." );

		account.services.add( String.valueOf( headers.get( "svcID" ) ) );
		JSONObject answer = login( account, created ? 1 : 0 );
		if ( NEED_AUTH.equals( account.status ) )
			return answer.put( "errorCode", NXToyErrorCode.NEED_AUTH.getCode() ).put( "errorText", "Identity verification is needed." );
		return answer;
	}

	private static synchronized JSONObject recoverUser( JSONObject body, Map< String, String > headers ) throws JSONException
	{
		Account account = accounts.get( body.getInt( "memType" ) + ":" + body.optString( "userID" ) );
		if ( account == null || hasPassword( account.memType ) && !body.optString( "passwd" ).equals( account.passwd ) )
			return error( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The ID or password is wrong." );
		if ( WITHDRAWING.equals( account.status ) )
			account.status = ACTIVE;
		JSONObject refused = refusedByState( account );
		return refused != null ? refused : login( account, 0 );
	}

	private static JSONObject refusedByState( Account account ) throws JSONException
	{
		switch ( account.status )
		{
			case UNVERIFIED:
				return error( NXToyErrorCode.ARENA_AUTH_NEED_ARENA_VERIFICATION, "Please verify your e-mail address." );
			case RESET_REQUIRED:
				return error( NXToyErrorCode.ARENA_AUTH_PASSWORD_RESET_REQUIRED, "Please change your password." );
			case DORMANT:
				return error( NXToyErrorCode.ARENA_AUTH_REACTIVATION_REQUIRED, "Please reactivate your account." );
			case BANNED:
				return error( NXToyErrorCode.AUTH_BANNED_USER, "This account is banned." );
			case WITHDRAWING:
				JSONObject answer = error( NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER, "This account is being withdrawn." );
				return answer.put( "result", new JSONObject().put( "withdrawExpiresIn", WITHDRAW_EXPIRES_IN ) );
			default:
				return null;
		}
	}

	/** A new session for the account: a new token and UM key. */
	private static JSONObject login( Account account, int loginResultType ) throws JSONException
	{
		account.token = UUID.randomUUID().toString().replace( "-", "" );
		account.umKey = hash( account.npsn + ":" + account.token ).substring( 0, 16 );
		JSONObject result = new JSONObject().put( "npSN", account.npsn ).put( "npToken", account.token )
			.put( "umKey", account.umKey ).put( "loginResultType", loginResultType );
		return ok().put( "result", result );
	}

	// ------------------------------------------------------------------------------------------------ serial numbers

	private static synchronized JSONObject nexonSNByLogin( JSONObject body, Map< String, String > headers ) throws JSONException
	{
		Account account = accounts.get( NXToyLoginType.LoginTypeNXCom.getValue() + ":" + body.optString( "userID" ) );
		if ( account == null || !body.optString( "passwd" ).equals( account.passwd ) )
			return error( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The ID or password is wrong." );
		return ok().put( "result", new JSONObject().put( "nexonSN", nexonSN( account ) ).put( "memSNUuid", memSNUuid( account ) ) );
	}

	private static synchronized JSONObject nexonSNByMembership( JSONObject body, Map< String, String > headers ) throws JSONException
	{
		int memType = body.getInt( "memType" );
		String memID = body.optString( "memID" );
		if ( NXStringUtil.isNullOrEmpty( memID ) )
			return error( NXToyErrorCode.INVALID_ARGS, "The membership id is missing." );
		if ( memType == NXToyLoginType.LoginTypeNaver.getValue() && NXStringUtil.isNullOrEmpty( body.optString( "accessToken" ) ) )
			return error( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The Naver access token is missing." );
		Account account = account( memType, memID, true );
		return ok().put( "result", new JSONObject().put( "nexonSN", String.valueOf( nexonSN( account ) ) ).put( "memSNUuid", memSNUuid( account ) ) );
	}

	private static synchronized JSONObject nexonSNByTPA( JSONObject body, Map< String, String > headers ) throws JSONException
	{
		String token = body.optString( "token" );
		if ( NXStringUtil.isNullOrEmpty( token ) || NXStringUtil.isNullOrEmpty( body.optString( "state" ) ) )
			return error( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The third-party login is missing its token." );
		Account account = account( NXToyLoginType.LoginTypeNXCom.getValue(), "tpa:" + token, true );
		return ok().put( "result", new JSONObject().put( "nexonSN", nexonSN( account ) ).put( "memSNUuid", memSNUuid( account ) ) );
	}

	// ------------------------------------------------------------------------------------------------ by npsn

	private static synchronized JSONObject joinServiceList( JSONObject body, Map< String, String > headers ) throws JSONException
	{
		Account account = byToken( headers );
		if ( account == null )
			return error( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The session is not valid." );
		return ok().put( "result", new JSONObject().put( "serviceList", new JSONArray( account.services ) ) );
	}

	private static synchronized JSONObject userStatus( JSONObject body, Map< String, String > headers ) throws JSONException
	{
		Account account = byToken( headers );
		if ( account == null )
			return error( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The session is not valid." );
		int status = WITHDRAWING.equals( account.status ) ? 1 : BANNED.equals( account.status ) ? 2 : 0;
		return ok().put( "result", new JSONObject().put( "status", status ) );
	}

	private static synchronized JSONObject realNameAuth( JSONObject body, Map< String, String > headers ) throws JSONException
	{
		Account account = byToken( headers );
		if ( account == null || !body.optString( "umKey" ).equals( account.umKey ) )
			return error( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The session is not valid." );
		return ok().put( "result", new JSONObject().put( "encrypt", hash( "auth:" + account.npsn + ":" + account.token ) ) );
	}

	/** The account whose current session the npsn and nptoken headers name. */
	private static Account byToken( Map< String, String > headers )
	{
		long npsn = parseLong( headers.get( "npsn" ) );
		for ( Account account : accounts.values() )
		{
			if ( account.npsn == npsn && account.token != null && account.token.equals( headers.get( "nptoken" ) ) )
				return account;
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------------ Arena

	private static synchronized JSONObject arenaSignUp( JSONObject body, Map< String, String > headers ) throws JSONException
	{
		String email = body.optString( "userID" );
		if ( !NXStringUtil.isValidEmail( email ) )
			return error( NXToyErrorCode.ARENA_AUTH_INVALID_ID_FORMAT, "Please enter a valid e-mail address." );
		if ( accounts.containsKey( NXToyLoginType.LoginTypeNXArena.getValue() + ":" + email ) )
			return error( NXToyErrorCode.ARENA_AUTH_NOT_AVAILABLE_ID, "This e-mail address already has an account." );
		Account account = account( NXToyLoginType.LoginTypeNXArena.getValue(), email, true );
		account.passwd = body.optString( "passwd" );
		account.status = UNVERIFIED;
		mail( account, "signUp" );
		return ok();
	}

	/** Mails a new code for the purpose. */
	private static synchronized JSONObject arenaMail( JSONObject body, String purpose ) throws JSONException
	{
		String email = body.optString( "email" );
		if ( !NXStringUtil.isValidEmail( email ) )
			return error( NXToyErrorCode.ARENA_AUTH_INVALID_ID_FORMAT, "Please enter a valid e-mail address." );
		Account account = accounts.get( NXToyLoginType.LoginTypeNXArena.getValue() + ":" + email );
		if ( account == null )
			return error( NXToyErrorCode.ARENA_AUTH_NOT_AVAILABLE_ID, "No account uses this e-mail address." );
		mail( account, purpose );
		return ok();
	}

	/** Checks the code mailed for the purpose; reset and reactivation also set the new password. */
	private static synchronized JSONObject arenaVerify( JSONObject body, String purpose ) throws JSONException
	{
		Account account = accounts.get( NXToyLoginType.LoginTypeNXArena.getValue() + ":" + body.optString( "email" ) );
		if ( account == null )
			return error( NXToyErrorCode.ARENA_AUTH_NOT_AVAILABLE_ID, "No account uses this e-mail address." );
		if ( account.code == null || !purpose.equals( account.codePurpose ) )
			return error( NXToyErrorCode.ARENA_AUTH_INVALID_VERIFICATION_CODE, "This code is not valid. Please ask for a new one." );
		if ( !account.code.equals( body.optString( "verificationCode" ) ) )
			return error( NXToyErrorCode.ARENA_AUTH_WRONG_VERIFICATION_CODE, "The code is wrong." );
		if ( body.has( "passwd" ) )
		{
			if ( body.getString( "passwd" ).equals( account.passwd ) )
				return error( NXToyErrorCode.ARENA_AUTH_PASSWORD_CURRENTLY_IN_USE, "This password is already in use." );
			account.passwd = body.getString( "passwd" );
		}
		account.code = null;
		account.status = ACTIVE;
		return ok().put( "errorDetail", account.id + " verified" );
	}

	private static synchronized JSONObject arenaChangePassword( JSONObject body, Map< String, String > headers ) throws JSONException
	{
		Account account = accounts.get( NXToyLoginType.LoginTypeNXArena.getValue() + ":" + body.optString( "email" ) );
		if ( account == null )
			return error( NXToyErrorCode.ARENA_AUTH_NOT_AVAILABLE_ID, "No account uses this e-mail address." );
		if ( !body.optString( "passwd" ).equals( account.passwd ) )
			return error( NXToyErrorCode.ARENA_AUTH_WRONG_PASSWORD, "The password is wrong." );
		if ( body.optString( "newPasswd" ).equals( account.passwd ) )
			return error( NXToyErrorCode.ARENA_AUTH_PASSWORD_CURRENTLY_IN_USE, "This password is already in use." );
		account.passwd = body.optString( "newPasswd" );
		account.status = ACTIVE;
		return ok();
	}

	private static void mail( Account account, String purpose )
	{
		mailCount++;
		account.code = String.valueOf( 100000 + Long.parseLong( hash( account.id + purpose + mailCount ).substring( 0, 8 ), 16 ) % 900000 );
		account.codePurpose = purpose;
	}

	/** The Arena sign-up page, in the locale the x-toy-locale header asks for. */
	private static void arenaSignUpPage( HttpExchange exchange ) throws IOException
	{
		String locale = exchange.getRequestHeaders().getFirst( "x-toy-locale" );
		String page = "<html lang=\"" + locale + "\"><body><form method=\"post\" action=\"/sdk/arena/signUp.nx\">"
			+ "<input name=\"userID\" type=\"email\"><input name=\"passwd\" type=\"password\"></form></body></html>";
		byte[] bytes = page.getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type", "text/html; charset=utf-8" );
		exchange.sendResponseHeaders( 200, bytes.length );
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( bytes );
		}
	}

	// ------------------------------------------------------------------------------------------------ helpers

	private static Account account( int memType, String id, boolean newNpsn )
	{
		Account account = accounts.get( memType + ":" + id );
		if ( account == null )
		{
			account = new Account();
			account.memType = memType;
			account.id = id;
			if ( newNpsn )
				account.npsn = ++lastNpsn;
			accounts.put( memType + ":" + id, account );
		}
		return account;
	}

	private static long nexonSN( Account account )
	{
		if ( account.nexonSN == 0 )
			account.nexonSN = ++lastNexonSN;
		return account.nexonSN;
	}

	private static String memSNUuid( Account account )
	{
		return UUID.nameUUIDFromBytes( ( "nexonSN:" + nexonSN( account ) ).getBytes( StandardCharsets.UTF_8 ) ).toString();
	}

	private static boolean hasPassword( int memType )
	{
		return memType == NXToyLoginType.LoginTypeNXCom.getValue() || memType == NXToyLoginType.LoginTypeEmail.getValue()
			|| memType == NXToyLoginType.LoginTypeNXNet.getValue() || memType == NXToyLoginType.LoginTypeNXArena.getValue();
	}

	/** The password as the SDK sends it: Arena a SHA-512, NXCom with an e-mail id an HMAC, other NXCom ids escaped. */
	private static String wirePassword( int memType, String id, String password ) throws Exception
	{
		if ( memType == NXToyLoginType.LoginTypeNXArena.getValue() )
			return NXCrypto.sha512( password.getBytes( StandardCharsets.UTF_8 ) );
		if ( memType == NXToyLoginType.LoginTypeNXCom.getValue() )
		{
			if ( NXStringUtil.isValidEmail( id ) )
				return NXCrypto.encodeHmacSha256ToHexString( "NexonUser", password.getBytes( StandardCharsets.UTF_8 ) );
			return new String( NXCharUtil.escape( password.toCharArray() ) );
		}
		return password;
	}

	private static JSONObject ok() throws JSONException
	{
		return new JSONObject().put( "errorCode", 0 ).put( "errorText", "" ).put( "errorDetail", "" );
	}

	private static JSONObject error( NXToyErrorCode code, String text ) throws JSONException
	{
		return new JSONObject().put( "errorCode", code.getCode() ).put( "errorText", text ).put( "errorDetail", text );
	}

	private static long parseLong( String value )
	{
		try
		{
			return value == null ? 0 : Long.parseLong( value );
		}
		catch ( NumberFormatException e )
		{
			return 0;
		}
	}

	private static String hash( String input )
	{
		return NXCrypto.sha512( input.getBytes( StandardCharsets.UTF_8 ) );
	}

	/** A Bolt path: the body is decrypted, answered, and the answer encrypted, with the crypto type of the path. */
	private static void bolt( HttpServer server, String path, NXToyCryptoType cryptoType, Answer answer )
	{
		server.createContext( path, exchange -> {
			Map< String, String > headers = new HashMap<>();
			for ( String name : exchange.getRequestHeaders().keySet() )
				headers.put( name.toLowerCase(), exchange.getRequestHeaders().getFirst( name ) );
			headers.put( "svcID", headers.get( "svcid" ) );
			long key = parseLong( headers.get( "npsn" ) );
			byte[] reply;
			try
			{
				byte[] plain = new NXCrypto().decrypt( readAll( exchange.getRequestBody() ), cryptoType, key );
				JSONObject body = new JSONObject( new String( plain, StandardCharsets.UTF_8 ) );
				reply = answer.answer( body, headers ).toString().getBytes( StandardCharsets.UTF_8 );
			}
			catch ( Exception e )
			{
				reply = ( "{\"errorCode\":" + NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode() + ",\"errorText\":\"bad request\"}" )
					.getBytes( StandardCharsets.UTF_8 );
			}
			byte[] encrypted = new NXCrypto().encrypt( reply, cryptoType, key );
			exchange.sendResponseHeaders( 200, encrypted.length );
			try ( OutputStream out = exchange.getResponseBody() )
			{
				out.write( encrypted );
			}
		} );
	}

	private static byte[] readAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for ( int n; ( n = in.read( buffer ) ) > 0; )
			out.write( buffer, 0, n );
		return out.toByteArray();
	}
}
