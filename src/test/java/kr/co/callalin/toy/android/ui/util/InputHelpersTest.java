/*
 * Checks two UI input helpers under Robolectric on a started MainActivity. The first test puts a
 * pattern filter and an auto-splitting text watcher on one EditText, types in pieces, and expects
 * a group of four, a separator, then the next four, with the rejected character gone. The second
 * saves view state in a dialog with NXPUIBackupUtil, rebuilds the dialog's content through
 * setContent, restores the saved data, and expects text, enabled, checked, visibility and typed
 * input to come back.
 */
package kr.co.callalin.toy.android.ui.util;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.mdev.android.view.NXInputEditView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class InputHelpersTest
{
	@Test
	public void spliterRegroupsTextAndPatternFilterRejectsOtherInput()
	{
		MainActivity activity = Harness.start();
		EditText code = new EditText( activity );
		activity.setContentView( code );
		code.setFilters( new InputFilter[] { new NXPPatternFilter( "[a-zA-Z0-9]*" ) } );
		List<String> grouped = new ArrayList<>();
		// The watcher gets the field, the separator kind, the group size 4 and a callback; grouped
		// records each text the callback hands over, and the test reads only its last entry.
		code.addTextChangedListener( new NXPAutoSpliterTextWatcher( code, NXPAutoSpliterTextWatcher.SpliterChar.Wide_En_dash, 4, grouped::add ) );

		code.getText().append( "1234" );
		// The "!" fails the pattern [a-zA-Z0-9]*, so the expected text has no trace of it.
		code.getText().append( "!" );
		code.getText().append( "5678" );
		// Runs work queued on the main looper, so the checks see the settled text.
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "1234 - 5678", code.getText().toString() );
		assertEquals( "1234 - 5678", grouped.get( grouped.size() - 1 ) );
		// The filter is back in place after regrouping.
		code.getText().append( "#" );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "1234 - 5678", code.getText().toString() );
	}

	@Test
	public void backupUtilKeepsViewStateAcrossAConfigurationChange()
	{
		MainActivity activity = Harness.start();
		Dialog dialog = new Dialog( activity );
		setContent( dialog );
		TextView label = dialog.findViewById( R.id.title );
		CheckBox check = dialog.findViewById( R.id.closeBtn );
		NXInputEditView input = dialog.findViewById( R.id.backBtn );
		label.setText( "Title" );
		label.setEnabled( false );
		check.setChecked( true );
		check.setVisibility( View.INVISIBLE );
		input.setText( "typed" );
		List<NXPUIBackupUtil.ViewData> backup = NXPUIBackupUtil.backupViewDataFromDialog( dialog,
				Arrays.asList( R.id.title, R.id.closeBtn, R.id.backBtn, R.id.simple_list_view ) );
		assertEquals( 3, backup.size() );

		// The content is built again, as after a rotation, then restored.
		setContent( dialog );
		NXPUIBackupUtil.restoreViewDataToDialog( dialog, backup );
		// The rebuilt content holds new views, so the earlier references point at discarded views
		// and are looked up again.
		label = dialog.findViewById( R.id.title );
		check = dialog.findViewById( R.id.closeBtn );
		assertEquals( "Title", label.getText().toString() );
		assertFalse( label.isEnabled() );
		assertTrue( check.isChecked() );
		assertEquals( View.INVISIBLE, check.getVisibility() );
		assertEquals( "typed", ( (NXInputEditView) dialog.findViewById( R.id.backBtn ) ).getText() );
	}

	private static void setContent( Dialog dialog )
	{
		LinearLayout content = new LinearLayout( dialog.getContext() );
		TextView label = new TextView( dialog.getContext() );
		label.setId( R.id.title );
		CheckBox check = new CheckBox( dialog.getContext() );
		check.setId( R.id.closeBtn );
		// The root of the inflated layout takes the backBtn id, and the test casts what it finds
		// under that id to NXInputEditView.
		View input = View.inflate( dialog.getContext(), R.layout.nxp_input_edit_view, null );
		input.setId( R.id.backBtn );
		content.addView( label );
		content.addView( check );
		content.addView( input );
		dialog.setContentView( content );
	}
}
