/*
 * Builds the login screen. initView hides the back arrow, sets up an email id input and a password
 * input, and localizes the forgot-password link, the create-account link and the login button.
 * Each input's text listener clears that input's error and enables login only while both inputs
 * hold text. The caller attaches click listeners for login, create account, forgot password, back
 * and close, reads the id and password, and posts errors or clears the password.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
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

public class NXPArenaLoginView extends NXPRelativeLayout {

	/**
	 * Assigned only in initView. Each stays null if its id is missing from the layout, and the
	 * methods below guard against that.
	 */
	private NXInputEditView idInputEditView;
	private NXInputEditView passwordInputEditView;
	private TextView forgotPasswordButtonTextView;
	private TextView createAccountButtonTextView;
	private Button loginButton;
	
	public NXPArenaLoginView(Context context) {
		super(context);
	}

	public NXPArenaLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NXPArenaLoginView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		String locale = NXToyCommonPreferenceController.getInstance().getLocale();
		
		// INVISIBLE keeps the arrow's space in the layout, so neighbouring views don't shift.
		// setBackButtonListener can still attach a listener to the hidden button.
		View backButton = findViewById(R.id.backBtn);
		if (backButton != null) {
			backButton.setVisibility(View.INVISIBLE);
		}
		
		idInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_login_id_input_edit_view);
		if (idInputEditView != null) {
			idInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			idInputEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);			
			idInputEditView.setFocus();
			idInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_email_hint));
			idInputEditView.setListener(new NXInputEditView.NPTextChangedListener() {
				@Override
				public void onTextChanged(CharSequence s, int start, int befor, int count) {
					// Calls the public setter, so its null check applies. Only the id's own error
					// is cleared; a password error stays.
					setIdErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
		}
		passwordInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_login_password_input_edit_view);
		if (passwordInputEditView != null) {
			passwordInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			passwordInputEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordInputEditView.setTransformationMethod();
			passwordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_password_hint));
			passwordInputEditView.setListener(new NXInputEditView.NPTextChangedListener() {
				@Override
				public void onTextChanged(CharSequence s, int start, int befor, int count) {
					setPasswordErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
		}
		// These two links are plain TextViews. The caller makes them clickable through the
		// listener setters below.
		forgotPasswordButtonTextView = (TextView) findViewById(R.id.nexon_arena_login_reset_password_button);
		if (forgotPasswordButtonTextView != null) {
			forgotPasswordButtonTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_forgot_password));
		}
		createAccountButtonTextView = (TextView) findViewById(R.id.nexon_arena_login_create_account_button);
		if (createAccountButtonTextView != null) {
			createAccountButtonTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_create_account));
		}
		loginButton = (Button) findViewById(R.id.nexon_arena_login_button);
		if (loginButton != null) {
			loginButton.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_login));
		}
	}

	/**
	 * Returns an empty string rather than null when the input is missing. The create-account
	 * screen returns null in the same case.
	 */
	public String getIdText() {
		return idInputEditView == null ? "" : idInputEditView.getText();
	}

	public void setIdText(String idText) {
		if (idInputEditView != null) {
			idInputEditView.setText(idText);
		}
	}
	
	public void setIdErrorMessage(String idErrorMessage) {
		if (idInputEditView != null) {
			idInputEditView.setErrorMessage(idErrorMessage);
		}
	}
	
	/**
	 * Returns null when the password input was not found, so callers must check before reading it.
	 */
	public Editable getPasswordTextEditable() {
		return passwordInputEditView == null ? null : passwordInputEditView.getTextEditable();
	}
	
	public void setPasswordErrorMessage(String passwordTextErrorMessage) {
		if (passwordInputEditView != null) {
			passwordInputEditView.setErrorMessage(passwordTextErrorMessage);			
		}
	}	
	
	/**
	 * Clears only the password; the id stays as typed.
	 */
	public void clearPasswordText() {
		if (passwordInputEditView != null) {
			passwordInputEditView.clearText();
		}
	}
	
	public void setLoginButtonEnabled(boolean isEnabled) {
		if (loginButton != null) {
			loginButton.setEnabled(isEnabled);
		}
	}
	
	public void setLoginButtonListener(NXClickListener clickListener) {
		if (loginButton != null) {
			loginButton.setOnClickListener(clickListener);
		}
	}
	
	public void setCreateAccountButtonListener(NXClickListener clickListener) {
		if (createAccountButtonTextView != null) {
			createAccountButtonTextView.setOnClickListener(clickListener);			
		}
	}
	
	public void setForgotPasswordButtonListener(NXClickListener clickListener) {
		if (forgotPasswordButtonTextView != null) {
			forgotPasswordButtonTextView.setOnClickListener(clickListener);
		}
	}
	
	public void setBackButtonListener(NXClickListener listener) {
		ImageButton button = (ImageButton)findViewById(R.id.backBtn);
		if (button != null) {
			button.setOnClickListener(listener);
		}
	}
	
	public void setCloseButtonListener(NXClickListener listener) {
		ImageButton button = (ImageButton)findViewById(R.id.closeBtn);
		if (button != null) {
			button.setOnClickListener(listener);
		}
	}
	
	/**
	 * Returns 0 when the input is missing. This matches the rule below, where an absent input
	 * counts as not filled.
	 */
	public int getPasswordLength() {
		return passwordInputEditView == null ? 0 : passwordInputEditView.getTextLength();
	}
	
	/**
	 * Enables login only when both inputs exist and are non-empty. For example, an id length of 12
	 * with a password length of 0 disables it, while 12 and 6 enable it. initView doesn't call
	 * this, so the button's first state comes from the layout or from setLoginButtonEnabled.
	 */
	private void disableButtonIfCharSequenceIsZero() {
		if (loginButton != null) {
			if (idInputEditView != null && passwordInputEditView != null) {
				if (idInputEditView.getTextLength() > 0 && passwordInputEditView.getTextLength() > 0) {
					loginButton.setEnabled(true);
				} else {
					loginButton.setEnabled(false);
				}
			} else {
				loginButton.setEnabled(false);
			}
		}
	}
}
