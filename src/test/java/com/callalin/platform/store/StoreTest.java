/*
 * Drives the store through the calls the game makes on a started MainActivity: initialize, product
 * lookup, payment, finish, restore and promo, checking the state and error code each one returns.
 * Before each test GoogleVendorManager is reset and given two products. After each test the store
 * is disposed, VendorHolder's finalizer is run and the vendor is reset again. Every asynchronous
 * answer lands in an AtomicReference that await polls while idling the main looper, so each helper
 * returns only after its callback has run. Network failures come from pointing the callalin.server
 * system property at a port nothing listens on.
 */
package com.callalin.platform.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.Constants;
import com.callalin.platform.store.billing.PaymentInfo;
import com.callalin.platform.store.billing.Product;
import com.callalin.platform.store.billing.Transaction;
import com.callalin.platform.store.billing.vendor.VendorHolder;
import com.callalin.platform.store.billing.vendor.google.GoogleVendorManager;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.callalin.npaccount.auth.result.NXToyBillingResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyBillingTransaction;
import kr.co.callalin.npaccount.billing.NXPRestoreInfo;
import kr.co.callalin.toy.store.TempPromoTest;

/** The store as the game uses it on a running MainActivity, against the Google Play stand-in and the server stand-in. */
@RunWith( RobolectricTestRunner.class )
public class StoreTest
{
	/**
	 * This must equal the id the app's own configuration holds, because the second half of
	 * initializeWithClientIdOrFromManifest initializes without an id and still expects this value
	 * back.
	 */
	private static final String CLIENT_ID = "c3B3Z2xvYmFs";

	private MainActivity activity;

	@Before
	public void setUp()
	{
		// Each test starts from a cleared vendor that knows only gem_100 and gem_500, so "nope" is
		// unknown wherever a test uses it.
		GoogleVendorManager.reset();
		GoogleVendorManager.addProduct( "gem_100", "gem_500" );
		// Android grants these normal permissions the manifest asks for at install; Robolectric does not.
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( "android.permission.INTERNET", "com.android.vending.BILLING" );
		activity = Harness.start();
	}

	@After
	public void tearDown() throws Exception
	{
		// Undoes setUp and any initialize a test made, so the next test's initialize starts from
		// an uninitialized store.
		NexonStore.dispose();
		finalize( VendorHolder.class );
		GoogleVendorManager.reset();
	}

	@Test
	public void initializeWithClientIdOrFromManifest()
	{
		// The helper returns the callback's error, so null means success; "gps" and the ticket
		// prefix are what this setup produces.
		assertNull( initialize( CLIENT_ID ) );
		assertTrue( NexonStore.isInitialized() );
		assertEquals( CLIENT_ID, NexonStore.getClientId() );
		assertEquals( "gps", NexonStore.getMarketType() );
		assertTrue( NexonStore.getTicket().startsWith( "ttc.ne1." ) );

		// Disposing first lets the overload without a client id initialize from scratch instead of
		// reusing the state left by the first call.
		NexonStore.dispose();
		AtomicReference<NexonStore.Error> error = new AtomicReference<>();
		AtomicReference<Boolean> done = new AtomicReference<>();
		NexonStore.initialize( activity, e -> { error.set( e ); done.set( true ); } );
		// await only ends on a non-null value, and a successful callback leaves error null, so the
		// done flag is what it waits on.
		await( done );
		assertNull( error.get() );
		assertEquals( CLIENT_ID, NexonStore.getClientId() );
	}

	@Test
	public void initializeErrors() throws Exception
	{
		// An empty client id is refused with 100050 and leaves the store uninitialized.
		assertEquals( 100050, initialize( "" ).code );
		assertFalse( NexonStore.isInitialized() );

		// Clearing VendorHolder's vendorInterface field by reflection makes initialize find no
		// vendor, which yields 100052; the holder's finalizer then runs before the permission
		// case.
		Field vendor = VendorHolder.class.getDeclaredField( "vendorInterface" );
		vendor.setAccessible( true );
		vendor.set( VendorHolder.getInstance(), null );
		assertEquals( 100052, initialize( CLIENT_ID ).code );
		finalize( VendorHolder.class );

		// With BILLING denied, initialize throws a NexonStoreException naming the permission
		// instead of calling back, and fail() catches the case where it returns normally.
		shadowOf( RuntimeEnvironment.getApplication() ).denyPermissions( "com.android.vending.BILLING" );
		try
		{
			initialize( CLIENT_ID );
			fail();
		}
		catch ( NexonStoreException e )
		{
			assertTrue( e.getMessage().contains( "com.android.vending.BILLING" ) );
		}
		assertFalse( NexonStore.isInitialized() );
	}

