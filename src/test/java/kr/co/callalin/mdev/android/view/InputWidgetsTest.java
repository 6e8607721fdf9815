/*
 * Checks two input widgets inflated from their layouts. For NXInputEditView, it checks that the
 * clear button shows only while there is text, that each change reaches the listener, and that the
 * error line shows its message. For NXRightClickableEditTextView, it checks that the right button
 * runs its action, that the no-argument call masks the text as a password, and that reading the
 * text as bytes empties the field.
 */
package kr.co.callalin.mdev.android.view;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class InputWidgetsTest
{
	@Test
	public void inputEditViewShowsItsClearButtonOnlyWhileThereIsText()
	{
		MainActivity activity = Harness.start();
		NXInputEditView input = (NXInputEditView) View.inflate( activity, R.layout.nxp_input_edit_view, null );
		View clearButton = input.findViewById( R.id.clear_btn );
		List<String> changes = new ArrayList<>();
		// Records the text after each change, so both setting and clearing appear.
		input.setListener( ( s, start, before, count ) -> changes.add( s.toString() ) );

		assertEquals( View.GONE, clearButton.getVisibility() );
		input.setText( "user" );
		assertEquals( View.VISIBLE, clearButton.getVisibility() );

		clearButton.performClick();
		assertEquals( "", input.getText() );
		assertEquals( View.GONE, clearButton.getVisibility() );
		// There are two changes in order: the text being set, then being cleared to empty.
		assertEquals( "[user, ]", changes.toString() );

		input.setErrorMessage( "Enter your ID." );
		assertEquals( "Enter your ID.", ( (TextView) input.findViewById( R.id.tvMessageArea ) ).getText().toString() );
	}

	@Test
	public void rightClickableEditTextRunsTheButtonActionMasksAndEmptiesOnRead()
	{
		MainActivity activity = Harness.start();
		NXRightClickableEditTextView input = (NXRightClickableEditTextView) View.inflate( activity, R.layout.nxp_right_clickable_edit_text_view, null );
		List<String> clicks = new ArrayList<>();
		input.setRightButtonText( "Resend" );
		input.setRightButtonListener( v -> clicks.add( ( (TextView) v ).getText().toString() ) );
		input.findViewById( R.id.nxp_common_edit_text_right_btn ).performClick();
		assertEquals( "[Resend]", clicks.toString() );

		// The no-argument form switches the field to password masking.
		input.setTransformationMethod();
		assertTrue( input.editText.getTransformationMethod() instanceof PasswordTransformationMethod );

		// Reading the password as bytes empties the field.
		input.setText( "pa\"ss" );
		assertEquals( "pa\"ss", new String( input.getTextToBytes(), StandardCharsets.UTF_8 ) );
		// Zero length shows that reading the bytes cleared the field.
		assertEquals( 0, input.getTextLength() );
	}
}
