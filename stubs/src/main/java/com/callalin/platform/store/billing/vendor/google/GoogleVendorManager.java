// Stand-in for the store's Google Play vendor: the vendor module over the Google Play Billing
// library and the Play Store behind it (store type "gps"). No Play Store exists here, so it answers
// unpaid: a purchase ends as if the buyer closed the payment screen, and the inventory stays empty.
// It has no switch to answer paid: only code among the tests may make it (by setting its field "paid"),
// and list products (addProduct).
// Answers come on the main thread, as Play Billing delivers them.
package com.callalin.platform.store.billing.vendor.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.Constants;
import com.callalin.platform.store.billing.vendor.interfaces.ProductInterface;
import com.callalin.platform.store.billing.vendor.interfaces.PurchaseInterface;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleVendorManager implements VendorInterface
{
	/** Request code of the Play purchase screen. */
	public static final int PURCHASE_REQUEST_CODE = 10001;

	// The Play account's state, kept across vendor instances as the Play Store keeps it.
	private static final Set<String> catalogue = new LinkedHashSet<>();
	private static final List<Purchase> inventory = new ArrayList<>();
	private static final List<int[]> activityResults = new ArrayList<>();
	// Stays false: nothing here sets it; only a test does.
	private static boolean paid;
	private static int purchaseCount;

	private final Handler handler = new Handler( Looper.getMainLooper() );
	private boolean connected;

	/** Tests only: products the app sells on Play. */
	public static synchronized void addProduct( String... productIds )
	{
		for ( String productId : productIds )
		{
			catalogue.add( productId );
		}
	}

	/** Tests only: back to the stand-in as it starts, unpaid, with no products and no purchases. */
	public static synchronized void reset()
	{
		paid = false;
		catalogue.clear();
		inventory.clear();
		activityResults.clear();
	}

	/** Each activity result handed over, as { requestCode, resultCode }. */
	public static synchronized List<int[]> getActivityResults()
	{
		return new ArrayList<>( activityResults );
	}

	@Override
	public String getStoreType()
	{
		return NexonStore.MARKET_TYPE_GOOGLE_STORE;
	}

	@Override
	public void initializeIAB( Context context, String clientId, final IABInitCallback callback )
	{
		connected = true;
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				callback.onSuccess();
			}
		} );
	}

	@Override
	public void dispose()
	{
		connected = false;
	}

	@Override
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		synchronized ( GoogleVendorManager.class )
		{
			activityResults.add( new int[] { requestCode, resultCode } );
		}
		return requestCode == PURCHASE_REQUEST_CODE;
	}

	@Override
	public void requestProductDetails( final List<String> productIds, final IABProductDetailsCallback callback )
	{
		final List<ProductInterface> products = new ArrayList<>();
		synchronized ( GoogleVendorManager.class )
		{
			for ( String productId : productIds )
			{
				if ( catalogue.contains( productId ) )
				{
					products.add( new Product( productId ) );
				}
			}
		}
		final Constants.ErrorCode error = connected ? null : Constants.ErrorCode.BillingIabNotInitializedError;
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				callback.onResult( error == null ? products : new ArrayList<ProductInterface>(), error );
			}
		} );
	}

	@Override
	public void purchaseProduct( Activity activity, String productId, String payload, String accountId, final IABPurchaseCallback callback )
	{
		final Constants.ErrorCode error;
		Purchase purchase = null;
		synchronized ( GoogleVendorManager.class )
		{
			if ( !connected )
			{
				error = Constants.ErrorCode.BillingIabNotInitializedError;
			}
			else if ( !catalogue.contains( productId ) )
			{
				error = Constants.ErrorCode.BillingVendorItemUnavailableError;
			}
			else if ( !paid )
			{
				error = Constants.ErrorCode.BillingVendorPurchaseUserCancel;
			}
			else
			{
				error = null;
				purchase = new Purchase( productId, "GPA.0000-" + ( ++purchaseCount ), payload, accountId );
				inventory.add( purchase );
			}
		}
		final Purchase result = purchase;
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( error == null )
				{
					callback.onSuccess( result );
				}
				else
				{
					callback.onFailed( error );
				}
			}
		} );
	}

	@Override
	public void consumeProduct( String productId, String purchaseId, final IABConsumeCallback callback )
	{
		Constants.ErrorCode found = Constants.ErrorCode.BillingVendorItemNotOwned;
		synchronized ( GoogleVendorManager.class )
		{
			if ( !connected )
			{
				found = Constants.ErrorCode.BillingIabNotInitializedError;
			}
			else
			{
				for ( Purchase purchase : inventory )
				{
					if ( purchase.getPurchaseId().equals( purchaseId ) )
					{
						inventory.remove( purchase );
						found = null;
						break;
					}
				}
			}
		}
		final Constants.ErrorCode error = found;
		if ( callback != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					if ( error == null )
					{
						callback.onSuccess();
					}
					else
					{
						callback.onFailed( error );
					}
				}
			} );
		}
	}

	@Override
	public void queryInventory( final IABQueryInventoryCallback callback )
	{
		final List<PurchaseInterface> purchases = new ArrayList<>();
		synchronized ( GoogleVendorManager.class )
		{
			if ( connected )
			{
				purchases.addAll( inventory );
			}
		}
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				callback.onResult( purchases );
			}
		} );
	}

	/** The store server's payload is Base64 of a JSON object holding "stamp_id". */
	@Override
	public String getStampIdFromDeveloperPayload( String developerPayload )
	{
		if ( developerPayload == null || developerPayload.isEmpty() )
		{
			return null;
		}
		try
		{
			String json = new String( Base64.decode( developerPayload, Base64.DEFAULT ), StandardCharsets.UTF_8 );
			String stampId = new JSONObject( json ).optString( "stamp_id" );
			return stampId.isEmpty() ? null : stampId;
		}
		catch ( IllegalArgumentException | JSONException e )
		{
			return null;
		}
	}

	private static final class Product implements ProductInterface
	{
		private final String productId;

		Product( String productId )
		{
			this.productId = productId;
		}

		@Override
		public String getProductId()
		{
			return productId;
		}
	}

	private static final class Purchase implements PurchaseInterface
	{
		private final String productId;
		private final String purchaseId;
		private final String developerPayload;
		private final String purchaseData;

		Purchase( String productId, String purchaseId, String developerPayload, String accountId )
		{
			this.productId = productId;
			this.purchaseId = purchaseId;
			this.developerPayload = developerPayload;
			JSONObject data = new JSONObject();
			try
			{
				data.put( "product_id", productId );
				data.put( "purchase_id", purchaseId );
				data.put( "developer_payload", developerPayload );
				data.put( "account_id", accountId );
				data.put( "purchase_time", System.currentTimeMillis() );
			}
			catch ( JSONException e )
			{
				throw new IllegalStateException( e );
			}
			this.purchaseData = Base64.encodeToString( data.toString().getBytes( StandardCharsets.UTF_8 ), Base64.NO_WRAP );
		}

		@Override
		public String getProductId()
		{
			return productId;
		}

		@Override
		public String getDeveloperPayload()
		{
			return developerPayload;
		}

		@Override
		public String getPurchaseData()
		{
			return purchaseData;
		}

		@Override
		public String getPurchaseId()
		{
			return purchaseId;
		}
	}
}
