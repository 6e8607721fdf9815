package kr.co.callalin.android.sns;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.callalin.npaccount.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.co.callalin.mdev.android.view.NXInputEditView;
import kr.co.callalin.mdev.android.view.NXRightClickableEditTextView;
import kr.co.callalin.toy.android.ui.common.NXPScrollableAlertDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the sign-in screens as a user does, and waits for the stand-in server's answers. */
final class Ui
{
	static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Idles the main looper until done holds, for at most 5 s. */
	static void await( BooleanSupplier done ) throws InterruptedException
	{
		for ( int i = 0; i < 500 && !done.getAsBoolean(); i++ )
		{
			idle();
			Thread.sleep( 10 );
		}
		idle();
		assertTrue( "timed out", done.getAsBoolean() );
	}

	/** The dialog fragment shown under the tag. */
	@SuppressWarnings( "unchecked" )
	static <T> T shown( Activity activity, String tag )
	{
		idle();
		return (T) activity.getFragmentManager().findFragmentByTag( tag );
	}

	static void type( View root, int inputEditViewId, String text )
	{
		( (NXInputEditView) root.findViewById( inputEditViewId ) ).setText( text );
	}

	static void code( View root, int rightClickableEditTextViewId, String text )
	{
		( (NXRightClickableEditTextView) root.findViewById( rightClickableEditTextViewId ) ).setText( text );
	}

	/** The error line of an NXInputEditView. */
	static String error( View root, int inputEditViewId )
	{
		return text( root.findViewById( inputEditViewId ), R.id.tvMessageArea );
	}

	/** The web view a dialog fragment shows. */
	static WebView webView( DialogFragment dialog )
	{
		return find( dialog.getDialog().getWindow().getDecorView(), WebView.class );
	}

	/** Plays the page loading the URL, as a page's redirect to one of the code's schemes does. */
	static void load( WebView page, String url )
	{
		shadowOf( page ).getWebViewClient().shouldOverrideUrlLoading( page, url );
		idle();
	}

	private static <V> V find( View view, Class<V> type )
	{
		if ( type.isInstance( view ) )
			return type.cast( view );
		if ( view instanceof ViewGroup )
		{
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
			{
				V found = find( ( (ViewGroup) view ).getChildAt( i ), type );
				if ( found != null )
					return found;
			}
		}
		return null;
	}

	/** Clicks, then lets the time pass after which the same button takes a click again. */
	static void click( View root, int id )
	{
		root.findViewById( id ).performClick();
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
	}

	static String text( View root, int id )
	{
		return ( (TextView) root.findViewById( id ) ).getText().toString();
	}

	/** The alert showing last, or null. */
	static NXPScrollableAlertDialog latestAlert()
	{
		NXPScrollableAlertDialog latest = null;
		for ( Dialog dialog : ShadowDialog.getShownDialogs() )
		{
			if ( dialog instanceof NXPScrollableAlertDialog && dialog.isShowing() )
				latest = (NXPScrollableAlertDialog) dialog;
		}
		return latest;
	}

	/** The message of the alert showing last, or null. */
	static String alert()
	{
		NXPScrollableAlertDialog alert = latestAlert();
		return alert == null ? null : ( (TextView) alert.findViewById( R.id.alert_text_contents ) ).getText().toString();
	}

	/** Presses the positive button of the alert showing last. */
	static void confirmAlert()
	{
		latestAlert().findViewById( R.id.alert_btn_positive ).performClick();
		idle();
	}
}