	@Test
	public void productListHasKnownProductsThenUnknownIds()
	{
		initialize( CLIENT_ID );
		AtomicReference<List<Product>> products = new AtomicReference<>();
		// Known products come first and unknown ids after, whatever the request order: "nope" is
		// asked for first but comes back second, as an invalid Product rather than being dropped.
		Billing.requestProducts( Arrays.asList( "nope", "gem_500" ), ( list, error ) -> {
			assertNull( error );
			products.set( list );
		} );
		await( products );
		assertEquals( 2, products.get().size() );
		assertEquals( "gem_500", products.get().get( 0 ).getProductId() );
		assertTrue( products.get().get( 0 ).isValid() );
		assertEquals( "nope", products.get().get( 1 ).getProductId() );
		assertFalse( products.get().get( 1 ).isValid() );
	}

	@Test
	public void unpaidPaymentIsCanceledAtTheServer()
	{
		initialize( CLIENT_ID );
		// Without payWithPlay the vendor purchase is not paid, so the stamp the store made is
		// canceled: the stamp id is set but there is no token.
		Transaction transaction = pay( "gem_100", "user-unpaid" );
		assertEquals( Transaction.State.Canceled, transaction.getState() );
		assertEquals( Constants.ErrorCode.BillingVendorPurchaseUserCancel.getValue(), transaction.getError().getCode() );
		assertNotNull( transaction.getStampId() );
		assertNull( transaction.getStampToken() );
		// The canceled stamp is not restored.
		assertTrue( restore( "user-unpaid" ).isEmpty() );
	}

	@Test
	public void paidPaymentCompletesAndFinishes()
	{
		initialize( CLIENT_ID );
		// This must come before pay so that this purchase is made paid.
		payWithPlay();
		Transaction transaction = pay( "gem_100", "user-paid" );
		assertNull( String.valueOf( transaction.getError() ), transaction.getError() );
		assertEquals( Transaction.State.PaymentCompleted, transaction.getState() );
		assertTrue( transaction.getStampId().startsWith( "ST" ) );
		assertNotNull( transaction.getStampToken() );
		// After a completed payment the vendor inventory is empty, so restore has nothing left
		// there to pick up; only the server stamp remains to finish.
		assertTrue( inventory().isEmpty() );

		assertEquals( Transaction.State.Finished, finish( transaction.getStampToken() ).getState() );
		// A second finish on the same token fails with InvalidTransactionFlow, and an empty token
		// is rejected as a parameter error.
		Transaction again = finish( transaction.getStampToken() );
		assertEquals( Transaction.State.Failed, again.getState() );
		assertEquals( Constants.ErrorCode.InvalidTransactionFlow.getValue(), again.getError().getCode() );
		assertEquals( Constants.ErrorCode.BillingParameterInvalidError.getValue(), finish( "" ).getError().getCode() );
	}

	@Test
	public void serverAndNetworkErrorsBecomeStoreErrors() throws Exception
	{
		// This test calls finish without initialize; an unknown token comes back from the server
		// as NotFoundStampId.
		Transaction unknown = finish( "no-such-token" );
		assertEquals( Transaction.State.Failed, unknown.getState() );
		assertEquals( Constants.ErrorCode.NotFoundStampId.getValue(), unknown.getError().getCode() );

		String server = System.getProperty( "callalin.server" );
		// Port 0 makes the socket take a free port, which is closed again when the try ends, so
		// requests to it are refused and surface as NetworkError.
		try ( java.net.ServerSocket closed = new java.net.ServerSocket( 0 ) )
		{
			System.setProperty( "callalin.server", "http://127.0.0.1:" + closed.getLocalPort() );
		}
		try
		{
			assertEquals( Constants.ErrorCode.NetworkError.getValue(), finish( "any-token" ).getError().getCode() );
		}
		finally
		{
			// The finally block puts the property back even when the assertion fails, because
			// other tests in the run read the same server address.
			System.setProperty( "callalin.server", server );
		}
	}

