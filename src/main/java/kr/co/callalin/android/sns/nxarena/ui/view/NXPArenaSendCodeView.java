/*
 * Builds the first step of a password reset: an email-style ID field, a send-code button and a
 * cancel link under a title and description, all labelled from strings localized for the stored
 * locale. initView caches the widgets needed later, and the public setters wire click listeners or
 * error text onto them, doing nothing if a widget was not found. Typing in the ID field clears its
 * error and enables the send button as soon as the field holds at least one character.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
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

public class NXPArenaSendCodeView extends NXPRelativeLayout
{
	private NXInputEditView idInputTextView;
	private Button sendCodeButton;
	private TextView orCancelTextView;

	public NXPArenaSendCodeView(Context context)
	{
		super(context);
	}

	public NXPArenaSendCodeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NXPArenaSendCodeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView()
	{
		String locale = NXToyCommonPreferenceController.getInstance().getLocale();

		// Title and description are set once here and not kept as fields.
		TextView titleTextView = (TextView)findViewById(R.id.nexon_arena_send_code_title);
		if(titleTextView != null)
			titleTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_reset_password_title));

		TextView descriptionTextView = (TextView)findViewById(R.id.nexon_arena_send_code_main_message);
		if(descriptionTextView != null)
			descriptionTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_reset_password_description));

		idInputTextView = (NXInputEditView)findViewById(R.id.nexon_arena_send_code_id_edit_text);
		if(idInputTextView != null)
		{
			// Asks for ASCII input, no full-screen extract mode and a Done action on the keyboard.
			int imeOption = EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;

			idInputTextView.setImeOption(imeOption);
			// The email-address variation gives a keyboard suited to typing an address.
			idInputTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			idInputTextView.setFocus();
			idInputTextView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_email_hint));
			idInputTextView.setListener(new NXInputEditView.NPTextChangedListener()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Clears an error left by an earlier failed send before the button is
					// re-evaluated.
					setIdErrorMessage("");
					disableButtonIfCharSequenceIsZero(s);
				}
			});
		}

		sendCodeButton = (Button)findViewById(R.id.nexon_arena_send_code_send_code);
		if(sendCodeButton != null)
			sendCodeButton.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_reset_password_send_code));

		orCancelTextView = (TextView)findViewById(R.id.nexon_arena_send_code_cancel_message);
		if(orCancelTextView != null)
			orCancelTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_cancel));
	}

	public void setCloseButtonListener(NXClickListener listener)
	{
		ImageButton closeButton = (ImageButton)findViewById(R.id.closeBtn);
		if(closeButton != null)
			closeButton.setOnClickListener(listener);
	}

	public void setBackButtonListener(NXClickListener listener)
	{
		ImageButton backButton = (ImageButton)findViewById(R.id.backBtn);
		if(backButton != null)
			backButton.setOnClickListener(listener);
	}

	public void setCancelButtonListener(NXClickListener listener)
	{
		if(orCancelTextView != null)
			orCancelTextView.setOnClickListener(listener);
	}

	public void setSendCodeButtonListener(NXClickListener listener)
	{
		if(sendCodeButton != null)
			sendCodeButton.setOnClickListener(listener);
	}

	/**
	 * Returns null, not an empty string, when the field is missing, so callers must check.
	 */
	public String getIdText()
	{
		return idInputTextView == null ? null : idInputTextView.getText();
	}

	public void setIdErrorMessage(String message)
	{
		if(idInputTextView != null)
		{
			idInputTextView.setErrorMessage(message);
		}
	}

	/**
	 * The next edit of the ID field recomputes this state and replaces it.
	 */
	public void setSendVerificationCodeButtonEnabled(boolean enable)
	{
		if(sendCodeButton != null)
		{
			sendCodeButton.setEnabled(enable);
		}
	}

	/**
	 * Uses the listener's CharSequence instead of reading the field back. "a" enables the button
	 * and deleting back to "" disables it; the address format is not checked here.
	 */
	private void disableButtonIfCharSequenceIsZero(CharSequence s)
	{
		if(sendCodeButton != null)
		{
			if(s.length() > 0)
				sendCodeButton.setEnabled(true);
			else
				sendCodeButton.setEnabled(false);
		}
	}
}
