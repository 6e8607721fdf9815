/*
 * Robolectric tests of the SDK's alert dialogs, built through their builders, and of the alert
 * bodies inflated on their own. They check that title, message, header and footer reach their
 * views, that buttons without text are hidden, and that each button runs its listener and
 * dismisses. They also check cancelling with back, the message-height cap and the scroll switch.
 * Each test starts its own activity, and idle runs posted main-looper work after show and back.
 */
package kr.co.callalin.toy.android.ui.common;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.util.NXGraphicUtil;
import kr.co.callalin.toy.android.ui.common.view.NXPFullAlertView;
import kr.co.callalin.toy.android.ui.common.view.NXPScrollableAlertView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class AlertDialogTest
{
	@Test
	public void alertDialogsShowTitleAndMessageAndEachButtonRunsItsListenerAndCloses()
	{
		MainActivity activity = Harness.start();
		List<String> clicks = new ArrayList<>();

		// The positive button without text of its own says the SDK's "confirm".
		NXPAlertDialog alert = new NXPAlertDialog.Builder( activity )
				.setTitle( "Title" )
				.setMessage( "Message" )
				.setPositiveButton( null, v -> clicks.add( "positive" ) )
				.create();
		// Shown, then idled so the dialog's views exist before they are looked up.
		alert.show();
		idle();
		assertEquals( "Title", text( alert.findViewById( R.id.alert_dialog_title ) ) );
		assertEquals( View.VISIBLE, alert.findViewById( R.id.alert_dialog_title ).getVisibility() );
		assertEquals( "Message", text( alert.findViewById( R.id.alert_text_contents ) ) );
		// A positive button given null text falls back to the SDK's confirm string, which reads
		// "OK" here.
		assertEquals( "OK", text( alert.findViewById( R.id.alert_btn_positive ) ) );
		// Only a positive button was set, so the negative one is GONE.
		assertEquals( View.GONE, alert.findViewById( R.id.alert_btn_negative ).getVisibility() );
		// The click runs the listener and then dismisses the dialog.
		alert.findViewById( R.id.alert_btn_positive ).performClick();
		assertEquals( "[positive]", clicks.toString() );
		assertFalse( alert.isShowing() );

		NXPAlertDialog twoButtons = new NXPAlertDialog.Builder( activity )
				.setMessage( "Message" )
				.setNegativeButton( "No", v -> clicks.add( "negative" ) )
				.setPositiveButton( "Yes", v -> clicks.add( "yes" ) )
				.show();
		idle();
		// This dismisses too; its listener adds "negative" to the same list checked later.
		twoButtons.findViewById( R.id.alert_btn_negative ).performClick();
		assertFalse( twoButtons.isShowing() );

		NXPScrollableAlertDialog scrollable = new NXPScrollableAlertDialog.Builder( activity )
				.setHeader( "Header" )
				.setMessage( "Message" )
				.setFooter( "Footer" )
				.setPositiveButton( "Yes", v -> clicks.add( "yes" ) )
				.setNegativeButton( "No", v -> clicks.add( "no" ) )
				.show();
		idle();
		// Without a title the title row stays hidden.
		assertEquals( View.GONE, scrollable.findViewById( R.id.alert_dialog_title ).getVisibility() );
		assertEquals( "Header", text( scrollable.findViewById( R.id.alert_text_header ) ) );
		assertEquals( "Message", text( scrollable.findViewById( R.id.alert_text_contents ) ) );
		assertEquals( "Footer", text( scrollable.findViewById( R.id.alert_text_footer ) ) );
		assertEquals( "Yes", text( scrollable.findViewById( R.id.alert_btn_positive ) ) );
		assertEquals( "No", text( scrollable.findViewById( R.id.alert_btn_negative ) ) );
		scrollable.findViewById( R.id.alert_btn_negative ).performClick();
		// The list spans all three dialogs: positive from the first, negative from the second and
		// no from the third; no "yes" listener ever runs.
		assertEquals( "[positive, negative, no]", clicks.toString() );
		assertFalse( scrollable.isShowing() );
	}

	@Test
	public void backCancelsOnlyCancelableAlertsAndTellsTheCancelListener()
	{
		MainActivity activity = Harness.start();
		List<String> cancels = new ArrayList<>();

		NXPAlertDialog alert = new NXPAlertDialog.Builder( activity )
				.setMessage( "Message" )
				.setOnCancelListener( dialog -> cancels.add( "cancel" ) )
				.show();
		idle();
		// Back on a cancelable alert calls the cancel listener once and dismisses it.
		alert.onBackPressed();
		idle();
		assertEquals( "[cancel]", cancels.toString() );
		assertFalse( alert.isShowing() );

		NXPAlertDialog fixed = new NXPAlertDialog.Builder( activity )
				.setMessage( "Message" )
				.setCancelable( false )
				.setOnCancelListener( dialog -> cancels.add( "fixed" ) )
				.show();
		idle();
		// With setCancelable(false), back is ignored: the listener is not called and the dialog
		// stays shown.
		fixed.onBackPressed();
		idle();
		assertEquals( "[cancel]", cancels.toString() );
		assertTrue( fixed.isShowing() );
	}

	@Test
	public void alertBodiesRouteTheirButtonsAndCapTheMessageHeight()
	{
		MainActivity activity = Harness.start();
		List<String> clicks = new ArrayList<>();

		// Inflated directly, with no dialog around it.
		NXPFullAlertView full = (NXPFullAlertView) View.inflate( activity, R.layout.nxp_full_alert_view, null );
		full.setTitle( "Notice" );
		full.setMessage( "Message" );
		full.setPositiveButtonText( "Accept" );
		full.setPositiveButtonClickListener( v -> clicks.add( "accept" ) );
		full.setOnCloseButtonClickListener( v -> clicks.add( "close" ) );
		assertEquals( "Notice", text( full.findViewById( R.id.title ) ) );
		assertEquals( "Message", text( full.findViewById( R.id.fullAlertViewContentsTextView ) ) );
		assertEquals( View.VISIBLE, full.findViewById( R.id.fullAlertViewPositiveButton ).getVisibility() );
		// No negative text was given, so the negative button is GONE.
		assertEquals( View.GONE, full.findViewById( R.id.fullAlertViewNegativeButton ).getVisibility() );
		// Only the close listener runs; the positive listener is untouched.
		full.findViewById( R.id.closeBtn ).performClick();
		assertEquals( "[close]", clicks.toString() );

		// A message taller than the cap (in dp) gets a message area of the cap's height, which scrolls.
		NXPScrollableAlertView scrollable = (NXPScrollableAlertView) View.inflate( activity, R.layout.nxp_scrollable_alret_dialog_view, null );
		StringBuilder longMessage = new StringBuilder();
		// Forty lines make the message taller than the 100 dp cap.
		for ( int i = 0; i < 40; i++ )
		{
			longMessage.append( "line " ).append( i ).append( '\n' );
		}
		scrollable.setMessage( longMessage.toString() );
		// The cap is in dp; the area's height becomes dipToPix(100) pixels, for example 200 px at
		// density 2.
		scrollable.setMessageMaxHeight( 100 );
		View messageArea = scrollable.findViewById( R.id.alert_message_contnets );
		assertEquals( NXGraphicUtil.dipToPix( activity, 100 ), messageArea.getLayoutParams().height );

		// A message shorter than the cap keeps its own height.
		NXPScrollableAlertView shortOne = (NXPScrollableAlertView) View.inflate( activity, R.layout.nxp_scrollable_alret_dialog_view, null );
		shortOne.setMessage( "one line" );
		shortOne.setMessageMaxHeight( 100 );
		// A message under the cap keeps WRAP_CONTENT.
		assertEquals( LinearLayout.LayoutParams.WRAP_CONTENT, shortOne.findViewById( R.id.alert_message_contnets ).getLayoutParams().height );

		// Switched off, the scroll view takes no touch.
		NPScrollView scrollView = scrollable.findViewById( R.id.alert_scroll_view );
		// A down event at (10, 10) with zero times and no meta state.
		MotionEvent down = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0 );
		// While scrolling is on, the scroll view consumes the down event.
		assertTrue( scrollView.onTouchEvent( down ) );
		scrollable.setScrollable( false );
		// After setScrollable(false), it neither handles nor intercepts touches.
		assertFalse( scrollView.onTouchEvent( down ) );
		assertFalse( scrollView.onInterceptTouchEvent( down ) );
	}

	private static String text( View view )
	{
		// Throws ClassCastException if the view is not a TextView.
		return ( (TextView) view ).getText().toString();
	}

	private static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
