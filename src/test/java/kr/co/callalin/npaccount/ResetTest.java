package kr.co.callalin.npaccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.platform.store.billing.vendor.VendorHolder;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.storage.NPAStorage;
import kr.co.callalin.mdev.android.util.NXPDisposalUtil;
import kr.co.callalin.mdev.work.NXPJobManager;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.plate.NXToyPlateManager;
import kr.co.callalin.npaccount.promotion.NPPromotionPrefCtl;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.npaccount.setting.NPOptionManager;

import static kr.co.callalin.npaccount.AccountTesting.login;
import static kr.co.callalin.npaccount.AccountTesting.npsn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class ResetTest
{
	private static SharedPreferences prefs( Context context, String name )
	{
		return context.getSharedPreferences( name, Context.MODE_PRIVATE );
	}

	@Test
	public void clearAllPreferencesClearsFixedAndListedFiles()
	{
		MainActivity activity = Harness.start();
		assertEquals( 0, login( activity, NPAccount.LoginTypeGuest ).errorCode );
		prefs( activity, NXPDisposalUtil.NEXON_COM_PREF_NAME ).edit().putString( "id", "ann" ).commit();
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences( activity );
		// The common preferences of the manifest's service were listed in the default preferences at start.
		assertTrue( defaults.getStringSet( NXToyCommonPreferenceController.KEY_SET_NAME, null ).contains( "NPACommon.2001" ) );
		assertFalse( prefs( activity, "NPACommon.2001" ).getAll().isEmpty() );

		NXPDisposalUtil.clearAllPreferences( activity );

		assertTrue( prefs( activity, NXPDisposalUtil.AUTH_PLUGIN_PRE_NAME ).getAll().isEmpty() );
		assertTrue( prefs( activity, NXPDisposalUtil.NEXON_COM_PREF_NAME ).getAll().isEmpty() );
		assertTrue( prefs( activity, "NPACommon.2001" ).getAll().isEmpty() );
		assertFalse( defaults.contains( NXToyCommonPreferenceController.KEY_SET_NAME ) );

		// With the name set gone, a second call clears only the fixed list.
		prefs( activity, "NPACommon.2001" ).edit().putString( "uuid", "kept" ).commit();
		NXPDisposalUtil.clearAllPreferences( activity );
		assertEquals( "kept", prefs( activity, "NPACommon.2001" ).getString( "uuid", null ) );
	}

	@Test
	public void resetApplicationStartsTheSdkOver()
	{
		MainActivity activity = Harness.start();
		NXToyLoginResult guest = login( activity, NPAccount.LoginTypeGuest );
		assertEquals( guest.result.npSN, npsn() );
		NPAccount account = NPAccount.getInstance();
		NXToySessionManager sessionManager = NXToySessionManager.getInstance();
		NXToyCommonPreferenceController commonPref = NXToyCommonPreferenceController.getInstance();
		NPAStorage storage = NPAStorage.getInstance();
		NXPJobManager jobManager = NXPJobManager.getInstance();
		String uuid = commonPref.getUUID();
		// The other singletons it lists, each as the SDK gets it.
		List< Supplier< Object > > others = Arrays.asList( NXToyLocaleManager::getInstance, () -> NXBannerManager.getInstance( activity ),
				() -> NXBoardManager.getInstance( activity ), NXToyPlateManager::getInstance, NPOptionManager::getInstance,
				NPPromotionPrefCtl::getInstance, VendorHolder::getInstance, NPActivityResultManager::getInstance,
				NXRuntimePermissionManager::getInstance );
		List< Object > before = new ArrayList<>();
		others.forEach( singleton -> before.add( singleton.get() ) );

		// true only when every listed class held a finalizer that ran.
		assertTrue( NXPDisposalUtil.resetApplication() );

		assertNotSame( account, NPAccount.getInstance() );
		assertNotSame( sessionManager, NXToySessionManager.getInstance() );
		assertNotSame( commonPref, NXToyCommonPreferenceController.getInstance() );
		assertNotSame( storage, NPAStorage.getInstance() );
		assertNotSame( jobManager, NXPJobManager.getInstance() );
		for ( int i = 0; i < others.size(); i++ )
		{
			assertNotSame( before.get( i ), others.get( i ).get() );
		}
		// The application manager set the SDK up again: a blank session of the service, a new uuid,
		// the common preferences listed again.
		assertEquals( 0, npsn() );
		assertEquals( "2001", NXToySessionManager.getInstance().getSession().getServiceId() );
		assertNotEquals( uuid, NXToyCommonPreferenceController.getInstance().getUUID() );
		assertTrue( PreferenceManager.getDefaultSharedPreferences( activity )
				.getStringSet( NXToyCommonPreferenceController.KEY_SET_NAME, null ).contains( "NPACommon.2001" ) );

		// A following login, as the game makes it through getInstance(), starts from nothing: the
		// providers are registered again, and the guest's npsn is not carried over to the provider's account.
		AccountTesting.Results results = new AccountTesting.Results();
		NPAccount.getInstance().login( activity, NPAccount.LoginTypeTwitter, results );
		NXToyLoginResult twitter = results.success();
		assertNotEquals( guest.result.npSN, twitter.result.npSN );
		assertEquals( NPAccount.LoginTypeTwitter, NPAccount.getInstance().getLoginType() );

		// So does the withdrawal, which the unregister screen reaches through getInstance(): the blank
		// session gets the server's answer.
		assertTrue( NXPDisposalUtil.resetApplication() );
		NPAccount.getInstance().unregisterNexonMembership( activity, results );
		assertNotEquals( 0, results.next().errorCode );
	}
}
