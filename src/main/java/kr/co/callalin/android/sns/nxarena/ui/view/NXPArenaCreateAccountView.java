/*
 * Builds the account-creation screen. initView localizes the title, description and create button,
 * sets up an email-style id input and a password input, and keeps a text view for an agreement
 * message that the caller supplies later as a Spannable. Typing in either input clears that
 * input's error and enables the create button only while both inputs are non-empty. The caller
 * wires the back, close and create clicks, reads the id text and the password Editable, and
 * reports errors or clears the password.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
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

public class NXPArenaCreateAccountView extends NXPRelativeLayout {

	private NXInputEditView idInputEditView;
	private NXInputEditView passwordInputEditView;
	private TextView agreementMessageTextView;
	private Button createAccountButton;
	
	public NXPArenaCreateAccountView(Context context) {
		super(context);
	}
	
	public NXPArenaCreateAccountView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NXPArenaCreateAccountView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		// Read once here; every label and hint below is resolved for this locale.
		String locale = NXToyCommonPreferenceController.getInstance().getLocale();
		
		TextView textViewTitle = (TextView) findViewById(R.id.nexon_arena_create_account_title);
		if (textViewTitle != null) {
			textViewTitle.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_create_account));
		}
		
		TextView textViewMainMessage = (TextView) findViewById(R.id.nexon_arena_create_account_main_message);
		if (textViewMainMessage != null) {
			textViewMainMessage.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_create_account_description));	
		}
		idInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_create_account_id_input_edit_view);
		if (idInputEditView != null) {
			idInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			// The email-address variation asks the keyboard for an address-oriented layout, and
			// the ASCII flag above keeps input to ASCII-capable keyboards.
			idInputEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);			
			idInputEditView.setFocus();
			idInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_email_hint));
			// Clears only the id error. The password error remains until the password itself
			// changes.
			idInputEditView.setListener(new NXInputEditView.NPTextChangedListener() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int befor, int count) {
					idInputEditView.setErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
		}
		passwordInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_create_account_password_input_edit_view);
		if (passwordInputEditView != null) {
			passwordInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			passwordInputEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordInputEditView.setTransformationMethod();
			passwordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_password_hint));
			passwordInputEditView.setListener(new NXInputEditView.NPTextChangedListener() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int befor, int count) {
					// Goes through the public setter, which repeats the null check; the effect is
					// the same as clearing the field's error directly.
					setPasswordInputErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
		}
		createAccountButton = (Button) findViewById(R.id.nexon_arena_create_account_create);
		if (createAccountButton != null) {
			createAccountButton.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_create));
		}
		// Only looked up here. Its content comes later from setAgreementMessageSpannable.
		agreementMessageTextView = (TextView) findViewById(R.id.nexon_arena_create_account_agreement_message);
	}
	
	/**
	 * Returns null, not an empty string, when the id input is missing. The login screen's version
	 * returns an empty string instead.
	 */
	public String getIdText() {
		return idInputEditView == null ? null : idInputEditView.getText();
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
	 * Only the password is cleared; the id text is left as typed.
	 */
	public void clearPasswordText() {
		if (passwordInputEditView != null) {
			passwordInputEditView.clearText();
		}
	}
	
	public void setPasswordInputErrorMessage(String passwordInputErrorMessage) {
		if (passwordInputEditView != null) {
			passwordInputEditView.setErrorMessage(passwordInputErrorMessage);			
		}
	}
	
	/**
	 * LinkMovementMethod makes clickable spans in the message respond to taps. Without it, links
	 * in the Spannable would render but not react.
	 */
	public void setAgreementMessageSpannable(Spannable agreementMessageSpanable) {
		if (agreementMessageTextView != null) {
			agreementMessageTextView.setText(agreementMessageSpanable);
			agreementMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	public void setCreateAccountButtonEnabled(boolean enabled) {
		if (createAccountButton != null) {
			createAccountButton.setEnabled(enabled);
		}
	}
	
	public void setCreateButtonListener(NXClickListener clickListener) {
		if (createAccountButton != null) {
			createAccountButton.setOnClickListener(clickListener);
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
	
	public Editable getPasswordTextEditable() {
		return passwordInputEditView == null ? null : passwordInputEditView.getTextEditable();
	}
	
	/**
	 * Has no null check, so it assumes initView found the password input.
	 */
	public int getPasswordLength() {
		return passwordInputEditView.getTextLength();
	}
	
	/**
	 * Enabled only when both inputs exist and are non-empty; for example, an id length of 5 with a
	 * password length of 0 disables it. Missing inputs keep it disabled. initView doesn't call
	 * this, so the starting state comes from the layout or from setCreateAccountButtonEnabled.
	 */
	private void disableButtonIfCharSequenceIsZero() {
		if (createAccountButton != null) {
			if (idInputEditView != null && passwordInputEditView != null) {
				if (idInputEditView.getTextLength() > 0 && passwordInputEditView.getTextLength() > 0) {
					createAccountButton.setEnabled(true);
				} else {
					createAccountButton.setEnabled(false);
				}
			} else {
				createAccountButton.setEnabled(false);
			}
		}
	}
}
