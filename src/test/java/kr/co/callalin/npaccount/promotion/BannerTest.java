/*
 * Drives the full-screen and ending banner dialogs from banner lists that the test puts into a
 * stub server by number, and checks what the game's listener hears and what the stub counts. Each
 * test shows banners through the manager from setUp, finds the shown dialog by its fragment tag
 * and clicks its views; closing one banner moves the dialog to the next in the list. Listener
 * calls are appended to heard as text, so one string comparison checks both which calls came and
 * their order. Hiding a banner for today is kept in the common preferences by banner number and
 * date.
 */
package kr.co.callalin.npaccount.promotion;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXDateUtil;
import com.callalin.npaccount.R;
import com.callalin.stubs.server.PlatePaths;
import com.callalin.testing.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.promotion.result.NXToyBannerListResult;
import kr.co.callalin.toy.android.ui.board.NXPCommunityDialog;
import kr.co.callalin.toy.android.ui.board.NXPWebDialog;

import static com.callalin.testing.Harness.click;
import static com.callalin.testing.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class BannerTest
{
	/**
	 * Land type codes, written into the banner JSON as both imgLandType and landType.
	 */
	private static final int OPEN_URL = 0, META = 1, WEB_VIEW = 3, NOTICE = 4, COMMUNITY = 5;

	private Activity activity;
	private NXBannerManager manager;
	/** What the game's listener heard, in order. */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Each callback appends one line; failures carry the error code and request tag so a single
	 * string names the case.
	 */
	private final NPEndingBannerListener listener = new NPEndingBannerListener()
	{
		@Override
		public void onBannerClick( Activity activity, String landInfo )
		{
			heard.add( "click " + landInfo );
		}

		@Override
		public void onFailed( NXToyResult result )
		{
			heard.add( "failed " + result.errorCode + " " + result.requestTag );
		}

		@Override
		public void onDismissBanner()
		{
			heard.add( "dismiss" );
		}

		@Override
		public void onExit( Activity activity )
		{
			heard.add( "exit" );
		}
	};

	@Before
	public void setUp()
	{
		activity = Harness.start();
		manager = NXBannerManager.getInstance( activity );
	}

	@Test
	public void startBannerShowsTheBannersNotHiddenTodayAndHidesOneForToday()
	{
		// Banner 1 has button text and banner 2 has none, so the button's visibility tells which
		// banner the dialog shows.
		PlatePaths.putBanners( 11, "[" + banner( 1, META, "", "Get it" ) + "," + banner( 2, META, "", "" ) + "]" );
		manager.showBanner( activity, 11, listener );
		View view = shown( "NPFullBannerDialog" ).getView();
		TextView button = view.findViewById( R.id.full_banner_button );
		assertEquals( "Get it", button.getText().toString() );

		( (CheckBox) view.findViewById( R.id.full_banner_not_today ) ).setChecked( true );
		// With not-today checked, closing banner 1 stores today's yyyyMMdd date under its number
		// and moves the dialog on to banner 2, whose empty text hides the button.
		click( view.findViewById( R.id.closeBtn ) );
		assertEquals( NXDateUtil.getCurrentTimeFormat( "yyyyMMdd" ), NXToyCommonPreferenceController.getInstance().getNotShowDateForBanner( 1 ) );
		assertEquals( View.GONE, button.getVisibility() );
		// Closing the last banner is what makes the listener hear dismiss; banner 2 is expected to
		// have no stored date.
		click( view.findViewById( R.id.closeBtn ) );
		assertEquals( "[dismiss]", heard.toString() );
		assertTrue( NXToyCommonPreferenceController.getInstance().getNotShowDateForBanner( 2 ).isEmpty() );

		// Showing the same list again skips banner 1 for today, so the dialog opens on banner 2
		// with its button gone.
		manager.showBanner( activity, 11, listener );
		view = shown( "NPFullBannerDialog" ).getView();
		assertEquals( View.GONE, view.findViewById( R.id.full_banner_button ).getVisibility() );
	}

	@Test
	public void eachClickLandTypeLeadsToItsPlaceAndIsCounted()
	{
		String page = "https://page.example/event";
		// Banners 21 to 25 each use one land type; closing the current banner shows the next, so
		// the test clicks through them in list order.
		PlatePaths.putBanners( 12, "[" + banner( 21, OPEN_URL, "https://shop.example/item", "" ) + "," + banner( 22, WEB_VIEW, page, "" ) + ","
				+ banner( 23, NOTICE, page, "" ) + "," + banner( 24, COMMUNITY, "", "" ) + "," + banner( 25, META, "coupon=7", "Get" ) + "]" );
		manager.showBanner( activity, 12, listener );
		DialogFragment dialog = shown( "NPFullBannerDialog" );
		View view = dialog.getView();

		click( view.findViewById( R.id.full_banner_image ) );
		Intent browse = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, browse.getAction() );
		assertEquals( "https://shop.example/item", browse.getDataString() );
		// An OPEN_URL image starts a VIEW intent and leaves the banner dialog showing.
		assertTrue( dialog.isAdded() );

		// Banners 22 (WEB_VIEW) and 23 (NOTICE) both open the web dialog with the page URL in its
		// arguments; it is dismissed so the next lookup by tag waits for the new one.
		for ( int sn = 22; sn <= 23; sn++ )
		{
			click( view.findViewById( R.id.closeBtn ) );
			click( view.findViewById( R.id.full_banner_image ) );
			DialogFragment web = shown( NXPWebDialog.TAG );
			assertTrue( web.getArguments().toString(), web.getArguments().toString().contains( page ) );
			web.dismiss();
		}

		click( view.findViewById( R.id.closeBtn ) );
		click( view.findViewById( R.id.full_banner_image ) );
		// COMMUNITY opens the community dialog, here with thread id 0 from the banner JSON.
		shown( NXPCommunityDialog.TAG ).dismiss();

		click( view.findViewById( R.id.closeBtn ) );
		// Only the META button reaches the listener, with the landInfo as given, and it closes the
		// banner dialog.
		click( view.findViewById( R.id.full_banner_button ) );
		assertEquals( "[click coupon=7]", heard.toString() );
		assertFalse( dialog.isAdded() );

		// The stub counts the button click of banner 25 under 1 and the image clicks under 0;
		// waiting for the last click's count before checking 21 to 24 allows for the counts
		// arriving asynchronously.
		await( () -> PlatePaths.clicks( "1", 25, 1 ) == 1 );
		for ( int sn = 21; sn <= 24; sn++ )
		{
			assertEquals( 1, PlatePaths.clicks( "1", sn, 0 ) );
		}
	}

	@Test
	public void emptyAndAllHiddenListsGiveTheirCodesAndTheRawListIsGiven()
	{
		// Both failures are expected to carry the banner-list request tag.
		int tag = NXToyRequestTag.GetBannerList.getValue();
		PlatePaths.putBanners( 13, "[]" );
		manager.showBanner( activity, 13, listener );
		await( () -> !heard.isEmpty() );
		// remove(0) consumes each heard line, so the next await waits for a new callback.
		assertEquals( "failed " + NXToyErrorCode.NOT_REGISTERED_BANNER.getCode() + " " + tag, heard.remove( 0 ) );

		PlatePaths.putBanners( 14, "[" + banner( 31, META, "", "" ) + "]" );
		// Hiding 31 for today leaves list 14 with nothing to show, giving HAVENT_SHOW_BANNER
		// instead of NOT_REGISTERED_BANNER.
		manager.setNotShowDateForBanner( 31, NXDateUtil.getCurrentTimeFormat( "yyyyMMdd" ) );
		manager.showBanner( activity, 14, listener );
		await( () -> !heard.isEmpty() );
		assertEquals( "failed " + NXToyErrorCode.HAVENT_SHOW_BANNER.getCode() + " " + tag, heard.remove( 0 ) );

		// Hidden only on the day it was hidden.
		manager.setNotShowDateForBanner( 31, "20140101" );
		manager.showBanner( activity, 14, listener );
		shown( "NPFullBannerDialog" );

		List<NXToyResult> raw = new ArrayList<>();
		// getBanners hands the parsed list result to the given listener without showing a dialog;
		// one result is awaited and cast to the list type.
		manager.getBanners( 14, raw::add );
		await( () -> !raw.isEmpty() );
		NXToyBannerListResult list = (NXToyBannerListResult) raw.get( 0 );
		assertEquals( 1, list.result.bannerList.size() );
		assertEquals( 31, list.result.bannerList.get( 0 ).sn );
	}

	@Test
	public void endingBannerClicksExitAndDismiss()
	{
		// The service's ending banner (image to a store page, button to the game), which the SDK fetches at set-up.
		PlatePaths.putBanners( 0, "[{\"sn\":41,\"imgURL\":\"\",\"imgLandType\":0,\"imgLandURL\":\"https://shop.example/end\",\"landType\":1,\"landInfo\":\"end=1\",\"buttonText\":\"Install\"}]" );
		// The ending banner list is read when the SDK sets up, so a restart is needed after
		// changing list 0, and the preference is polled until it holds the banner.
		activity = Harness.restart();
		manager = NXBannerManager.getInstance( activity );
		await( () -> !NXToyCommonPreferenceController.getInstance().getEndingBanner().isEmpty() );
		manager.showEndingBanner( activity, listener );
		DialogFragment dialog = shown( "NXPClosingBannerDialog" );
		// The image land URL opens in a VIEW intent; the button then reports landInfo to
		// onBannerClick and closes the dialog.
		click( dialog.getView().findViewById( R.id.closing_banner_image ) );
		assertEquals( "https://shop.example/end", shadowOf( activity ).getNextStartedActivity().getDataString() );
		click( dialog.getView().findViewById( R.id.closing_banner_button ) );
		assertEquals( "[click end=1]", heard.toString() );
		assertFalse( dialog.isAdded() );
		// Both clicks on banner 41 are counted under "0", the image with 0 and the button with 1.
		await( () -> PlatePaths.clicks( "0", 41, 0 ) == 1 && PlatePaths.clicks( "0", 41, 1 ) == 1 );

		manager.showEndingBanner( activity, listener );
		dialog = shown( "NXPClosingBannerDialog" );
		// The exit button calls onExit and closes the dialog.
		click( dialog.getView().findViewById( R.id.closing_banner_exit ) );
		assertFalse( dialog.isAdded() );

		PlatePaths.putBanners( 0, "[]" );
		activity = Harness.restart();
		manager = NXBannerManager.getInstance( activity );
		// After emptying list 0 and restarting, the stored ending banner is expected to be
		// cleared, yet showEndingBanner still opens the dialog, only without an image.
		await( () -> NXToyCommonPreferenceController.getInstance().getEndingBanner().isEmpty() );
		manager.showEndingBanner( activity, listener );
		dialog = shown( "NXPClosingBannerDialog" );
		assertEquals( View.GONE, dialog.getView().findViewById( R.id.closing_banner_image ).getVisibility() );
		click( dialog.getView().findViewById( R.id.closing_banner_cancel ) );
		assertFalse( dialog.isAdded() );
		// The whole run is expected to produce exactly these three calls, in this order.
		assertEquals( "[click end=1, exit, dismiss]", heard.toString() );
	}

	private static String banner( int sn, int landType, String land, String buttonText )
	{
		// META banners put their text in landInfo and other types in landURL; for example
		// banner(25, META, "coupon=7", "Get") yields "landInfo":"coupon=7", which the button click
		// hands to the listener.
		String landField = landType == META ? "landInfo" : "landURL";
		return "{\"sn\":" + sn + ",\"imgURL\":\"\",\"imgLandType\":" + landType + ",\"landType\":" + landType + ",\"" + landField + "\":\"" + land
				+ "\",\"buttonText\":\"" + buttonText + "\",\"community\":{\"threadId\":0}}";
	}

	private DialogFragment shown( String tag )
	{
		// Waits until a fragment with the tag is both found and added, then returns it cast to
		// DialogFragment.
		await( () -> activity.getFragmentManager().findFragmentByTag( tag ) != null
				&& activity.getFragmentManager().findFragmentByTag( tag ).isAdded() );
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag( tag );
	}
}
