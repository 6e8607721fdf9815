/*
 * Wraps a layout that shows account details. initView caches the title, close button, user-name
 * text, login-type icon and unregister button, and hides the back button. Each setter writes to
 * its view only when that view was found, so a layout lacking an id quietly ignores the matching
 * call. setOnNexonUnregisterButton makes the unregister button visible and sets its label and
 * click handler.
 */
package kr.co.callalin.toy.android.ui.baseplate.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;

public class NXPUserInfoView extends NXPLinearLayout {
    private TextView titleTextView;
    private TextView userNameTextView;
    private ImageView loginTypeImageView;
    private ImageButton closeButton;
    private Button nexonUnregisterButton;
    public NXPUserInfoView(Context context) {
        super(context);
    }

    public NXPUserInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPUserInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        titleTextView = (TextView) findViewById(R.id.title);
        closeButton = (ImageButton) findViewById(R.id.closeBtn);
        View backButtonView = findViewById(R.id.backBtn);
        if(backButtonView != null) {
            // INVISIBLE keeps the back button's space, so the header lays out as if the button
            // were there.
            backButtonView.setVisibility(View.INVISIBLE);
        }
        userNameTextView = (TextView) findViewById(R.id.login_text);
        loginTypeImageView = (ImageView) findViewById(R.id.login_type_icon);
        nexonUnregisterButton = (Button) findViewById(R.id.nexon_unregister_button);
    }
    /**
     * The listener is attached straight to the button. If the button was not found, the listener
     * is dropped with no error.
     */
    public void setOnCloseButtonClickListener(OnClickListener listener) {
        if(closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }
    public void setTitle(String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }
    /**
     * Takes a Spannable so styled spans in the name text are kept when it is shown.
     */
    public void setUserNameText(Spannable spannable) {
        if (userNameTextView != null) {
            userNameTextView.setText(spannable);
        }
    }
    public void setLoginTypeIcon(int loginType) {
        if(loginTypeImageView != null) {
            // A result of -1 means no icon for this login type. The image view then keeps whatever
            // image it already had.
            int resId = NPLoginUIUtil.loginIconType(loginType);

            if(resId != -1) {
                loginTypeImageView.setImageResource(resId);
            }
        }
    }
    public void setOnNexonUnregisterButton(String buttonName, OnClickListener onClickListener) {
        if (nexonUnregisterButton != null) {
            // VISIBLE is the constant inherited from View.
            nexonUnregisterButton.setVisibility(VISIBLE);
            nexonUnregisterButton.setText(buttonName);
            nexonUnregisterButton.setOnClickListener(onClickListener);
        }
    }
}
