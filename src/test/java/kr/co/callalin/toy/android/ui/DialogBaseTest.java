/*
 * Checks NPDialogBase through the minimal subclass MessageDialog. showDialog adds the fragment
 * under the given tag, the dialog takes the theme stored in its arguments and shows the view from
 * createView, and back removes it. Showing on a finishing activity adds nothing. The main looper
 * is drained after each show or close because fragment transactions run later.
 */
package kr.co.callalin.toy.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.callalin.mdev.android.view.dialog.NXPDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class DialogBaseTest
{
	/** A dialog made the way the SDK's dialogs are: the theme in its arguments, its view from createView. */
	public static class MessageDialog extends NPDialogBase
	{
		/**
		 * The theme goes into the arguments before the dialog is shown. This is the only way the
		 * test gives a dialog its theme.
		 */
		static MessageDialog withTheme( int theme )
		{
			MessageDialog dialog = new MessageDialog();
			Bundle args = new Bundle();
			args.putInt( NXPDialogFragment.KEY_THEME, theme );
			dialog.setArguments( args );
			return dialog;
		}

		@Override
		public View createView()
		{
			// applicationContext is inherited from NPDialogBase. The R.id.title id lets the test
			// find this view in the dialog window.
			TextView view = new TextView( applicationContext );
			view.setId( R.id.title );
			view.setText( "hello" );
			return view;
		}
	}

	@Test
	public void dialogShowsItsViewInItsThemeAndBackClosesIt()
	{
		MainActivity activity = Harness.start();
		// For this activity, getToyDefaultTheme resolves to R.style.ToyDialogTheme, as checked
		// below.
		MessageDialog dialog = MessageDialog.withTheme( NPDialogBase.getToyDefaultTheme( activity ) );
		dialog.showDialog( activity, "message" );
		// The fragment and its dialog only exist after the pending transaction runs.
		idle();

		assertSame( dialog, activity.getFragmentManager().findFragmentByTag( "message" ) );
		assertTrue( dialog.getDialog().isShowing() );
		assertEquals( R.style.ToyDialogTheme, dialog.getTheme() );
		assertEquals( "hello", ( (TextView) dialog.getDialog().findViewById( R.id.title ) ).getText().toString() );

		// A back press dismisses the dialog and, once the looper is drained, removes the fragment
		// under its tag.
		dialog.getDialog().onBackPressed();
		idle();
		assertNull( activity.getFragmentManager().findFragmentByTag( "message" ) );

		// Another theme in the arguments is the one the dialog takes.
		MessageDialog community = MessageDialog.withTheme( R.style.ToyCommunityDialogTheme );
		community.showDialog( activity, "community" );
		idle();
		assertEquals( R.style.ToyCommunityDialogTheme, community.getTheme() );
		// Dismissed and drained so that the next show starts with no community dialog up.
		community.dismiss();
		idle();

		// A finishing activity gets no dialog.
		activity.finish();
		MessageDialog late = MessageDialog.withTheme( R.style.ToyDialogTheme );
		late.showDialog( activity, "late" );
		idle();
		// The fragment never attaches, so no dialog window exists for it.
		assertFalse( late.isAdded() );
	}

	private static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
