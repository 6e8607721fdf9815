/*
 * The first account-menu screen. setLoginType fills it for the current login type: a title, a
 * description, an icon, and one of two button groups. Non-guests see their session email id bolded
 * inside a per-provider sentence. Guests see the login-type name, whose bracketed part is bolded,
 * followed by a guest notice. Game Center users get change-account and add-device buttons. Other
 * users get either a logout button, in the arena environment, or a link or change-account button.
 * Every click goes through onSwallowClickListener to the close or general listener.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuOnClickListener;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;

/**
 *  계정 메뉴에 초기 화면 View
 *  현재 로그인된 Login type 에 따라 대응 되게 짬
 */
public class NXPAccountMenuInitialView extends NXPLinearLayout implements NXPAccountMenuOnClickListener {

    private ImageView loginTypeIcon;
    private TextView accountMenuDescription;
    private LinearLayout linearLayout;
    private Button linkAccountButton;
    private Button linkOtherDeviceButton;
    private Button logoutButton;

    /**
     * Set lazily by getLocaleString; getUserNameText reads this field directly, so getLocaleString
     * must have run first.
     */
    private NXToyLocaleManager localeManager;

    /**
     * Receives clicks from the link, change, add-device and logout buttons; the receiver tells
     * them apart by view.
     */
    private View.OnClickListener buttonClickListener;
    private View.OnClickListener closeButtonClickListener;

    public NXPAccountMenuInitialView(Context context) {
        super(context);
    }

