/*
 * Builds the final step of a password reset. It shows a six-digit numeric code field with a resend
 * button, a new password field, a confirmation field, a reset button and a cancel link, all
 * labelled with strings localized for the locale read from the shared preference controller.
 * initView looks up each widget once and keeps it in a field, and the listener setters, getters
 * and error setters below act on those fields and skip any widget the layout lacks. Every edit in
 * any of the three inputs clears that input's error and re-runs disableButtonIfCharSequenceIsZero,
 * so the reset button follows whether all three inputs are filled. The listener setters only wire
 * clicks; checking the code and passwords is left to whoever registers them.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.NXInputEditView;
import kr.co.callalin.mdev.android.view.NXPRelativeLayout;
import kr.co.callalin.mdev.android.view.NXRightClickableEditTextView;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;

public class NXPArenaResetPasswordView extends NXPRelativeLayout
{
	/**
	 * Maximum number of characters the code field accepts. The enabling check in
	 * disableButtonIfCharSequenceIsZero tests length > 5, which with this cap means exactly six.
	 */
	private static final int INPUT_FILTER_MAX_LENGTH_CODE = 6;

	/**
	 * Widgets are found in initView, and each stays null if its id is absent from the layout,
	 * which is why nearly every public method below checks before use.
	 */
	private TextView titleTextView;
	private NXInputEditView passwordInputEditView;
	private NXInputEditView confirmPasswordInputEditView;
	private NXRightClickableEditTextView codeInputEditView;
	private Button resetButton;
	private TextView orCancelTextView;

	public NXPArenaResetPasswordView(Context context)
	{
		super(context);
	}

	public NXPArenaResetPasswordView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NXPArenaResetPasswordView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView()
	{
		// Read once and reused for each label except the resend text, which reads the locale
		// again.
		String locale = NXToyCommonPreferenceController.getInstance().getLocale();

		// Kept as a field without text here; setTitle fills it in later.
		titleTextView = (TextView)findViewById(R.id.nexon_arena_reset_password_title);

		TextView descriptionTextView = (TextView)findViewById(R.id.nexon_arena_reset_password_main_message);
		if(descriptionTextView != null)
			descriptionTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_reset_password_verify_description));

		codeInputEditView = (NXRightClickableEditTextView)findViewById(R.id.nexon_arena_reset_password_code_edit_text);
		if(codeInputEditView != null)
		{
			// Asks the keyboard for ASCII input, keeps it out of full-screen extract mode and
			// shows a Done action. Both password fields use the same combination.
			int imeOption = EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
			// Limits the code to six characters; input beyond that is cut off by the filter.
			InputFilter[] inputFiter = { new InputFilter.LengthFilter(INPUT_FILTER_MAX_LENGTH_CODE) };

			codeInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_verify_code_hint));
			codeInputEditView.setFocus();
			// Numeric keyboard, since the code is entered as digits.
			codeInputEditView.setInputType(InputType.TYPE_CLASS_NUMBER);
			codeInputEditView.setImeOption(imeOption);
			codeInputEditView.setFilter(inputFiter);
			codeInputEditView.setListener(new NXRightClickableEditTextView.NPTextChangedListener()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Any edit clears an earlier error, such as a rejected code, before the button
					// state is recomputed.
					codeInputEditView.setErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
			// Label for the button at the right edge of the code field; its click handler arrives
			// later through setResendButtonListener.
			codeInputEditView.setRightButtonText(NXLocalizedString.getText(getContext(), NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_reset_password_resend));
		}

		passwordInputEditView = (NXInputEditView)findViewById(R.id.nexon_arena_reset_password_password_edit_text);
		if(passwordInputEditView != null)
		{
			int imeOption = EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;

			passwordInputEditView.setImeOption(imeOption);
			// The password variation together with setTransformationMethod keeps typed characters
			// masked; the confirmation field below is set up the same way.
			passwordInputEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordInputEditView.setTransformationMethod();
			passwordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_verify_new_password_hint));
			passwordInputEditView.setListener(new NXInputEditView.NPTextChangedListener()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					passwordInputEditView.setErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
		}

		confirmPasswordInputEditView = (NXInputEditView)findViewById(R.id.nexon_arena_reset_password_confirm_edit_text);
		if(confirmPasswordInputEditView != null)
		{
			confirmPasswordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_verify_new_password_hint));

			int imeOption = EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;

			confirmPasswordInputEditView.setImeOption(imeOption);
			confirmPasswordInputEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			confirmPasswordInputEditView.setTransformationMethod();
			confirmPasswordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_verify_new_password_confirm_hint));
			confirmPasswordInputEditView.setListener(new NXInputEditView.NPTextChangedListener()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					confirmPasswordInputEditView.setErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
		}

		resetButton = (Button)findViewById(R.id.nexon_arena_reset_password_reset);
		if(resetButton != null)
			resetButton.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_verify));

		orCancelTextView = (TextView)findViewById(R.id.nexon_arena_reset_password_cancel);
		if(orCancelTextView != null)
			orCancelTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_cancel));
	}

	/**
	 * The close and back buttons are looked up on each call rather than cached, so a missing id
	 * just leaves the listener unset.
	 */
	public void setCloseButtonListener(NXClickListener listener)
	{
		ImageButton closeButton = (ImageButton)findViewById(R.id.closeBtn);
		if (closeButton != null)
			closeButton.setOnClickListener(listener);
	}

	public void setBackButtonListener(NXClickListener listener)
	{
		ImageButton backButton = (ImageButton)findViewById(R.id.backBtn);
		if(backButton != null)
			backButton.setOnClickListener(listener);
	}

	public void setResetPasswordButtonListener(NXClickListener listener)
	{
		if(resetButton != null)
			resetButton.setOnClickListener(listener);
	}

	public void setResendButtonListener(NXClickListener listener)
	{
		if(codeInputEditView != null)
			codeInputEditView.setRightButtonListener(listener);		
	}

	public void setCancelButtonListener(NXClickListener listener)
	{
		if(orCancelTextView != null)
			orCancelTextView.setOnClickListener(listener);
	}

	public void setTitle(String title)
	{
		if(titleTextView != null)
			titleTextView.setText(title);
	}

	/**
	 * Returns the field's Editable, or null when the field is missing, so callers must handle
	 * null.
	 */
	public Editable getPasswordTextEditable()
	{
		return passwordInputEditView == null ? null : passwordInputEditView.getTextEditable();
	}

	public Editable getConfirmPasswordTextEditable()
	{
		return confirmPasswordInputEditView == null ? null : confirmPasswordInputEditView.getTextEditable();
	}

	/**
	 * Returns an empty string rather than null when the field is missing, unlike the Editable
	 * getters above.
	 */
	public String getCodeText()
	{
		return codeInputEditView == null ? "" : codeInputEditView.getText();
	}

	public void clearCode()
	{
		if(codeInputEditView != null)
			codeInputEditView.setText("");
	}

	public void setVerificationCodeErrorMessage(String message)
	{
		if(codeInputEditView != null)
		{
			codeInputEditView.setErrorMessage(message);
		}
	}

	public void setConfirmPasswordErrorMessage(String message)
	{
		if(confirmPasswordInputEditView != null)
		{
			confirmPasswordInputEditView.setErrorMessage(message);
		}
	}

	public void setPasswordErrorMessage(String message)
	{
		if(passwordInputEditView != null)
		{
			passwordInputEditView.setErrorMessage(message);
		}
	}

	public void clearPasswordText()
	{
		if(passwordInputEditView != null)
		{
			passwordInputEditView.setText("");
		}
	}

	public void clearConfirmPasswordText()
	{
		if(confirmPasswordInputEditView != null)
		{
			confirmPasswordInputEditView.setText("");
		}
	}

	/**
	 * The next edit in any of the three inputs recomputes the button state and replaces the value
	 * set here.
	 */
	public void setResetPasswordButtonEnabled(boolean enable)
	{
		if(resetButton != null)
		{
			resetButton.setEnabled(enable);
		}
	}

	/**
	 * Unlike the other accessors there is no null check, so this and getConfirmPasswordLength may
	 * only be called once initView has found the field.
	 */
	public int getPasswordLength()
	{
		return passwordInputEditView.getTextLength();
	}

	public int getConfirmPasswordLength()
	{
		return confirmPasswordInputEditView.getTextLength();
	}

	/**
	 * Despite the name, it both enables and disables: the button is on only when the code has at
	 * least six characters and both password fields hold text.
	 */
	private void disableButtonIfCharSequenceIsZero()
	{
		if(resetButton != null)
		{
			// If any input is missing from the layout, typing can never enable the button.
			if(codeInputEditView == null || passwordInputEditView == null || confirmPasswordInputEditView == null)
			{
				resetButton.setEnabled(false);
				return;
			}

			// With the six-character cap, code "12345" keeps the button off, while "123456" with
			// password "a" and confirmation "b" turns it on. Only lengths are checked here, not
			// whether the two passwords match.
			if(codeInputEditView.getTextLength() > 5 && passwordInputEditView.getTextLength() > 0 && confirmPasswordInputEditView.getTextLength() > 0)
				resetButton.setEnabled(true);
			else
				resetButton.setEnabled(false);
		}
	}
}
