/*
 * A screen for switching accounts: it shows a title, a guidance line chosen by the current login
 * type, optional terms links, and one button per login type the caller supplies. setMembershipList
 * rebuilds the buttons, and drawLinear adds them to the layout. Clicks on the back button, close
 * button and account buttons all pass through onSwallowClickListener. It sends close clicks to
 * closeButtonClickListener and every other click to buttonClickListener. Both listeners must be
 * set before the user can tap anything.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu.view;

import android.content.Context;
import android.graphics.Color;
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

import kr.co.callalin.mdev.android.view.NXPLinearLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuOnClickListener;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
import kr.co.callalin.toy.android.ui.auth.view.NXPTermsPrivacyPolicyView;
import kr.co.callalin.toy.android.ui.common.NPScrollView;

/**
 * 계정 메뉴에서 계정 전환 시 계정 선택 화면 버튼 View
 */
public class NXPAccountMenuChangeView extends NXPLinearLayout implements NXPAccountMenuOnClickListener {

    /**
     * Holds the buttons built by the last setMembershipList call, in the order they were added, so
     * the next call can remove exactly those views from the layout.
     */
    private List<Button> accountButtonList = new ArrayList();
    /**
     * Receives back-button and account-button clicks; the account buttons carry their login type
     * in the view tag.
     */
    private View.OnClickListener buttonClickListener;
    private View.OnClickListener closeButtonClickListener;
    private TextView accountMenuLinkAccountDesc;
    private ImageView loginTitleImageView;




    public NXPAccountMenuChangeView(Context context) {
        super(context);
    }

    public NXPAccountMenuChangeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        // Only the title image is optional later; setTitleImageVisibility skips it when the layout
        // lacks it.
        loginTitleImageView = findViewById(R.id.account_menu_selector_title_image);
        accountMenuLinkAccountDesc = findViewById(R.id.account_menu_link_account_desc);

        View backButton = findViewById(R.id.backBtn);

        if (backButton != null) {
            // Back is not the close button, so its click goes to buttonClickListener, the same
            // listener as the account buttons.
            backButton.setOnClickListener(onSwallowClickListener);
        }

        View closeBtn = findViewById(R.id.closeBtn);

        if (closeBtn != null) {
            closeBtn.setOnClickListener(onSwallowClickListener);
        }

    }

    @Override
    public void setOnClickListener(OnClickListener v) {
        buttonClickListener = v;
    }

    @Override
    public void setCloseButtonClickListener(OnClickListener v) {
        closeButtonClickListener= v;
    }

    public void setAccountDescription(int loginType) {
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(getContext());
        TextView title = findViewById(R.id.title);

        if (title != null) {
            title.setText(localeManager.getString(R.string.npres_account_menu_title));
        }

        String description;

        // Only guests get their own text; Game Center and every other type fall through to the
        // common text.
        if (loginType == NPAccount.LoginTypeGameCenter) {
            description = localeManager.getString(R.string.npres_account_menu_link_account_common);
        } else if (loginType == NPAccount.LoginTypeGuest) {
            description = localeManager.getString(R.string.npres_account_menu_link_account_guest);
        } else {
            description = localeManager.getString(R.string.npres_account_menu_link_account_common);
        }


        accountMenuLinkAccountDesc.setText(description);


    }

    /**
     * Reveals the terms and privacy area, forces its link text to black, and hands the given
     * listener to that view.
     */
    public void setTermsAndPrivacyPolicy(OnClickListener onClickListener) {
        ((LinearLayout)findViewById(R.id.account_menu_change_terms_policy_layout)).setVisibility(View.VISIBLE);

        NXPTermsPrivacyPolicyView view = (NXPTermsPrivacyPolicyView) findViewById(R.id.termsPrivacyPolicyArea);
        TextView textView = (TextView) view.findViewById(R.id.tvTermsAndPrivacyPolicyLink);
        textView.setTextColor(Color.BLACK);
        textView.setLinkTextColor(Color.BLACK);

        view.setButtonClickListener(onClickListener);
        view.show();

    }

    /**
     * A null list returns early and leaves the current buttons in place; an empty list removes
     * them all and adds nothing.
     */
    public void setMembershipList(List<Integer> membershipList) {

        ToyLog.d("setMembershipList :" + membershipList);

        if (membershipList == null) {
            ToyLog.d("membershipList is null");
            return;
        }

        // 버튼 추가
        LinearLayout loginButtonLayout = findViewById(R.id.account_menu_login_icon);
        // Old buttons must leave the layout before the list is cleared, or a repeat call would
        // stack a second set of buttons under the first.
        for (Button oldButton : accountButtonList) {
            loginButtonLayout.removeView(oldButton);
        }
        accountButtonList.clear();

        for (int i = 0; i < membershipList.size(); i++) {

            int loginType = membershipList.get(i);

            Button button = createAccountButton(loginType);

            // Types with no selector resource yield null and get no button, so the button count
            // can be smaller than the list size.
            if (button != null) {
                accountButtonList.add(button);
            }
        }

        drawLinear();
    }


    private Button createAccountButton(int loginType) {

        Button button = null;

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        int loginSelectorResId = NPLoginUIUtil.getLoginSelectorResourceId(loginType);

        // -1 is the "no selector for this type" result that the null check in setMembershipList
        // relies on.
        if(loginSelectorResId != -1) {


            // Inflated with no parent, so the button has no layout params until drawLinear's
            // addView gives it the container's defaults.
            button = (Button) layoutInflater.inflate(R.layout.nxp_login_select_view_button, null);
            button.setBackgroundResource(loginSelectorResId);
            button.setPadding(0, 0, 0, 0);
            button.setText(NPLoginUIUtil.getLoginButtonDisplayText(loginType));
            // The login type is stored as a boxed Integer tag so the click receiver can tell which
            // account was picked.
            button.setTag(loginType);
            button.setOnClickListener(onSwallowClickListener);

        }


        return button;

    }

    private void drawLinear() {

        // Four or more buttons turn scrolling on; nothing in this view turns it back off after a
        // later, shorter list.
        if (accountButtonList.size() >= 4) {
            NPScrollView scrollView = findViewById(R.id.account_menu_select_scrollview);
            scrollView.setScrollEnabled(true);
        }

        LinearLayout loginButtonLayout = findViewById(R.id.account_menu_login_icon);

        for (int i = 0; i < accountButtonList.size(); i++) {

            Button button = accountButtonList.get(i);

            loginButtonLayout.addView(button);
        }
    }

    private NXClickListener onSwallowClickListener = new NXClickListener() {
        @Override
        protected void onSwallowClick(View v) {

            // The close button is matched by id. Every other view, back included, reaches
            // buttonClickListener.
            if (v.getId() == R.id.closeBtn) {
                closeButtonClickListener.onClick(v);
                return;
            }

            buttonClickListener.onClick(v);
        }
    };


    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public void setTitleImageVisibility(int visibility) {

        if(loginTitleImageView != null){
            loginTitleImageView.setVisibility(visibility);
        }
    }

}
