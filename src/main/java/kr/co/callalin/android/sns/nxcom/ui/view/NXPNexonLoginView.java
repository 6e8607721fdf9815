/*
 * Wraps the login form's child views so callers can set hints, texts, listeners and visibility
 * without knowing the layout ids. initView looks up each child once and stores it in a field.
 * After that, every setter and getter only forwards to that field, so none of them may run before
 * initView has filled the fields. The close button is the one child looked up again on each call.
 */
package kr.co.callalin.android.sns.nxcom.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXInputEditView;
import kr.co.callalin.mdev.android.view.NXPRelativeLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;

/**
 * Id and password form of the NXCom dialogs: two input fields, an error line, the login button and
 * the sign-up, find-id and find-password links.
 */
public class NXPNexonLoginView extends NXPRelativeLayout {

    /**
     * Filled by initView and not reassigned afterwards; null until then.
     */
    private NXInputEditView idInputEditView;
    private NXInputEditView passwordInputEditView;
    private TextView errorMessageTextView;
    private Button loginButton;
    private TextView signUpButton;
    private TextView searchIdButton;
    private TextView searchPwButton;

    public NXPNexonLoginView(Context context) {
        super(context);
    }

    public NXPNexonLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPNexonLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        idInputEditView = findViewById(R.id.nexon_login_id_input_edit_view);
        // A variation flag must be combined with TYPE_CLASS_TEXT; a variation alone has no class
        // and does not select the text keyboard.
        idInputEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInputEditView = findViewById(R.id.nexon_login_password_input_edit_view);
        passwordInputEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The transformation is set after the input type, so the password field keeps the password
        // variation chosen on the line before.
        passwordInputEditView.setTransformationMethod();
        errorMessageTextView = findViewById(R.id.nexon_login_error_message);
        loginButton = findViewById(R.id.nexon_login_button);
        signUpButton = findViewById(R.id.nexon_login_sign_up_button);
        searchIdButton = findViewById(R.id.nexon_login_search_id_button);
        searchPwButton = findViewById(R.id.nexon_login_search_pw_button);
    }

    public void setIdEditHint(String hint) {
        idInputEditView.setHint(hint);
    }

    public void setPasswordEditHint(String hint) {
        passwordInputEditView.setHint(hint);
    }

    public void setIdTextChangeListener(NXInputEditView.NPTextChangedListener listener) {
        idInputEditView.setListener(listener);
    }

    public void setPasswordTextChangeListener(NXInputEditView.NPTextChangedListener listener) {
        passwordInputEditView.setListener(listener);
    }

    public String getIdText() {
        return idInputEditView.getText();
    }

    public void setIdText(String text) {
        idInputEditView.setText(text);
    }

    public String getPasswordText() {
        return passwordInputEditView.getText();
    }

    public Editable getPasswordTextEditable() {
        return passwordInputEditView.getTextEditable();
    }

    public void clearPasswordText() {
        passwordInputEditView.clearText();
    }

    /**
     * An empty message hides the error line.
     */
    public void setErrorMessage(String message) {
        errorMessageTextView.setText(message);
        // Null also hides the line. The text is set first, so a line made visible never shows the
        // previous message; for example, setErrorMessage(null) leaves an empty line that is gone.
        errorMessageTextView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Only the enabled state changes; the text and listener given to setLoginButton stay.
     */
    public void setLoginButtonEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
    }

    /**
     * Text and listener are set together, and a second call replaces both.
     */
    public void setLoginButton(String text, NXClickListener listener) {
        loginButton.setText(text);
        loginButton.setOnClickListener(listener);
    }

    public void setSignUpButton(String text, NXClickListener listener) {
        signUpButton.setText(text);
        signUpButton.setOnClickListener(listener);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE, passed straight through.
     */
    public void setSignUpVisibility(int visibility) {
        signUpButton.setVisibility(visibility);
    }

    public void setSearchVisibility(int visibility) {
        // One value applies to both the find-id and the find-password links, so this view cannot
        // show one without the other.
        searchIdButton.setVisibility(visibility);
        searchPwButton.setVisibility(visibility);
    }

    public void setSearchIdButton(String text, NXClickListener listener) {
        searchIdButton.setText(text);
        searchIdButton.setOnClickListener(listener);
    }

    public void setSearchPwButton(String text, NXClickListener listener) {
        searchPwButton.setText(text);
        searchPwButton.setOnClickListener(listener);
    }

    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        // R.id.closeBtn is not among the children initView caches, so it is looked up on every
        // call; the layout must contain it, because a null result would throw here.
        findViewById(R.id.closeBtn).setOnClickListener(listener);
    }
}
