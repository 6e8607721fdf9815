/*
 * Shows a list of login choice buttons built from integer login types, with a title, a
 * description, a close button and an optional terms and privacy links area. setMembershipList
 * turns each type into a button through createLoginButton and hands the list to drawLinear, which
 * appends the buttons to the middle container. The login buttons and the close button share
 * onSwallowClickListener, which dispatches by view id to the listener the caller registered
 * through the matching setter. Views are looked up in initView, so the title, image and
 * description setters do nothing until it has run.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.NXPRelativeLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
import kr.co.callalin.toy.android.ui.common.NPScrollView;

public class NXPLoginSelectView extends NXPRelativeLayout {
    public interface NXPLoginButtonClickListener {
        void onClick(@NonNull String loginType);
    }

    /**
     * Receives the login type of a tapped button as text; while this is null, taps on login
     * buttons are ignored.
     */
    private NXPLoginButtonClickListener loginButtonClickListener;

    private TextView loginDescriptionTextView;
    private TextView loginTitleTextView;
    private ImageView loginTitleImageView;

    /**
     * Receives the close button view itself; while this is null, the close button has no effect.
     */
    private View.OnClickListener closeButtonClickListener;

    public NXPLoginSelectView(Context context) {
        super(context);
    }

    public NXPLoginSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPLoginSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The close button and every login button share this listener, which tells them apart only by
     * view id. A login button's tag holds its integer type, so String.valueOf turns a tag of 3
     * into "3".
     */
    private NXClickListener onSwallowClickListener = new NXClickListener() {
        @Override
        protected void onSwallowClick(View clickedView) {
            int id = clickedView.getId();
            if (id == R.id.login_button) {
                if (loginButtonClickListener != null) {
                    loginButtonClickListener.onClick(String.valueOf(clickedView.getTag()));
                }
            } else if (id == R.id.closeBtn) {
                if (closeButtonClickListener != null) {
                    closeButtonClickListener.onClick(clickedView);
                }
            }

        }
    };

    @Override
    protected void initView() {
        loginTitleImageView = findViewById(R.id.login_title_image);
        loginTitleTextView = findViewById(R.id.tvLoginTitleArea);
        loginDescriptionTextView = findViewById(R.id.tvMessageArea);

        View closeButton = findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(onSwallowClickListener);
    }

    // 로그인 리스트 버튼 만들기
    private Button createLoginButton(int loginType) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        Button loginButton = null;

        // A result of -1 means the type has no selector drawable. The method then returns null,
        // and setMembershipList drops that type.
        int loginButtonResource = NPLoginUIUtil.getLoginSelectorResourceId(loginType);
        if (loginButtonResource != -1) {
            loginButton = (Button) inflater.inflate(R.layout.nxp_login_select_view_button, null);
            loginButton.setBackgroundResource(loginButtonResource);
            // Clears any padding the inflated layout or the background drawable applied, so the
            // text is laid out over the whole button.
            loginButton.setPadding(0, 0, 0, 0);
            String loginButtonDisplayName = NPLoginUIUtil.getLoginButtonDisplayText(loginType);
            loginButton.setText(loginButtonDisplayName);
            // onSwallowClickListener reads this tag back as the type it passes to the listener.
            loginButton.setTag(loginType);
            loginButton.setOnClickListener(onSwallowClickListener);
        }

        return loginButton;
    }

    // 로그인 버튼 선형 배치
    private void drawLinear(List<Button> loginButtonList) {
        // Five or more buttons turn scrolling on. With 4 buttons the scroll view is left as it
        // was, and with 5 it is enabled; nothing here turns scrolling off again.
        if (loginButtonList.size() >= 5) {
            NPScrollView loginSelectScrollView = findViewById(R.id.login_select_scrollview);
            loginSelectScrollView.setScrollEnabled(true);
        }

        LinearLayout containerLayout = findViewById(R.id.midContainer);
        // Buttons are appended in list order after any children the container already has, so a
        // second call adds to the existing buttons.
        for (int i = 0; i < loginButtonList.size(); i++) {
            Button button = loginButtonList.get(i);
            // 버튼 추가
            containerLayout.addView(button);
        }
    }

    public void setOnLoginButtonClickListener(@Nullable NXPLoginButtonClickListener listener) {
        loginButtonClickListener = listener;
    }

    public void setOnCloseButtonClickListener(@Nullable View.OnClickListener listener) {
        closeButtonClickListener = listener;
    }

    public void setTitleText(String text) {
        if (loginTitleTextView != null) loginTitleTextView.setText(text);
    }

    public void setTitleTextVisibility(int visibility) {
        if (loginTitleTextView != null) loginTitleTextView.setVisibility(visibility);
    }

    public void setTitleImageVisibility(int visibility) {
        if (loginTitleImageView != null) loginTitleImageView.setVisibility(visibility);
    }

    public void setDescriptionText(String text) {
        if (loginDescriptionTextView != null) loginDescriptionTextView.setText(text);
    }

    /**
     * Reveals the terms layout and shows the policy view. Link taps reach onClickListener with the
     * view tagged with the text of the tapped link.
     */
    public void setTermsAndPrivacyPolicy(View.OnClickListener onClickListener) {
        LinearLayout termsPolicyLayout = findViewById(R.id.login_selector_terms_policy_layout);
        termsPolicyLayout.setVisibility(View.VISIBLE);

        NXPTermsPrivacyPolicyView termsAndPrivacyPolicyView = findViewById(R.id.termsPrivacyPolicyArea);
        termsAndPrivacyPolicyView.setButtonClickListener(onClickListener);
        termsAndPrivacyPolicyView.show();
    }

    // 로그인 버튼 셋팅
    public void setMembershipList(List<Integer> membershipList) {
        ToyLog.d("setMembershipList :" + membershipList);

        // A null list leaves the view unchanged. An empty list reaches drawLinear and adds
        // nothing.
        if (membershipList == null) {
            ToyLog.d("membershipList is null");
            return;
        }
        Button loginButton;
        List<Button> loginButtonList = new ArrayList<Button>();

        // 로그인 버튼 리소스 생성부터 시작
        for (int count = 0; count < membershipList.size(); count++) {
            int membership = membershipList.get(count);
            loginButton = this.createLoginButton(membership);

            // Types without a resource are skipped. For [1, 99, 2], if 99 had no resource, two
            // buttons would be added in the order 1, 2.
            if (loginButton != null) {
                loginButtonList.add(loginButton);
            }
        }

        // 로그인 리스트 뷰에 선형으로 배치
        drawLinear(loginButtonList);
    }
}
