/*
 * Drives NXToyRequestPostman end to end against StubServer on a local HTTP server. setUp registers
 * echo handlers for the bolt and plain request families and signs the session in. Each test then
 * builds requests with bolt and request, sends them with post or postSyncRequest, and reads back
 * Echo results. The tests cover success for each family, a synchronous call from a worker thread,
 * token renewal and resend, and the mapping of connection, timeout, status and parse failures to
 * codes and texts.
 */
package com.callalin.core.requestpostman.request;

import android.os.Looper;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.result.NXToyCreateTokenResult;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.stubs.server.StubServer;
import com.callalin.testing.Harness;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class RequestPostmanTest
{
	/**
	 * The signed-in user's number. StubServer issues the umKey and token for it in setUp.
	 */
	private static final long NPSN = 1000000000042L;
	private static final String UNREADABLE = "The server's response could not be read.";

	/** What the test paths send back: the request's body, with the token it came with. */
	public static class Echo extends NXToyResult
	{
		/**
		 * Filled from the answer's "result" member: the request body plus the request's nptoken
		 * header.
		 */
		public JsonObject result;
	}

	/** Echoes the body, or answers the failure its "fail" member asks for. */
	private static final StubServer.Answer ECHO = call -> {
		// A "fail" member makes StubServer.Failure carry an HTTP status, an error code, an error
		// text and a detail. The last two name the path, so a test can tell which handler
		// answered.
		String path = call.exchange.getRequestURI().getPath();
		JsonObject fail = call.body.getAsJsonObject( "fail" );
		if ( fail != null )
		{
			throw new StubServer.Failure( fail.get( "status" ).getAsInt(), fail.get( "code" ).getAsInt(), "failed " + path, "asked by " + path );
		}
		JsonObject answer = new JsonObject();
		answer.add( "result", call.body.deepCopy() );
		// The echoed token lets the renewal test see which token the resent request carried.
		answer.getAsJsonObject( "result" ).addProperty( "nptoken", call.header( "nptoken" ) );
		return answer;
	};

	private NXToySession session;

	@Before
	public void setUp() throws Exception
	{
		Harness.start();
		HttpServer server = StubServer.server();
		StubServer.bolt( server, "/test/common.nx", NXToyCryptoType.COMMON, ECHO );
		// This path checks the request's token before echoing, which the expired-token test relies
		// on.
		StubServer.bolt( server, "/test/user.nx", NXToyCryptoType.NPSN, call -> {
			call.requireToken();
			return ECHO.answer( call );
		} );
		StubServer.plain( server, "/test/push", StubServer.Family.PUSH, ECHO );
		StubServer.plain( server, "/test/store", StubServer.Family.STORE, ECHO );
		StubServer.plain( server, "/test/community", StubServer.Family.COMMUNITY, ECHO );

		// Signed in, as sign-in leaves the session.
		session = NXToySessionManager.getInstance().getSession();
		// NPSN, umKey and token together are the state that NPSN-encrypted calls and token renewal
		// read.
		session.setNpsn( NPSN );
		session.setUMKey( StubServer.issueUMKey( NPSN ) );
		session.setNPToken( StubServer.issueToken( NPSN ) );
	}

	@Test
	public void postRequestGivesTheResultOfEachFamily() throws Exception
	{
		// Bolt with NPSN crypto: the token request proves its umKey and gets a new token.
		NXToyCreateTokenResult token = (NXToyCreateTokenResult) post( new NXToyCreateNPTokenRequest() );
		assertEquals( 0, token.errorCode );
		assertTrue( token.result.npToken, token.result.npToken.startsWith( "npt-" ) );

		Echo common = (Echo) post( bolt( NXToyCryptoType.COMMON, "/test/common.nx", "name", "Ann" ) );
		assertEquals( "Ann", common.result.get( "name" ).getAsString() );

		// Each plain family is paired by index with its path and sends its index as "count", so a
		// crossed answer would show.
		NXToyRequest[] plain = { new NXToyPushRequest(), new NXToyStoreRequest(), new NXToyCommunityRequest() };
		String[] paths = { "/test/push", "/test/store", "/test/community" };
		for ( int i = 0; i < plain.length; i++ )
		{
			Echo echo = (Echo) post( request( plain[i], paths[i], "count", i ) );
			assertEquals( 0, echo.errorCode );
			assertEquals( i, echo.result.get( "count" ).getAsInt() );
		}
	}

	@Test
	public void postSyncRequestAnswersOnAWorkerThread() throws Exception
	{
		// postSyncRequest blocks until it has its answer, so it runs on a thread of its own.
		// Meanwhile this thread idles the main looper so the delivery can run, for up to about 500
		// rounds of 10 ms.
		FutureTask<NXToyResult> task = new FutureTask<>(
				() -> NXToyRequestPostman.getInstance().postSyncRequest( bolt( NXToyCryptoType.NPSN, "/test/user.nx", "item", 7 ) ) );
		new Thread( task ).start();
		for ( int i = 0; i < 500 && !task.isDone(); i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		Echo echo = (Echo) task.get();
		assertEquals( 0, echo.errorCode );
		assertEquals( 7, echo.result.get( "item" ).getAsInt() );
	}

	@Test
	public void expiredTokenIsRenewedAndTheRequestResent() throws Exception
	{
		// The user path refuses this token, so the postman renews it with the umKey and sends the
		// request again.
		session.setNPToken( "npt-stale" );
		Echo echo = (Echo) post( bolt( NXToyCryptoType.NPSN, "/test/user.nx", "item", 1 ) );
		assertEquals( 0, echo.errorCode );
		String renewed = NXToySessionManager.getInstance().getSession().getNptoken();
		assertNotEquals( "npt-stale", renewed );
		assertEquals( renewed, echo.result.get( "nptoken" ).getAsString() );
		// Reloading from storage shows the renewed token was saved, not only held in memory.
		NXToySessionManager.getInstance().loadSession();
		assertEquals( renewed, NXToySessionManager.getInstance().getSession().getNptoken() );

		// A server that keeps answering "expired" gets one renewal and one resend, then its answer.
		NXToyResult expired = post( bolt( NXToyCryptoType.COMMON, "/test/common.nx", "fail", fail( 200, NXToyErrorCode.TOYSERVER_TOKEN_EXPIRED.getCode() ) ) );
		assertEquals( NXToyErrorCode.TOYSERVER_TOKEN_EXPIRED.getCode(), expired.errorCode );

		// The stand-in does not know this umKey, so the renewal fails.
		session = NXToySessionManager.getInstance().getSession();
		session.setNPToken( "npt-stale" );
		session.setUMKey( "um-unknown" );
		// When renewal fails, the caller gets a network error instead of the expired code.
		NXToyResult failed = post( bolt( NXToyCryptoType.NPSN, "/test/user.nx", "item", 2 ) );
		assertEquals( NXToyErrorCode.INVALID_NETWORK.getCode(), failed.errorCode );
		assertEquals( "A network error occurred. Please try again.", failed.errorText );
		assertTrue( failed instanceof Echo );
	}

	@Test
	public void errorsMapToTheirCodesAndTexts() throws Exception
	{
		// No server listens on a port just freed.
		int port;
		// Binding port 0 lets the system pick a free port. Closing the socket at once leaves
		// nothing listening there.
		try ( ServerSocket socket = new ServerSocket( 0 ) )
		{
			port = socket.getLocalPort();
		}
		String standIn = System.getProperty( StubServer.SETTING );
		// The base URL is read when the request is built, so the setting is restored right after
		// building and later requests still reach StubServer.
		System.setProperty( StubServer.SETTING, "http://127.0.0.1:" + port );
		NXToyRequest refused = request( new NXToyPushRequest(), "/test/push" );
		System.setProperty( StubServer.SETTING, standIn );
		check( post( refused ), NXToyErrorCode.NETWORK_CONNECTION_LOST.getCode(), "The connection to the server was lost. Please try again." );

		// A timeout takes 30 s and a 60 s retry here, so its Volley error is handed over as Volley raises it.
		Method convert = NXToyRequestPostman.class.getDeclaredMethod( "convertVolleyErrorToToyResult", VolleyError.class, NXToyRequest.class );
		convert.setAccessible( true );
		check( (NXToyResult) convert.invoke( NXToyRequestPostman.getInstance(), new TimeoutError(), request( new NXToyPushRequest(), "/test/push" ) ),
				NXToyErrorCode.NETWORK_TIMEOUT.getCode(), "The server did not respond in time. Please try again." );

		// Each family's error JSON of a failed status; a 5xx of the toy server is its internal error.
		NXToyRequest[] failing = { bolt( NXToyCryptoType.COMMON, "/test/common.nx", "fail", fail( 400, 4001 ) ),
				request( new NXToyPushRequest(), "/test/push", "fail", fail( 404, 4002 ) ),
				request( new NXToyStoreRequest(), "/test/store", "fail", fail( 409, 4003 ) ),
				request( new NXToyCommunityRequest(), "/test/community", "fail", fail( 503, 4004 ) ) };
		for ( int i = 0; i < failing.length; i++ )
		{
			// The request URL starts with the server setting, so cutting that prefix off leaves
			// the path the handler echoes into its texts.
			String path = failing[i].getHttpURL().substring( standIn.length() );
			// Codes 4001 to 4004 were given in array order, so index i expects 4001 + i.
			NXToyResult result = check( post( failing[i] ), 4001 + i, "failed " + path );
			assertEquals( "asked by " + path, result.errorDetail );
		}
		// A 500 status is reported as the internal server error code and text, not as 4005.
		check( post( bolt( NXToyCryptoType.COMMON, "/test/common.nx", "fail", fail( 500, 4005 ) ) ),
				NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode(), "A server error occurred. Please try again later." );

		// Unreadable answers: one encrypted with another key than the request decrypts with, and a path the server lacks.
		NXToyBoltRequest otherKey = bolt( NXToyCryptoType.COMMON, "/test/common.nx" );
		// Only the decrypt side changes, so the request goes out as COMMON and its answer cannot
		// be decrypted.
		otherKey.decryptType = NXToyCryptoType.NPSN;
		check( post( otherKey ), NXToyErrorCode.PARSE_ERR5.getCode(), UNREADABLE );
		check( post( request( new NXToyStoreRequest(), "/test/nothing" ) ), NXToyErrorCode.PARSE_ERR1.getCode(), UNREADABLE );
	}

	/**
	 * Passes errorDetail as the failure message, so a wrong code shows the server's detail, then
	 * checks that even a failed result has the Echo type.
	 */
	private static NXToyResult check( NXToyResult result, int errorCode, String errorText )
	{
		assertEquals( result.errorDetail, errorCode, result.errorCode );
		assertEquals( errorText, result.errorText );
		assertTrue( result instanceof Echo );
		return result;
	}

	private static Map<String, Object> fail( int status, int code )
	{
		Map<String, Object> fail = new HashMap<>();
		fail.put( "status", status );
		fail.put( "code", code );
		return fail;
	}

	/**
	 * Uses one crypto type in both directions. A test that needs a mismatch changes decryptType
	 * afterwards.
	 */
	private static NXToyBoltRequest bolt( NXToyCryptoType crypto, String path, Object... body )
	{
		NXToyBoltRequest request = new NXToyBoltRequest();
		request.encryptType = crypto;
		request.decryptType = crypto;
		request.setRequestHeader();
		return request( request, path, body );
	}

	/** A request as the SDK's request classes build theirs: POST to a path, a body of name, value pairs, Echo as result. */
	private static <R extends NXToyRequest> R request( R request, String path, Object... body )
	{
		Map<String, Object> arguments = new HashMap<>();
		// Body items come in name, value pairs, so an odd count throws: ("item", 7) gives
		// {item=7}.
		for ( int i = 0; i < body.length; i += 2 )
		{
			arguments.put( (String) body[i], body[i + 1] );
		}
		request.setMethod( NXToyRequestMethod.POST );
		request.addPathToHttpURL( path );
		request.setMessageBody( arguments );
		request.setResultClass( Echo.class );
		return request;
	}

	/** Posts as the SDK does and waits for the listener, which Volley calls on the main thread. */
	private static NXToyResult post( NXToyRequest request ) throws InterruptedException
	{
		NXToyResult[] answer = new NXToyResult[1];
		NXToyRequestPostman.getInstance().postRequest( request, result -> answer[0] = result );
		// Runs the queued main-looper tasks every 10 ms for up to about 500 rounds, then fails if
		// no result came.
		for ( int i = 0; i < 500 && answer[0] == null; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		assertNotNull( answer[0] );
		return answer[0];
	}
}
