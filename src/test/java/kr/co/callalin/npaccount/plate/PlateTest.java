/*
 * Tests the settings plate and the popups around it against the stub plate server, after a guest
 * login in setUp. ITEMS drives both sides of the first test. plate() turns its first entries into
 * the JSON the server returns, and the test taps each grid cell in the same order. For each cell
 * it checks which screen opened and that the screen's arguments contain the expected text. The
 * last four items open a browser, close the plate or report to the listener, so they are checked
 * separately. heard collects every plate report, and shown waits until a tagged fragment is added.
 */
package kr.co.callalin.npaccount.plate;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;
import com.callalin.stubs.server.PlatePaths;
import com.callalin.testing.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.plate.result.NXToyPlateActionPerformedResult;
import kr.co.callalin.toy.android.ui.baseplate.NPGameInfoDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPPushSettingDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPTermsListDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPUserInfoDialog;
import kr.co.callalin.toy.android.ui.baseplate.NXPBasePlateDialog;
import kr.co.callalin.toy.android.ui.board.NPCSDialog;
import kr.co.callalin.toy.android.ui.board.NPNCSDialog;
import kr.co.callalin.toy.android.ui.board.NPShowTodayDialog;
import kr.co.callalin.toy.android.ui.board.NXPWebDialog;

import static com.callalin.testing.Harness.click;
import static com.callalin.testing.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class PlateTest
{
	/**
	 * The fragment tag the unregister popup is shown under.
	 */
	private static final String UNREGISTER = "NXPNexonUnregisterDialog";
	/** Each item: code, title, meta, the tag of the screen it opens, a text in that screen's arguments. */
	private static final String[][] ITEMS = {
			{ "notice", "Notice", "{}", NXPWebDialog.TAG, "/sdk/notice?locale=" },
			{ "faq", "FAQ", "{}", NXPWebDialog.TAG, "/sdk/faq?locale=" },
			{ "probability", "Odds", "{}", NXPWebDialog.TAG, "/sdk/probability?locale=" },
			{ "forum", "Forum", "{\"forumId\":\"12\"}", NXPWebDialog.TAG, "forumId=12" },
			{ "game_data_migration_backup", "Backup", "{}", NXPWebDialog.TAG, "/sdk/migration/backup" },
			{ "url", "Event", "{\"url\":\"https://page.example/event\",\"query\":\"a=1\"}", NXPWebDialog.TAG, "https://page.example/event?a=1" },
			{ "url", "Ask", "{\"url\":\"https://support.vendor.example/ask?x=1\"}", NPNCSDialog.TAG, "support.vendor.example/ask?x=1" },
			{ "cc", "Help", "{}", NPCSDialog.TAG, "asia" },
			{ "today", "Today", "{}", NPShowTodayDialog.TAG, "/sdk/today?locale=" },
			{ "terms", "Terms", "{}", NPTermsListDialog.TAG, "Terms" },
			{ "account", "Account", "{}", NPUserInfoDialog.TAG, "Account" },
			{ "gameinfo", "Game", "{}", NPGameInfoDialog.TAG, "Spw" },
			{ "push_sms", "Alarms", "{\"push_label\":\"Push\",\"phone_label\":\"SMS\"}", NPPushSettingDialog.TAG, "Push" },
			{ "account_withdrawal", "Withdraw", "{}", UNREGISTER, "Withdraw" },
			{ "url_extern", "Site", "{\"url\":\"https://site.example\"}", null, null },
			{ "game_data_migration_restore", "Restore", "{}", NXPWebDialog.TAG, "/sdk/migration/restore" },
			{ "meta_js", "Coupon", "{\"coupon\":\"A1\"}", null, null },
			{ "community", "Community", "{}", null, null } };
	/**
	 * Game info served by the stub: title, age rating, two rating fields, company and company
	 * number.
	 */
	private static final String GAME_INFO = "{\"title\":\"Spw\",\"grbRating\":\"15\",\"grbField\":[\"폭력성\",\"공포\"],\"company\":\"Callalin\",\"companyNo\":\"123-45\"}";

	private Activity activity;
	private final List<NXToyResult> heard = new ArrayList<>();

	@Before
	public void setUp()
	{
		activity = Harness.start();
		List<NXToyResult> login = new ArrayList<>();
		// Plate requests need a session, so setUp logs in as guest and waits for errorCode 0.
		NPAccount.getInstance().login( activity, NPAccount.LoginTypeGuest, login::add );
		await( () -> !login.isEmpty() );
		assertEquals( 0, login.get( 0 ).errorCode );

		// The plate is stored under the current locale only, so a later locale change finds no
		// server plate.
		PlatePaths.putPlate( NXToyCommonPreferenceController.getInstance().getLocale(), plate( ITEMS.length ) );
		PlatePaths.putGameInfo( GAME_INFO );
	}

	@Test
	public void settingsPlateOpensEachItemsScreenAndReportsWhatTheGameIsTold()
	{
		GridLayout grid = showPlate();
		assertEquals( ITEMS.length, grid.getChildCount() );
		// The last four items open no tagged screen and are checked one by one below.
		for ( int i = 0; i < ITEMS.length - 4; i++ )
		{
			click( grid.getChildAt( i ) );
			DialogFragment screen = shown( ITEMS[i][3] );
			// The item code is the failure message, so a broken row is named in the report.
			assertTrue( ITEMS[i][0], screen.getArguments().toString().contains( ITEMS[i][4] ) );
			screen.dismiss();
		}

		// url_extern leaves the app and starts ACTION_VIEW with the item's url instead of a
		// dialog.
		click( grid.getChildAt( ITEMS.length - 4 ) );
		Intent browse = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, browse.getAction() );
		assertEquals( "https://site.example", browse.getDataString() );

		// A restore closes the plate once its page reports back.
		click( grid.getChildAt( ITEMS.length - 3 ) );
		shown( NXPWebDialog.TAG ).dismiss();
		// The plate closes only after the restore page's dialog is dismissed, and the last report
		// is CloseWeb.
		await( () -> activity.getFragmentManager().findFragmentByTag( NXPBasePlateDialog.TAG ) == null );
		assertEquals( NXToyRequestTag.CloseWeb.getValue(), heard.get( heard.size() - 1 ).requestTag );

		// meta_js hands its raw meta JSON to the game as a PlateButtonClick result and closes the
		// plate, so showPlate reopens it first.
		click( showPlate().getChildAt( ITEMS.length - 2 ) );
		NXToyPlateActionPerformedResult meta = (NXToyPlateActionPerformedResult) heard.get( heard.size() - 1 );
		assertEquals( NXToyRequestTag.PlateButtonClick.getValue(), meta.requestTag );
		assertEquals( "{\"coupon\":\"A1\"}", meta.result );
		await( () -> activity.getFragmentManager().findFragmentByTag( NXPBasePlateDialog.TAG ) == null );

		click( showPlate().getChildAt( ITEMS.length - 1 ) );
		// community reports PlateClosed; removing it stops the close button check below from
		// passing on this leftover entry.
		assertEquals( NXToyRequestTag.PlateClosed.getValue(), heard.remove( heard.size() - 1 ).requestTag );
		await( () -> activity.getFragmentManager().findFragmentByTag( NXPBasePlateDialog.TAG ) == null );

		showPlate();
		DialogFragment plate = shown( NXPBasePlateDialog.TAG );
		click( plate.getView().findViewById( R.id.closeBtn ) );
		assertEquals( NXToyRequestTag.PlateClosed.getValue(), heard.get( heard.size() - 1 ).requestTag );
		assertFalse( plate.isAdded() );
	}

	@Test
	public void gameInfoMyAccountAndUnregisterShowTheirPopups()
	{
		NPAccount.getInstance().showGameInfo( activity );
		View info = shown( NPGameInfoDialog.TAG ).getView();
		assertEquals( "Spw", text( info, R.id.title ) );
		assertEquals( "15세이용가", text( info, R.id.game_info_age_rating ) );
		// Three icons are expected in the rating row for this payload.
		assertEquals( 3, ( (LinearLayout) info.findViewById( R.id.game_info_rating_icons ) ).getChildCount() );
		assertEquals( "Callalin", text( info, R.id.game_info_company_name ) );

		NPAccount.getInstance().showMyAccount( activity, "My account" );
		View account = shown( NPUserInfoDialog.TAG ).getView();
		assertEquals( "My account", text( account, R.id.title ) );
		assertEquals( "You are playing as a guest.", text( account, R.id.login_text ) );

		List<NXToyResult> unregistered = new ArrayList<>();
		// The listener is only called after the page it opens reports success.
		NXToyPlateManager.getInstance().showNexonUnregister( activity, "Withdraw", unregistered::add );
		DialogFragment unregister = shown( UNREGISTER );
		click( unregister.getView().findViewById( R.id.nexon_unregister_button ) );
		DialogFragment secede = shown( NXPWebDialog.TAG );
		WebView page = find( secede.getDialog().getWindow().getDecorView() );
		// The page takes the session as the server encrypted it.
		assertTrue( shadowOf( page ).getLastLoadedUrl(), shadowOf( page ).getLastLoadedUrl().matches( ".*/mobilesecede\\.aspx\\?appcrypt=[0-9a-f]{64}&.*" ) );
		// The web client intercepts the success scheme URL, which reports errorCode 0 and then
		// closes the popup.
		assertTrue( shadowOf( page ).getWebViewClient().shouldOverrideUrlLoading( page, "nxp://NexonComSecedeSuccess" ) );
		await( () -> !unregistered.isEmpty() );
		assertEquals( 0, unregistered.get( 0 ).errorCode );
		await( () -> !unregister.isAdded() );

		// A session the server does not know gets the server's error, and no page opens.
		NXToySessionManager.getInstance().getSession().setUMKey( "unknown" );
		unregistered.clear();
		NPAccount.getInstance().unregisterNexonMembership( activity, unregistered::add );
		await( () -> !unregistered.isEmpty() );
		assertEquals( NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode(), unregistered.get( 0 ).errorCode );
		assertNull( activity.getFragmentManager().findFragmentByTag( NXPWebDialog.TAG ) );
	}

	@Test
	public void withoutTheServersPlateTheOneKeptIsShownAndWithoutAnyTheFailureIsTold()
	{
		NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();
		// This locale has no server plate and nothing stored, so a null meta call reports
		// INVALID_ARGS.
		preferences.setLocale( "xx_XX" );
		NXToyPlateManager.getInstance().showPlate( activity, null, heard::add );
		await( () -> !heard.isEmpty() );
		assertEquals( NXToyErrorCode.INVALID_ARGS.getCode(), heard.get( 0 ).errorCode );

		// The plate kept from an earlier answer for this locale.
		preferences.setLocale( "yy_YY" );
		// A two-item plate kept for the new locale is shown as is, giving two cells.
		preferences.setBasePlate( "yy_YY", plate( 2 ) );
		assertEquals( 2, showPlate().getChildCount() );
	}

	/** The plate of the first count items. */
	private static String plate( int count )
	{
		// Joins the item objects with commas; count 2 gives notice then faq. meta is inserted raw
		// because it is already JSON.
		StringBuilder items = new StringBuilder();
		for ( int i = 0; i < count; i++ )
		{
			items.append( i == 0 ? "" : "," ).append( "{\"code\":\"" ).append( ITEMS[i][0] ).append( "\",\"title\":\"" ).append( ITEMS[i][1] )
					.append( "\",\"meta\":" ).append( ITEMS[i][2] ).append( "}" );
		}
		return "{\"title\":\"Settings\",\"group\":3,\"items\":[" + items + "]}";
	}

	private GridLayout showPlate()
	{
		// Every call passes the asia server meta, which the cc item's screen then shows in its
		// arguments.
		NXToyPlateManager.getInstance().showPlate( activity, "{\"server\":\"asia\"}", heard::add );
		return shown( NXPBasePlateDialog.TAG ).getView().findViewById( R.id.baseplate_container );
	}

	private static String text( View root, int id )
	{
		return ( (TextView) root.findViewById( id ) ).getText().toString();
	}

	/**
	 * Depth-first search of the view tree for the first WebView, or null if there is none.
	 */
	private static WebView find( View view )
	{
		if ( view instanceof WebView )
		{
			return (WebView) view;
		}
		// The loop body runs only for ViewGroups; any other view falls through to null.
		for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ )
		{
			WebView found = find( ( (ViewGroup) view ).getChildAt( i ) );
			if ( found != null )
			{
				return found;
			}
		}
		return null;
	}

	private DialogFragment shown( String tag )
	{
		// Fragment transactions commit asynchronously, so this waits until the tag exists and is
		// added.
		await( () -> activity.getFragmentManager().findFragmentByTag( tag ) != null
				&& activity.getFragmentManager().findFragmentByTag( tag ).isAdded() );
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag( tag );
	}
}
