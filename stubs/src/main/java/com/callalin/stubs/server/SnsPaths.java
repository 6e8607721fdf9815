// Stand-in for the SDK server's sign-in paths: /sdk/signIn.nx, /sdk/recoverUser.nx, the member serial number
// (NexonSN) look-ups, the joined-service list, the user status, the real-name authentication step, the Arena e-mail
// account paths and the Arena sign-up page. Bolt bodies go through StubServer.bolt (the project's NXCrypto).
// Answers come from the accounts it keeps: an account gets an npsn when it is first seen and keeps it; each sign-in
// gets a new token and the terms the account answered (AccountPaths); a wrong password is refused; the account's
// state gives the other codes the dialogs handle.
// Arena accounts are made by the sign-up path; the verification codes it "mails" are kept for the tests to read.
// Only code among the tests puts accounts in the other states.
package com.callalin.stubs.server;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXStringUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
	private static final int ARENA = NXToyLoginType.LoginTypeNXArena.getValue();
	private static final int NXCOM = NXToyLoginType.LoginTypeNXCom.getValue();

	private static final class Account
	{
		int memType;
		String id;
		String passwd;
		long npsn;
		long nexonSN;
		String status = ACTIVE;
		String umKey;
		String code;
		String codePurpose;
		final Set<String> services = new LinkedHashSet<>();
	}

	/** Accounts by memType + ":" + id. */
	private static final Map<String, Account> accounts = new HashMap<>();
	private static long lastNpsn = 100000000L;
	private static long lastNexonSN = 5000000L;
	private static int mailCount;

	static void register( HttpServer server )
	{
		// A session's answer carries the terms its account has answered (AccountPaths keeps them).
		StubServer.bolt( server, "/sdk/signIn.nx", NXToyCryptoType.COMMON, call -> AccountPaths.withTerms( signIn( call ) ) );
		StubServer.bolt( server, "/sdk/recoverUser.nx", NXToyCryptoType.COMMON, call -> AccountPaths.withTerms( recoverUser( call ) ) );
		StubServer.bolt( server, "/sdk/getNexonSNByNXKLogin.nx", NXToyCryptoType.COMMON, SnsPaths::nexonSNByLogin );
		StubServer.bolt( server, "/sdk/getNexonSNByMembershipId.nx", NXToyCryptoType.COMMON, SnsPaths::nexonSNByMembership );
		StubServer.bolt( server, "/sdk/getNexonSNByTPA.nx", NXToyCryptoType.COMMON, SnsPaths::nexonSNByTPA );
		StubServer.bolt( server, "/sdk/getJoinServiceListByNpsn.nx", NXToyCryptoType.NPSN, SnsPaths::joinServiceList );
		StubServer.bolt( server, "/sdk/getNexonUserStatus.nx", NXToyCryptoType.NPSN, SnsPaths::userStatus );
		StubServer.bolt( server, "/sdk/encryptForNXKRealNameAuth.nx", NXToyCryptoType.NPSN, SnsPaths::realNameAuth );
		StubServer.bolt( server, "/sdk/arena/signUp.nx", NXToyCryptoType.COMMON, SnsPaths::arenaSignUp );
		StubServer.bolt( server, "/sdk/arena/sendEmailForSignUp.nx", NXToyCryptoType.COMMON, call -> arenaMail( call, "signUp" ) );
		StubServer.bolt( server, "/sdk/arena/sendEmailForResetPassword.nx", NXToyCryptoType.COMMON, call -> arenaMail( call, "reset" ) );
		StubServer.bolt( server, "/sdk/arena/sendEmailForUnprotectNUser.nx", NXToyCryptoType.COMMON, call -> arenaMail( call, "unprotect" ) );
		StubServer.bolt( server, "/sdk/arena/verifySignUp.nx", NXToyCryptoType.COMMON, call -> arenaVerify( call, "signUp" ) );
		StubServer.bolt( server, "/sdk/arena/verifyResetPassword.nx", NXToyCryptoType.COMMON, call -> arenaVerify( call, "reset" ) );
		StubServer.bolt( server, "/sdk/arena/verifyUnprotectNUser.nx", NXToyCryptoType.COMMON, call -> arenaVerify( call, "unprotect" ) );
		StubServer.bolt( server, "/sdk/arena/sendResetPasswordForSUser.nx", NXToyCryptoType.COMMON, SnsPaths::arenaChangePassword );
		server.createContext( "/account/global/signup", SnsPaths::arenaSignUpPage );
	}

	/**
	 * Puts an account with the password its user types, in the given state; the password is kept in the form the SDK
	 * sends it for that type. Returns the account's npsn.
	 */
	public static synchronized long putAccount( int memType, String id, String password, String status ) throws Exception
	{
		Account account = account( memType, id, true );
		account.passwd = wirePassword( memType, id, password );
		account.status = status;
		return account.npsn;
	}

	/** The last verification code mailed to the Arena address, or null. */
	public static synchronized String mailedCode( String email )
	{
		Account account = accounts.get( ARENA + ":" + email );
		return account == null ? null : account.code;
	}

	/** An account as the account paths see it: its login type, id and member serial number (0 before one is asked). */
	public static final class Member
	{
		public final int memType;
		public final String id;
		public final long nexonSN;

		Member( Account account )
		{
			memType = account.memType;
			id = account.id;
			nexonSN = account.nexonSN;
		}
	}

	/** The account of the npsn; of a guest and the account that took the guest's npsn over, the latter. Null for none. */
	public static synchronized Member memberOf( long npsn )
	{
		Account found = null;
		for ( Account account : accounts.values() )
		{
			if ( account.npsn == npsn && ( found == null || found.memType == NXToyLoginType.LoginTypeGuest.getValue() ) )
				found = account;
		}
		return found == null ? null : new Member( found );
	}

	/** The npsn of the account of the type with the id, 0 when there is none. */
	public static synchronized long npsnOf( int memType, String id )
	{
		Account account = accounts.get( memType + ":" + id );
		return account == null ? 0 : account.npsn;
	}

	// ------------------------------------------------------------------------------------------------ sign-in

	private static synchronized JsonObject signIn( StubServer.Call call ) throws StubServer.Failure
	{
		int memType = integer( call.body, "memType" );
		boolean guest = memType == NXToyLoginType.LoginTypeGuest.getValue();
		String id = text( call.body, guest ? "uuid" : "userID" );
		String passwd = text( call.body, "passwd" );
		long headerNpsn = call.npsn();

		if ( memType == ARENA )
		{
			if ( !NXStringUtil.isValidEmail( id ) )
				throw failure( NXToyErrorCode.ARENA_AUTH_INVALID_ID_FORMAT, "Please enter a valid e-mail address." );
			if ( !accounts.containsKey( ARENA + ":" + id ) )
				throw failure( NXToyErrorCode.ARENA_AUTH_NOT_AVAILABLE_ID, "No account uses this e-mail address." );
		}
		if ( id.isEmpty() || !guest && passwd.isEmpty() )
			throw failure( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The sign-in is missing its id or password." );

		Account account = accounts.get( memType + ":" + id );
		boolean created = account == null;
		if ( created )
		{
			// A new account takes over the npsn of the guest it signs in from.
			account = account( memType, id, headerNpsn < 1 );
			if ( headerNpsn > 0 )
				account.npsn = headerNpsn;
			account.passwd = passwd;
		}
		else if ( hasPassword( memType ) && !passwd.equals( account.passwd ) )
		{
			if ( memType == ARENA )
				throw failure( NXToyErrorCode.ARENA_AUTH_WRONG_PASSWORD, "The password is wrong." );
			throw failure( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The ID or password is wrong." );
		}

		refuseByState( account );
		if ( !created && headerNpsn > 0 && headerNpsn != account.npsn )
			throw failure( NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE, "This account is already used by another player." );

		account.services.add( call.header( "svcID" ) );
		JsonObject answer = login( account, created ? 1 : 0 );
		if ( NEED_AUTH.equals( account.status ) )
		{
			// The session is given, for the identity verification that must come first.
			answer.addProperty( "errorCode", NXToyErrorCode.NEED_AUTH.getCode() );
			answer.addProperty( "errorText", "Identity verification is needed." );
		}
		return answer;
	}

	private static synchronized JsonObject recoverUser( StubServer.Call call ) throws StubServer.Failure
	{
		Account account = accounts.get( integer( call.body, "memType" ) + ":" + text( call.body, "userID" ) );
		if ( account == null || hasPassword( account.memType ) && !text( call.body, "passwd" ).equals( account.passwd ) )
			throw failure( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The ID or password is wrong." );
		if ( WITHDRAWING.equals( account.status ) )
			account.status = ACTIVE;
		refuseByState( account );
		return login( account, 0 );
	}

	private static void refuseByState( Account account ) throws StubServer.Failure
	{
		switch ( account.status )
		{
			case UNVERIFIED:
				throw failure( NXToyErrorCode.ARENA_AUTH_NEED_ARENA_VERIFICATION, "Please verify your e-mail address." );
			case RESET_REQUIRED:
				throw failure( NXToyErrorCode.ARENA_AUTH_PASSWORD_RESET_REQUIRED, "Please change your password." );
			case DORMANT:
				throw failure( NXToyErrorCode.ARENA_AUTH_REACTIVATION_REQUIRED, "Please reactivate your account." );
			case BANNED:
				throw failure( NXToyErrorCode.AUTH_BANNED_USER, "This account is banned." );
			default:
				break;
		}
	}

	/** A new session for the account: a new token and UM key. A withdrawing account is told how long it has left. */
	private static JsonObject login( Account account, int loginResultType )
	{
		account.umKey = StubServer.issueUMKey( account.npsn );
		JsonObject result = new JsonObject();
		result.addProperty( "npSN", account.npsn );
		result.addProperty( "npToken", StubServer.issueToken( account.npsn ) );
		result.addProperty( "umKey", account.umKey );
		result.addProperty( "loginResultType", loginResultType );
		JsonObject answer = StubServer.ok( result );
		if ( WITHDRAWING.equals( account.status ) )
		{
			result.addProperty( "withdrawExpiresIn", WITHDRAW_EXPIRES_IN );
			answer.addProperty( "errorCode", NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode() );
			answer.addProperty( "errorText", "This account is being withdrawn." );
		}
		return answer;
	}

	// ------------------------------------------------------------------------------------------------ serial numbers

	private static synchronized JsonObject nexonSNByLogin( StubServer.Call call ) throws StubServer.Failure
	{
		Account account = accounts.get( NXCOM + ":" + text( call.body, "userID" ) );
		if ( account == null || !text( call.body, "passwd" ).equals( account.passwd ) )
			throw failure( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The ID or password is wrong." );
		return serialNumber( account, false );
	}

	private static synchronized JsonObject nexonSNByMembership( StubServer.Call call ) throws StubServer.Failure
	{
		int memType = integer( call.body, "memType" );
		String memID = text( call.body, "memID" );
		if ( memID.isEmpty() )
			throw failure( NXToyErrorCode.INVALID_ARGS, "The membership id is missing." );
		if ( memType == NXToyLoginType.LoginTypeNaver.getValue() && text( call.body, "accessToken" ).isEmpty() )
			throw failure( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The Naver access token is missing." );
		return serialNumber( account( memType, memID, true ), true );
	}

	private static synchronized JsonObject nexonSNByTPA( StubServer.Call call ) throws StubServer.Failure
	{
		String token = text( call.body, "token" );
		if ( token.isEmpty() || text( call.body, "state" ).isEmpty() )
			throw failure( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The third-party login is missing its token." );
		return serialNumber( account( NXCOM, "tpa:" + token, true ), false );
	}

	/** The account's serial number, made when first asked for; as text for the membership look-up. */
	private static JsonObject serialNumber( Account account, boolean asText )
	{
		if ( account.nexonSN == 0 )
			account.nexonSN = ++lastNexonSN;
		JsonObject result = new JsonObject();
		if ( asText )
			result.addProperty( "nexonSN", String.valueOf( account.nexonSN ) );
		else
			result.addProperty( "nexonSN", account.nexonSN );
		result.addProperty( "memSNUuid", UUID.nameUUIDFromBytes( ( "nexonSN:" + account.nexonSN ).getBytes( StandardCharsets.UTF_8 ) ).toString() );
		return StubServer.ok( result );
	}

	// ------------------------------------------------------------------------------------------------ by session

	private static synchronized JsonObject joinServiceList( StubServer.Call call ) throws StubServer.Failure
	{
		JsonArray services = new JsonArray();
		for ( String service : signedIn( call ).services )
			services.add( service );
		JsonObject result = new JsonObject();
		result.add( "serviceList", services );
		return StubServer.ok( result );
	}

	private static synchronized JsonObject userStatus( StubServer.Call call ) throws StubServer.Failure
	{
		Account account = signedIn( call );
		JsonObject result = new JsonObject();
		result.addProperty( "status", WITHDRAWING.equals( account.status ) ? 1 : BANNED.equals( account.status ) ? 2 : 0 );
		return StubServer.ok( result );
	}

	private static synchronized JsonObject realNameAuth( StubServer.Call call ) throws StubServer.Failure
	{
		Account account = signedIn( call );
		if ( !text( call.body, "umKey" ).equals( account.umKey ) )
			throw failure( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The session is not valid." );
		JsonObject result = new JsonObject();
		result.addProperty( "encrypt", hash( "auth:" + account.npsn + ":" + account.umKey ).substring( 0, 64 ) );
		return StubServer.ok( result );
	}

	/** The account of the npsn whose token the request carries. */
	private static Account signedIn( StubServer.Call call ) throws StubServer.Failure
	{
		call.requireToken();
		for ( Account account : accounts.values() )
		{
			if ( account.npsn == call.npsn() && account.umKey != null )
				return account;
		}
		throw failure( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID, "The session is not valid." );
	}

	// ------------------------------------------------------------------------------------------------ Arena

	private static synchronized JsonObject arenaSignUp( StubServer.Call call ) throws StubServer.Failure
	{
		String email = text( call.body, "userID" );
		if ( !NXStringUtil.isValidEmail( email ) )
			throw failure( NXToyErrorCode.ARENA_AUTH_INVALID_ID_FORMAT, "Please enter a valid e-mail address." );
		if ( accounts.containsKey( ARENA + ":" + email ) )
			throw failure( NXToyErrorCode.ARENA_AUTH_NOT_AVAILABLE_ID, "This e-mail address already has an account." );
		Account account = account( ARENA, email, true );
		account.passwd = text( call.body, "passwd" );
		account.status = UNVERIFIED;
		mail( account, "signUp" );
		return StubServer.ok( null );
	}

	/** Mails a new code for the purpose. */
	private static synchronized JsonObject arenaMail( StubServer.Call call, String purpose ) throws StubServer.Failure
	{
		mail( arenaAccount( call, "email" ), purpose );
		return StubServer.ok( null );
	}

	/**
	 * Checks the code mailed for the purpose (reactivation takes the latest code mailed by any path); reset and
	 * reactivation also set the new password.
	 */
	private static synchronized JsonObject arenaVerify( StubServer.Call call, String purpose ) throws StubServer.Failure
	{
		Account account = arenaAccount( call, "email" );
		if ( account.code == null || !purpose.equals( account.codePurpose ) && !"unprotect".equals( purpose ) )
			throw failure( NXToyErrorCode.ARENA_AUTH_INVALID_VERIFICATION_CODE, "This code is no longer valid. Please ask for a new one." );
		if ( !account.code.equals( text( call.body, "verificationCode" ) ) )
			throw failure( NXToyErrorCode.ARENA_AUTH_WRONG_VERIFICATION_CODE, "The code is wrong." );
		if ( call.body.has( "passwd" ) )
		{
			if ( text( call.body, "passwd" ).equals( account.passwd ) )
				throw failure( NXToyErrorCode.ARENA_AUTH_PASSWORD_CURRENTLY_IN_USE, "This password is already in use." );
			account.passwd = text( call.body, "passwd" );
		}
		account.code = null;
		account.status = ACTIVE;
		JsonObject answer = StubServer.ok( null );
		answer.addProperty( "errorDetail", account.id + " is verified." );
		return answer;
	}

	private static synchronized JsonObject arenaChangePassword( StubServer.Call call ) throws StubServer.Failure
	{
		Account account = arenaAccount( call, "email" );
		if ( !text( call.body, "passwd" ).equals( account.passwd ) )
			throw failure( NXToyErrorCode.ARENA_AUTH_WRONG_PASSWORD, "The password is wrong." );
		if ( text( call.body, "newPasswd" ).equals( account.passwd ) )
			throw failure( NXToyErrorCode.ARENA_AUTH_PASSWORD_CURRENTLY_IN_USE, "This password is already in use." );
		account.passwd = text( call.body, "newPasswd" );
		account.status = ACTIVE;
		return StubServer.ok( null );
	}

	private static Account arenaAccount( StubServer.Call call, String key ) throws StubServer.Failure
	{
		String email = text( call.body, key );
		if ( !NXStringUtil.isValidEmail( email ) )
			throw failure( NXToyErrorCode.ARENA_AUTH_INVALID_ID_FORMAT, "Please enter a valid e-mail address." );
		Account account = accounts.get( ARENA + ":" + email );
		if ( account == null )
			throw failure( NXToyErrorCode.ARENA_AUTH_NOT_AVAILABLE_ID, "No account uses this e-mail address." );
		return account;
	}

	private static void mail( Account account, String purpose )
	{
		mailCount++;
		account.code = String.valueOf( 100000 + Long.parseLong( hash( account.id + purpose + mailCount ).substring( 0, 8 ), 16 ) % 900000 );
		account.codePurpose = purpose;
	}

	/** The Arena sign-up page, in the language its x-toy-locale header asks for. */
	private static void arenaSignUpPage( HttpExchange exchange ) throws IOException
	{
		String page = "<html lang=\"" + exchange.getRequestHeaders().getFirst( "x-toy-locale" ) + "\"><body>"
			+ "<form method=\"post\"><input name=\"userID\" type=\"email\"><input name=\"passwd\" type=\"password\"></form></body></html>";
		StubServer.send( exchange, 200, "text/html; charset=utf-8", page.getBytes( StandardCharsets.UTF_8 ) );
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

	private static boolean hasPassword( int memType )
	{
		return memType == NXCOM || memType == ARENA || memType == NXToyLoginType.LoginTypeEmail.getValue()
			|| memType == NXToyLoginType.LoginTypeNXNet.getValue();
	}

	/** The password as the SDK sends it: Arena a SHA-512, NXCom with an e-mail id an HMAC, other NXCom ids escaped. */
	private static String wirePassword( int memType, String id, String password ) throws Exception
	{
		if ( memType == ARENA )
			return NXCrypto.sha512( password.getBytes( StandardCharsets.UTF_8 ) );
		if ( memType == NXCOM )
		{
			if ( NXStringUtil.isValidEmail( id ) )
				return NXCrypto.encodeHmacSha256ToHexString( "NexonUser", password.getBytes( StandardCharsets.UTF_8 ) );
			return new String( NXCharUtil.escape( password.toCharArray() ) );
		}
		return password;
	}

	private static StubServer.Failure failure( NXToyErrorCode code, String text )
	{
		return new StubServer.Failure( 200, code.getCode(), text, text );
	}

	private static String text( JsonObject body, String key )
	{
		JsonElement value = body.get( key );
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static int integer( JsonObject body, String key )
	{
		JsonElement value = body.get( key );
		return value == null || value.isJsonNull() ? -1 : value.getAsInt();
	}

	static String hash( String input )
	{
		return NXCrypto.sha512( input.getBytes( StandardCharsets.UTF_8 ) );
	}
}
