package kr.co.callalin.android.sns;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.callalin.npaccount.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.co.callalin.mdev.android.view.NXInputEditView;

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

	/** The message of the latest alert. */
	static String alert()
	{
		Dialog alert = ShadowDialog.getLatestDialog();
		return alert == null || !alert.isShowing() ? null : text( alert.findViewById( android.R.id.content ), R.id.alert_text_contents );
	}

	/** Presses the latest alert's positive button. */
	static void confirmAlert()
	{
		click( ShadowDialog.getLatestDialog().findViewById( android.R.id.content ), R.id.alert_btn_positive );
	}
}