    public NXPAccountMenuInitialView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {

        loginTypeIcon = findViewById(R.id.account_menu_current_login_type);
        accountMenuDescription = findViewById(R.id.account_menu_desc);

        View backButton = findViewById(R.id.backBtn);

        if (backButton != null) {
            // INVISIBLE rather than GONE, so the back button still takes up space and the header
            // layout keeps its positions.
            backButton.setVisibility(INVISIBLE);
        }

        View closeButton = findViewById(R.id.closeBtn);

        if (closeButton != null) {
            // Only close is wired in initView; the other buttons get their listener in
            // setLoginType, which must be called before they respond.
            closeButton.setOnClickListener(onSwallowClickListener);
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

    /**
     * Expects an NPAccount login type constant; each call sets layout visibility but never hides a
     * group shown by an earlier call.
     */
    public void setLoginType(int loginType) {

        TextView title = findViewById(R.id.title);

        if (title != null) {
            title.setText(getLocaleString(R.string.npres_account_menu_title));
        }

        if (accountMenuDescription != null) {

            SpannableString desc = null;

            if (loginType != NPAccount.LoginTypeGuest) { //게스트가 아닐 경우에 계정 정보를 아이디로 표시
                NXToySessionManager nxToySessionManager = NXToySessionManager.getInstance();
                NXToySession nxToySession = nxToySessionManager.getSession();

                // A null email id becomes "", so formatting and indexOf below always get a string.
                String emailId = nxToySession.getEmailId();
                if(emailId == null) emailId = "";

                // The sentence is chosen from the session's own login type, not from the loginType
                // argument, which only decides the guest branch.
                String message = getUserNameText(NXToyLoginType.convertIntLoginTypeToEnumLoginType(nxToySession.getType()),emailId);
                int startIndex = message.indexOf(emailId);
                // createBoldSpannableString 은 끝 위치를 포함하므로 마지막 글자 위치를 넘김
                int endIndex = startIndex + emailId.length() - 1;

                // Example: an emailId of "ab" found at index 10 gives end 11, and the span covers
                // 10 to 12. An empty id gives end -1, and an id missing from the message gives
                // start -1; neither case is bolded.
                desc = createBoldSpannableString(message, startIndex, endIndex);
            } else {
                // Reached only for guests; the format string gets the login-type name, and the
                // guest text is added after a newline.
                String descHeadText = getLocaleString(R.string.npres_account_menu_desc);
                String loginType_name = NPLoginUIUtil.getNameFromLoginType(loginType);
                String descHeadMessage = String.format(descHeadText, loginType_name);
                String desctailText = getLocaleString(R.string.npres_account_menu_desc_guset);
                descHeadMessage = descHeadMessage + "\n" + desctailText;

                // The bracket characters themselves are included in the bold span, since the end
                // index is inclusive; text with no brackets gets no bold.
                int loginTypeInPositionDesc = descHeadMessage.indexOf("[");
                int loginTypeOutPositionDesc = descHeadMessage.indexOf("]");
                desc = createBoldSpannableString(descHeadMessage, loginTypeInPositionDesc, loginTypeOutPositionDesc);
            }

            accountMenuDescription.setText(desc);
        }

        // The icon follows the argument's login type, not the session's.
        loginTypeIcon.setImageResource(NPLoginUIUtil.loginIconType(loginType));


        // Game Center gets its own layout with change-account and add-device buttons and no logout
        // option.
        if (loginType == NPAccount.LoginTypeGameCenter) {
            linearLayout = findViewById(R.id.account_menu_gcid);

            linkAccountButton = findViewById(R.id.account_menu_gcid_link_account_btn);
            linkOtherDeviceButton = findViewById(R.id.account_menu_link_other_device_btn);

            if (linearLayout != null) {
                linearLayout.setVisibility(VISIBLE);
            }

            if (linkAccountButton != null) {
                linkAccountButton.setText(getLocaleString(R.string.npres_account_menu_change_account_btn));
                linkAccountButton.setOnClickListener(onSwallowClickListener);
            }

            if (linkOtherDeviceButton != null) {
                linkOtherDeviceButton.setText(getLocaleString(R.string.npres_account_menu_add_device_btn));
            }

            if (linkOtherDeviceButton != null) {
                linkOtherDeviceButton.setOnClickListener(onSwallowClickListener);
            }
        } else {
            // Every other type, guest included, uses the shared layout with either a logout or a
            // link button.
            linearLayout = findViewById(R.id.account_menu_etc);
            linkAccountButton = findViewById(R.id.account_menu_etc_link_account_btn);
            logoutButton = findViewById(R.id.account_menu_sign_out_btn);

            if (linearLayout != null) {
                linearLayout.setVisibility(VISIBLE);
            }

            NXToyCommonPreferenceController commonPreferenceController = NXToyCommonPreferenceController.getInstance();
            boolean isAvailableGbArenaEnvironment = commonPreferenceController.isAvailableGbArenaEnvironment();

            // Logout needs all three: the button exists, the arena environment is available, and
            // the user is not a guest. Otherwise the link button is shown instead, if it exists.
            if (logoutButton != null && isAvailableGbArenaEnvironment && loginType != NPAccount.LoginTypeGuest) {
                // GB Arena 환경에서 로그아웃 버튼 사용
                logoutButton.setText(getLocaleString(R.string.npres_auth_arena_account_menu_logout_button_text));
                logoutButton.setVisibility(VISIBLE);
                logoutButton.setOnClickListener(onSwallowClickListener);

            } else if (linkAccountButton != null) {
                // Guests link an account; signed-in users change to another one.
                if (loginType == NPAccount.LoginTypeGuest) {
                    linkAccountButton.setText(getLocaleString(R.string.npres_account_menu_link_account_btn));

                } else {
                    linkAccountButton.setText(getLocaleString(R.string.npres_account_menu_change_account_btn));
                }

                linkAccountButton.setVisibility(VISIBLE);
                linkAccountButton.setOnClickListener(onSwallowClickListener);
            }
        }
    }

    /**
     * Uses the context-free getInstance, unlike the other views, which pass getContext().
     */
    private String getLocaleString(int resourcesId) {
        if (localeManager == null) {
            localeManager = NXToyLocaleManager.getInstance();
        }

        return localeManager.getString(resourcesId);
    }

    private NXClickListener onSwallowClickListener = new NXClickListener() {
        @Override
        protected void onSwallowClick(View v) {

            // Only the close id goes to closeButtonClickListener; every other wired button uses
            // buttonClickListener.
            if (v.getId() == R.id.closeBtn) {
                closeButtonClickListener.onClick(v);
                return;
            }

            buttonClickListener.onClick(v);
        }
    };

    /**
     * end is inclusive, so the span runs to end + 1. It is applied only when both indexes are
     * non-negative and start < end, so a one-character range is never bolded.
     */
    private SpannableString createBoldSpannableString(String text, int start,int end){

        SpannableString spannableString = new SpannableString(text);

        if (start >= 0 && end >= 0 && start < end) {
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(styleSpan, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    private String getUserNameText(NXToyLoginType loginType, String userName) {
        String name = "";
        // Login types not listed leave name as "", so the email id is not found and nothing is
        // bolded.
        switch (loginType) {
            case LoginTypeNXCom:
            case LoginTypeNXNet:
            case LoginTypeNXArena:
                name = String.format(localeManager.getString(R.string.nplogin_login_text_msg_nxcom), userName);
                break;
            case LoginTypeEmail:
                name = String.format(localeManager.getString(R.string.nplogin_login_text_msg_email), userName);
                break;
            case LoginTypeFaceBook:
                name = String.format(localeManager.getString(R.string.nplogin_login_text_msg_facebook), userName);
                break;
            case LoginTypeTwitter:
                name = String.format(localeManager.getString(R.string.nplogin_login_text_msg_twitter), userName);
                break;
            case LoginTypeGoogle:
                name = String.format(localeManager.getString(R.string.nplogin_login_text_msg_google), userName);
                break;
            // The guest sentence takes no argument, so userName is not inserted.
            case LoginTypeGuest:
                name = localeManager.getString(R.string.nplogin_login_text_msg_guest);
                break;
            case LoginTypeNaverChannel:
            case LoginTypeNaver:
                name = String.format(localeManager.getString(R.string.nplogin_login_text_msg_naver), userName);
                break;
            case LoginTypeGameCenter:
                name = String.format(localeManager.getString(R.string.nplogin_login_text_msg_gamecenter), userName);
                break;
            case LoginTypeVKontakte:
                name = String.format(localeManager.getString(R.string.nplogin_login_text_msg_vkontakte), userName);
                break;
            case LoginTypeApple:
                name = String.format(localeManager.getString(R.string.nplogin_login_text_msg_apple), userName);
                break;

        }
        return name;
    }
}