	@Test
	public void paymentStopsOnUnknownProductOrUnconsumedPurchase()
	{
		initialize( CLIENT_ID );
		// An unknown product fails at the vendor with ItemUnavailable.
		assertEquals( Constants.ErrorCode.BillingVendorItemUnavailableError.getValue(), pay( "nope", "u" ).getError().getCode() );

		payWithPlay();
		// The promo leaves an unconsumed gem_500 purchase at the vendor, so paying for gem_500
		// stops with NeedToRestore before any stamp is made.
		promo( "gem_500" );
		Transaction transaction = pay( "gem_500", "u" );
		assertEquals( Transaction.State.Failed, transaction.getState() );
		assertEquals( Constants.ErrorCode.NeedToRestoreError.getValue(), transaction.getError().getCode() );
		assertNull( transaction.getStampId() );
	}

	@Test
	public void restoreConsumesVendorPurchasesAndReturnsUnfinishedStamps() throws Exception
	{
		initialize( CLIENT_ID );
		payWithPlay();
		Transaction paid = pay( "gem_100", "user-restore" );
		NXToyBillingResult promo = promo( "gem_500" );
		assertEquals( 0, promo.errorCode );
		// With paid set, the promo purchase stays in the vendor inventory (size 1), while the
		// gem_100 purchase from the payment is gone.
		assertEquals( 1, inventory().size() );

		// Restore empties the inventory and returns two unfinished stamps: the earlier paid one
		// first, then the promo one, which carries the character id and service payload from the
		// restore info.
		List<Transaction> restored = restore( "user-restore" );
		assertTrue( inventory().isEmpty() );
		assertEquals( 2, restored.size() );
		assertEquals( paid.getStampId(), restored.get( 0 ).getStampId() );
		assertEquals( paid.getStampToken(), restored.get( 0 ).getStampToken() );
		assertEquals( "gem_500", restored.get( 1 ).getProductId() );
		assertEquals( "char-7", restored.get( 1 ).getStampParameters().getString( "character_id" ) );
		assertEquals( "b", restored.get( 1 ).getServicePayload().getString( "a" ) );
		for ( Transaction transaction : restored )
		{
			assertEquals( Transaction.State.PaymentCompleted, transaction.getState() );
			assertEquals( Transaction.State.Finished, finish( transaction.getStampToken() ).getState() );
		}
		// Once both stamps are finished, a second restore returns nothing.
		assertTrue( restore( "user-restore" ).isEmpty() );
	}

	@Test
	public void promoPaymentUnpaidIsCanceled()
	{
		// The promo runs without initialize; with the vendor left unpaid its transaction comes
		// back Canceled, and the store ends up initialized.
		NXToyBillingResult result = promo( "gem_100" );
		assertEquals( Constants.ErrorCode.BillingVendorPurchaseUserCancel.getValue(), result.errorCode );
		NXToyBillingTransaction transaction = result.result.billingTransactions.get( 0 );
		assertEquals( NXToyBillingTransaction.State.Canceled, transaction.state );
		assertEquals( "gem_100", transaction.productId );
		assertTrue( NexonStore.isInitialized() );
	}

	@Test
	public void activityResultReachesVendorAndDisposeDisconnects()
	{
		initialize( CLIENT_ID );
		Intent request = new Intent( "com.android.vending.billing.PURCHASE" );
		activity.startActivityForResult( request, GoogleVendorManager.PURCHASE_REQUEST_CODE );
		// receiveResult answers the activity's request with RESULT_OK; the vendor records each
		// result it gets, with the request code first.
		shadowOf( activity ).receiveResult( request, Activity.RESULT_OK, new Intent() );
		assertEquals( 1, GoogleVendorManager.getActivityResults().size() );
		assertEquals( GoogleVendorManager.PURCHASE_REQUEST_CODE, GoogleVendorManager.getActivityResults().get( 0 )[0] );

		NexonStore.dispose();
		assertFalse( NexonStore.isInitialized() );
		AtomicReference<Integer> code = new AtomicReference<>();
		// After dispose, requestProducts still calls back, but with BillingIabNotInitialized
		// instead of a list.
		Billing.requestProducts( Arrays.asList( "gem_100" ), ( list, error ) -> code.set( error.getCode() ) );
		await( code );
		assertEquals( Constants.ErrorCode.BillingIabNotInitializedError.getValue(), (int) code.get() );
	}

