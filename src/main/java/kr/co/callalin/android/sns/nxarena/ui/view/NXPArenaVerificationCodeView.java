/*
 * Builds a screen for entering a six-digit verification code. It has a resend button inside the
 * code field, a verify button, a cancel link and a separate message area for errors, all labelled
 * from strings localized for the stored locale. initView caches the widgets, and the setters wire
 * clicks or text onto them, skipping any widget missing from the layout. Each edit of the code
 * clears the message area and enables the verify button only at six characters, and at that point
 * it also hides the soft keyboard.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.NXPRelativeLayout;
import kr.co.callalin.mdev.android.view.NXRightClickableEditTextView;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;

public class NXPArenaVerificationCodeView extends NXPRelativeLayout
{
	/**
	 * Same six-character cap as the reset screen; the length > 5 checks below rely on it to mean a
	 * complete code.
	 */
	private static final int INPUT_FILTER_MAX_LENGTH_CODE = 6;

	private NXRightClickableEditTextView codeInputTextView;
	private Button verifyButton;
	private TextView orCancelTextView;
	/**
	 * Errors on this screen go to a standalone TextView rather than the input's own error display,
	 * so setCodeErrorMessage writes here.
	 */
	private TextView errorMessageTextView;

	public NXPArenaVerificationCodeView(Context context)
	{
		super(context);
	}

	public NXPArenaVerificationCodeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NXPArenaVerificationCodeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView()
	{
		String locale = NXToyCommonPreferenceController.getInstance().getLocale();

		TextView titleTextView = (TextView)findViewById(R.id.nexon_arena_verify_code_title);
		if(titleTextView != null)
			titleTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_email_verify_title));

		TextView descriptionTextView = (TextView)findViewById(R.id.nexon_arena_verify_code_main_message);
		if(descriptionTextView != null)
			descriptionTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_reset_password_verify_description));

		codeInputTextView = (NXRightClickableEditTextView)findViewById(R.id.nexon_arena_verify_code_code_edit_text);
		if(codeInputTextView != null)
		{
			// ASCII-only keyboard, no full-screen extract mode and a Done action, combined with a
			// numeric input type below.
			int imeOption = EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
			InputFilter[] inputFiter = { new InputFilter.LengthFilter(INPUT_FILTER_MAX_LENGTH_CODE) };

			codeInputTextView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_verify_code_hint));
			codeInputTextView.setFocus();
			codeInputTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
			codeInputTextView.setImeOption(imeOption);
			codeInputTextView.setFilter(inputFiter);
			codeInputTextView.setListener(new NXRightClickableEditTextView.NPTextChangedListener()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Blanks the message area on every edit, so an error stays visible only until
					// the user next changes the code.
					setCodeErrorMessage("");
					disableButtonIfCharSequenceIsZero(s);

					// hide the keyboard once the full code has been entered
					if(s.length() > 5)
					{
						// Returns quietly when there is no context or the service is not an
						// InputMethodManager; the keyboard then stays open, but the button state
						// is already updated.
						Context context = getContext();
						if (context == null)
							return;

						Object inputMethodService = context.getSystemService(Context.INPUT_METHOD_SERVICE);

						if (inputMethodService == null || !(inputMethodService instanceof InputMethodManager))
							return;

						InputMethodManager inputMethodManager = (InputMethodManager) inputMethodService;
						// Hides the keyboard attached to this view's window; flag 0 puts no extra
						// condition on the hide.
						inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
					}
				}
			});
			// Label for the button at the right edge of the code field; its click handler comes
			// from setResendButtonListener.
			codeInputTextView.setRightButtonText(NXLocalizedString.getText(getContext(), NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_reset_password_resend));
		}

		// Not null-checked here; setCodeErrorMessage does the check.
		errorMessageTextView = (TextView)findViewById(R.id.tvMessageArea);

		verifyButton = (Button)findViewById(R.id.nexon_arena_verify_code_verify);
		if(verifyButton != null)
			verifyButton.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_email_verify));

		orCancelTextView = (TextView)findViewById(R.id.nexon_arena_verify_code_cancel);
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

	public void setVerifyCodeButtonListener(NXClickListener listener)
	{
		if(verifyButton != null)
			verifyButton.setOnClickListener(listener);
	}

	public void setResendButtonListener(NXClickListener listener)
	{
		if(codeInputTextView != null)
			codeInputTextView.setRightButtonListener(listener);		
	}

	public String getVerificationCodeText()
	{
		// Returns an empty string when the field is missing.
		return codeInputTextView == null ? "" : codeInputTextView.getText();
	}

	public void clearCode()
	{
		if(codeInputTextView != null)
			codeInputTextView.setText("");
	}

	/**
	 * Writes to the message area, not the code field; an empty message clears it.
	 */
	public void setCodeErrorMessage(String message)
	{
		if(errorMessageTextView != null)
		{
			errorMessageTextView.setText(message);
		}
	}

	/**
	 * The next code edit recomputes this state and replaces it.
	 */
	public void setVerifyButtonEnabled(boolean enable)
	{
		if(verifyButton != null)
		{
			verifyButton.setEnabled(enable);
		}
	}

	private void disableButtonIfCharSequenceIsZero(CharSequence s)
	{
		if(verifyButton != null)
		{
			// "12345" keeps verify disabled, the sixth digit ("123456") enables it, and deleting
			// one digit disables it again.
			if(s.length() > 5)
				verifyButton.setEnabled(true);
			else
				verifyButton.setEnabled(false);
		}
	}
}
