/*
 * Builds the change-password screen. initView looks up a title, three password inputs (current,
 * new and confirm), a submit button and a cancel link in the inflated layout. It localizes their
 * text with the locale stored in common preferences, and it wires each input so that typing clears
 * that input's error and re-checks the button. The owner then attaches click listeners, reads the
 * three Editables and lengths, and pushes back error messages or clears fields. Every method
 * depends on the fields initView assigned, and a field whose view was absent stays null, which the
 * setters quietly skip.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
import android.text.Editable;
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
import kr.co.callalin.mdev.android.view.listener.NXClickListener;

public class NXPArenaChangePasswordView extends NXPRelativeLayout {

	/**
	 * These fields are filled only by initView. Each stays null if the layout lacks the matching
	 * id, which is why nearly every method null-checks before touching one.
	 */
	private NXInputEditView currentPasswordInputEditView;
	private NXInputEditView passwordInputEditView;
	private NXInputEditView confirmPasswordInputEditView;
	private Button resetButton;
	private TextView orCancelTextView;
	
	public NXPArenaChangePasswordView(Context context) {
		super(context);
	}

	public NXPArenaChangePasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NXPArenaChangePasswordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		// The locale is read once here and passed to every NXLocalizedString lookup below, so all
		// labels and hints on the screen use the same language setting.
		String locale = NXToyCommonPreferenceController.getInstance().getLocale();
		
		TextView textViewTitle = (TextView) findViewById(R.id.nexon_arena_change_password_title);
		if (textViewTitle != null) {
			textViewTitle.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_change_password_title));
		}
		currentPasswordInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_change_password_current_password_edit_text);
		if (currentPasswordInputEditView != null) {
			// Forces an ASCII-capable keyboard, keeps the editor out of the full-screen extract
			// mode and shows a Done action. The same flag set is applied to all three inputs.
			currentPasswordInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			currentPasswordInputEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			currentPasswordInputEditView.setTransformationMethod();
			currentPasswordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_verify_current_password_hint));
			// Editing this field clears only its own error and then re-evaluates the button.
			// Errors shown on the other two fields stay until those fields change or the caller
			// resets them.
			currentPasswordInputEditView.setListener(new NXInputEditView.NPTextChangedListener() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int befor, int count) {
					currentPasswordInputEditView.setErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
		}
		passwordInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_change_password_password_edit_text);
		if (passwordInputEditView != null) {
			passwordInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			passwordInputEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordInputEditView.setTransformationMethod();
			passwordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_verify_new_password_hint));
			passwordInputEditView.setListener(new NXInputEditView.NPTextChangedListener() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int befor, int count) {
					passwordInputEditView.setErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
		}
		confirmPasswordInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_change_password_confirm_password_edit_text);
		if (confirmPasswordInputEditView != null) {
			confirmPasswordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_verify_new_password_hint));
			confirmPasswordInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			confirmPasswordInputEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			confirmPasswordInputEditView.setTransformationMethod();
			confirmPasswordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_verify_new_password_confirm_hint));
			confirmPasswordInputEditView.setListener(new NXInputEditView.NPTextChangedListener() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int befor, int count) {
					confirmPasswordInputEditView.setErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
		}
		// initView never calls disableButtonIfCharSequenceIsZero, so the button keeps its layout
		// state, or whatever setResetPasswordButtonEnabled sets, until the first edit in any of
		// the three inputs.
		resetButton = (Button) findViewById(R.id.nexon_arena_change_password_reset);
		if (resetButton != null) {
			resetButton.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_verify));
		}
		orCancelTextView = (TextView) findViewById(R.id.nexon_arena_change_password_cancel);
		if (orCancelTextView != null) {
			orCancelTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_cancel));
		}
	}
	
	/**
	 * The close and back buttons are looked up by id on each call instead of being cached. A
	 * layout without that id leaves the listener unattached without any error.
	 */
	public void setCloseButtonListener(NXClickListener listener) {
		ImageButton button = (ImageButton)findViewById(R.id.closeBtn);
		if (button != null) {
			button.setOnClickListener(listener);
		}
	}
	
	public void setBackButtonListener(NXClickListener listener) {
		ImageButton button = (ImageButton)findViewById(R.id.backBtn);
		if (button != null) {
			button.setOnClickListener(listener);
		}
	}

	public void setResetPasswordButtonListener(NXClickListener clickListener) {
		if (resetButton != null) {
			resetButton.setOnClickListener(clickListener);	
		}
	}
	
	public void setCancelButtonListener(NXClickListener clickListener) {
		if (orCancelTextView != null) {
			orCancelTextView.setOnClickListener(clickListener);			
		}
	}
	
	/**
	 * Returns null when the input was not found, so callers must check before reading the
	 * password.
	 */
	public Editable getCurrentPasswordTextEditable() {
		return currentPasswordInputEditView == null ? null : currentPasswordInputEditView.getTextEditable();
	}
	
	public Editable getPasswordTextEditable() {
		return passwordInputEditView == null ? null : passwordInputEditView.getTextEditable();
	}
	
	public Editable getConfirmPasswordTextViewTextEditable() {
		return confirmPasswordInputEditView == null ? null : confirmPasswordInputEditView.getTextEditable();
	}
	
	/**
	 * Pass an empty string to clear the message. The field's text listener also clears it on the
	 * next edit.
	 */
	public void setCurrentPasswordErrorMessage(String currentPasswordErrorMessage) {
		if (currentPasswordInputEditView != null) {
			currentPasswordInputEditView.setErrorMessage(currentPasswordErrorMessage);			
		}
	}
	
	public void setConfirmPasswordErrorMessage(String confirmPasswordErrorMessage) {
		if (confirmPasswordInputEditView != null) {
			confirmPasswordInputEditView.setErrorMessage(confirmPasswordErrorMessage);			
		}
	}
	
	public void setPasswordErrorMessage(String passwordErrorMessage) {
		if (passwordInputEditView != null) {
			passwordInputEditView.setErrorMessage(passwordErrorMessage);			
		}
	}	
	
	/**
	 * Each clear method resets one input. The next time disableButtonIfCharSequenceIsZero runs,
	 * the emptied field keeps the button disabled.
	 */
	public void clearCurrentPasswordText() {
		if (currentPasswordInputEditView != null) {
			currentPasswordInputEditView.setText("");
		}
	}
	
	public void clearPasswordText() {
		if (passwordInputEditView != null) {
			passwordInputEditView.setText("");			
		}
	}
	
	public void clearConfirmPasswordText() {
		if (confirmPasswordInputEditView != null) {
			confirmPasswordInputEditView.setText("");			
		}
	}
	
	public void setResetPasswordButtonEnabled(boolean isEnabled) {
		if (resetButton != null) {
			resetButton.setEnabled(isEnabled);			
		}
	}
	
	/**
	 * Unlike the Editable getters, the three length getters do not null-check. They assume
	 * initView found all three inputs.
	 */
	public int getCurrentPasswordLength() {
		return currentPasswordInputEditView.getTextLength();
	}
	
	public int getPasswordLength() {
		return passwordInputEditView.getTextLength();
	}
	
	public int getConfirmPasswordLength() {
		return confirmPasswordInputEditView.getTextLength();
	}
	
	/**
	 * Enables the button only when all three inputs exist and each holds at least one character.
	 * For example, lengths 8, 10 and 0 disable it, while 8, 10 and 10 enable it. If any input is
	 * missing the button stays disabled, and without a button nothing happens. Contents are not
	 * compared, so matching the new and confirm values is left to the caller.
	 */
	private void disableButtonIfCharSequenceIsZero() {
		if (resetButton != null) {
			if (currentPasswordInputEditView != null && passwordInputEditView != null && confirmPasswordInputEditView != null) {
				if (currentPasswordInputEditView.getTextLength() > 0 && passwordInputEditView.getTextLength() > 0 && confirmPasswordInputEditView.getTextLength() > 0) {
					resetButton.setEnabled(true);
				} else {
					resetButton.setEnabled(false);
				}
			} else {
				resetButton.setEnabled(false);
			}
		}
	}

}