	/**
	 * Uses the overload that takes an explicit client id, which is passed as given even when it is
	 * empty.
	 */
	private NexonStore.Error initialize( String clientId )
	{
		AtomicReference<NexonStore.Error> error = new AtomicReference<>();
		AtomicReference<Boolean> done = new AtomicReference<>();
		NexonStore.initialize( clientId, activity, e -> { error.set( e ); done.set( true ); } );
		await( done );
		return error.get();
	}

	/**
	 * Every payment here uses item id item-1; the Transaction given to the callback is the result,
	 * whatever its state.
	 */
	private Transaction pay( String productId, String userId )
	{
		AtomicReference<Transaction> result = new AtomicReference<>();
		Billing.requestPayment( new PaymentInfo( productId, userId ).setItemId( "item-1" ), activity, result::set );
		return await( result );
	}

	private Transaction finish( String stampToken )
	{
		AtomicReference<Transaction> result = new AtomicReference<>();
		Billing.finish( stampToken, result::set );
		return await( result );
	}

	/**
	 * Restores for the given user with character char-7 and payload {"a":"b"}; the literal is
	 * fixed JSON, and the checked JSONException is rethrown unchecked so callers need no throws
	 * clause.
	 */
	private List<Transaction> restore( String userId )
	{
		try
		{
			NXPRestoreInfo info = new NXPRestoreInfo().setCharacterId( "char-7" ).setServicePayload( new JSONObject( "{\"a\":\"b\"}" ) );
			AtomicReference<List<Transaction>> result = new AtomicReference<>();
			Billing.restore( activity, info.createRestoreInfo( userId ), true, result::set );
			return await( result );
		}
		catch ( org.json.JSONException e )
		{
			throw new IllegalStateException( e );
		}
	}

	private NXToyBillingResult promo( String productId )
	{
		AtomicReference<NXToyBillingResult> result = new AtomicReference<>();
		// The callback's result is cast to NXToyBillingResult so the tests can read its error code
		// and transactions.
		TempPromoTest.billingSimulatePromoPayment( activity, productId, r -> result.set( (NXToyBillingResult) r ) );
		return await( result );
	}

	/**
	 * Asks the vendor interface directly, bypassing the store, to see which purchases it still
	 * holds.
	 */
	private List<?> inventory()
	{
		AtomicReference<List<?>> result = new AtomicReference<>();
		VendorHolder.getInstance().getVendorInterface().queryInventory( result::set );
		return await( result );
	}

	/** The Play stand-in has no switch to answer paid: only this test code turns its purchases paid. */
	private static void payWithPlay()
	{
		try
		{
			// The field is static, so null is passed as the target; any reflection failure becomes
			// an AssertionError so the test stops instead of running unpaid.
			Field field = GoogleVendorManager.class.getDeclaredField( "paid" );
			field.setAccessible( true );
			field.setBoolean( null, true );
		}
		catch ( ReflectiveOperationException e )
		{
			throw new AssertionError( e );
		}
	}

	/**
	 * Gets the NXPFinalizer held in the class's static finalizer field and calls its finalize;
	 * this static method takes a Class, so it only overloads Object.finalize.
	 */
	private static void finalize( Class<?> cls ) throws ReflectiveOperationException
	{
		Field field = cls.getDeclaredField( "finalizer" );
		field.setAccessible( true );
		( (NXPFinalizer) field.get( null ) ).finalize();
	}

	/** Idles the main looper (where the vendor and Volley deliver) until the value arrives, for at most 10 s. */
	private static <T> T await( AtomicReference<T> value )
	{
		// Polls every 5 ms until the value is set or 10000 ms have passed; assertNotNull then
		// fails the test on a timeout.
		long deadline = System.currentTimeMillis() + 10000;
		while ( value.get() == null && System.currentTimeMillis() < deadline )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			try
			{
				Thread.sleep( 5 );
			}
			catch ( InterruptedException e )
			{
				// Sets the interrupt flag again and keeps polling until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		assertNotNull( "no answer in time", value.get() );
		return value.get();
	}
}
