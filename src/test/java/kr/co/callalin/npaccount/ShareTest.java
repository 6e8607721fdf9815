/*
 * Exercises the share sheet and the SNS manager's share call under Robolectric. Two target types
 * are first registered as apps that accept shared text. Each choice then shows a new sheet, taps
 * one button, and checks three things: the result the listener got, that the sheet closed, and the
 * intent the activity started. Every helper reads the activity field, so Harness.start must run
 * before any of them.
 */
package kr.co.callalin.npaccount;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.GridView;

import com.callalin.core.requestpostman.constants.NXToyShareType;
import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.callalin.npaccount.AccountTesting.Results;
import kr.co.callalin.npaccount.auth.result.NXToyShareResult;
import kr.co.callalin.npaccount.sns.NXPSNSManager;
import kr.co.callalin.toy.android.ui.etc.NPShareDialog;

import static com.callalin.testing.Harness.click;
import static kr.co.callalin.npaccount.AccountTesting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class ShareTest
{
	/**
	 * The text every target receives: the bracketed title, the content and the link, one per line,
	 * composed from the same three values passed to the sheet and to share.
	 */
	private static final String TEXT = "[Title]\nContent\nhttps://game.example";

	private MainActivity activity;

	@Test
	public void theShareSheetReportsTheChosenTargetAndShareSendsOneType()
	{
		activity = Harness.start();
		// Only the TWITTER and FACEBOOK types get a resolver, so LINE finds no app and takes the
		// store branch below.
		install( NXToyShareType.TWITTER );
		install( NXToyShareType.FACEBOOK );

		// One button per target, in the order of their numbers.
		Results results = new Results();
		NPShareDialog sheet = show( results );
		GridView grid = sheet.getDialog().findViewById( R.id.share_type_Info );
		// Six buttons are expected, and index 0 holds FACEBOOK, which choose reaches as type
		// number 1.
		assertEquals( 6, grid.getAdapter().getCount() );
		assertEquals( "FACEBOOK", ( (Button) grid.getAdapter().getView( 0, null, grid ) ).getText().toString() );
		// The sheet is dismissed and the looper idled so its fragment is gone before choose shows
		// another under the same tag.
		sheet.dismiss();
		idle();

		// An installed app gets the text; a missing one opens its store page; SMS and e-mail get their own intents.
		Intent sent = choose( NXToyShareType.TWITTER );
		assertEquals( Intent.ACTION_SEND, sent.getAction() );
		assertEquals( NXToyShareType.TWITTER.getPackageName(), sent.getPackage() );
		assertEquals( TEXT, sent.getStringExtra( Intent.EXTRA_TEXT ) );
		// LINE has no registered resolver, so instead of ACTION_SEND the started intent is a
		// market link to its package.
		assertEquals( "market://details?id=" + NXToyShareType.LINE.getPackageName(), choose( NXToyShareType.LINE ).getDataString() );
		Intent sms = choose( NXToyShareType.SMS );
		assertEquals( "smsto:", sms.getDataString() );
		assertEquals( TEXT, sms.getStringExtra( "sms_body" ) );
		assertEquals( "mailto:", choose( NXToyShareType.EMAIL ).getDataString() );
		// Facebook shares through its SDK, with no app to start.
		assertNull( choose( NXToyShareType.FACEBOOK ) );

		// The game's share of one type sends it; ALL shows the sheet.
		NXPSNSManager.getInstance().share( activity, NXToyShareType.TWITTER.getType(), "Title", "Content", "https://game.example" );
		// A single type skips the sheet: the next started activity already carries the composed
		// text.
		assertEquals( TEXT, shadowOf( activity ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
		NXPSNSManager.getInstance().share( activity, NXToyShareType.ALL.getType(), "Title", "Content", "https://game.example" );
		idle();
		assertNotNull( activity.getFragmentManager().findFragmentByTag( NPShareDialog.TAG ) );
	}

	/**
	 * Shows a new sheet with the fixed title, content and link, then idles so the fragment
	 * transaction commits before its dialog is queried.
	 */
	private NPShareDialog show( Results results )
	{
		NPShareDialog sheet = NPShareDialog.newInstance( activity, "Title", "Content", "https://game.example" );
		sheet.setResultListener( results );
		sheet.showDialog( activity, NPShareDialog.TAG );
		idle();
		return sheet;
	}

	/** Taps the target on a new sheet; checks the sheet reported it and closed; returns the activity it started. */
	private Intent choose( NXToyShareType type )
	{
		Results results = new Results();
		NPShareDialog sheet = show( results );
		GridView grid = sheet.getDialog().findViewById( R.id.share_type_Info );
		// Button position is the type number minus one; FACEBOOK, number 1, sits at index 0.
		click( grid.getAdapter().getView( type.getType() - 1, null, grid ) );
		// The first reported result carries the chosen type's number as shareAppNo.
		assertEquals( type.getType(), ( (NXToyShareResult) results.all.get( 0 ) ).result.shareAppNo );
		assertNull( activity.getFragmentManager().findFragmentByTag( NPShareDialog.TAG ) );
		// Null when the target started no activity, as for FACEBOOK.
		return shadowOf( activity ).getNextStartedActivity();
	}

	/** The target's app is installed and takes shared text. */
	private void install( NXToyShareType type )
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = type.getPackageName();
		info.activityInfo.name = type.getPackageName() + ".Share";
		Intent send = new Intent( Intent.ACTION_SEND ).setType( "text/plain" ).setPackage( type.getPackageName() );
		// Robolectric's package manager now resolves a text/plain ACTION_SEND aimed at this
		// package, which the sheet treats as an installed target.
		shadowOf( activity.getPackageManager() ).addResolveInfoForIntent( send, info );
	}
}
