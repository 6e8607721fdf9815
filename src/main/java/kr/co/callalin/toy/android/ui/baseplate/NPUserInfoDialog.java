/*
 * Shows a popup stating how the current user is logged in. newInstance stores the title, the int
 * login type and the email in the arguments, and createView reads them back and sets the title and
 * the login-type icon. It then builds a localized sentence through getUserNameText, with the email
 * shown in bold. getUserNameText picks a format string from NXToyLocaleManager by login type and
 * inserts the email; the guest type and any unlisted type get no email. Closing only dismisses the
 * dialog.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.baseplate.view.NXPUserInfoView;

/**
 * 현재 고객의 로그인 정보를 팝업 형태로 표시한다.
 */

public class NPUserInfoDialog extends NPDialogBase {
    public static final String TAG = "NPUserInfoDialog";

    public static final String KEY_EMAIL = "email";
    public static final String KEY_LOGIN_TYPE = "loginType";
    public static final String KEY_TITLE = "title";
    /**
     * These fields are refilled from the arguments on each createView call.
     */
    private int loginType;
    private String email;
    private String title;

    public static NPUserInfoDialog newInstance(Activity activity, String title, int loginType, String email) {
        NPUserInfoDialog dialog = new NPUserInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putString(KEY_TITLE, title);
        bundle.putInt(KEY_LOGIN_TYPE, loginType);
        bundle.putString(KEY_EMAIL, email);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View createView() {
        NXPUserInfoView infoView = (NXPUserInfoView) View.inflate(applicationContext, R.layout.nxp_user_info_view, null);
        // Bundle.getString with a default returns "" for a missing or null value, so email and
        // title are never null below; a missing login type becomes 0.
        loginType = getArguments().getInt(KEY_LOGIN_TYPE, 0);
        email = getArguments().getString(KEY_EMAIL, "");
        title = getArguments().getString(KEY_TITLE, "");

        if (NXStringUtil.isNotNull(title)) {
            infoView.setTitle(title);
        } else {
            infoView.setTitle("Setting");
        }
        infoView.setLoginTypeIcon(loginType);
        // The stored int is converted to the NXToyLoginType enum before the switch in
        // getUserNameText selects the message.
        String description = this.getUserNameText(NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType), email);
        // The text is trimmed before the search and the span, so the indexes refer to the exact
        // text shown.
        description = description.trim();
        SpannableString str = new SpannableString(description);
        int startIndex = description.indexOf(email);
        int endIndex = startIndex + email.length();
        // 안내 문구에 이메일이 없으면 강조하지 않는다.
        if (startIndex >= 0) {
            str.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, 0);
        }
        infoView.setUserNameText(str);
        infoView.setOnCloseButtonClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                dismiss();
            }
        });
        return infoView;
    }

    public void onCloseBtnClick(View view) {
        dismiss();
    }


    /**
     * Returns the localized message for the login type, with userName filled into the format
     * string by String.format. Some types share one message: the three NX types use the nxcom
     * text, and both Naver types use the naver text. An empty result later means no index is
     * found, so nothing is bolded.
     */
    private String getUserNameText(NXToyLoginType type, String userName) {
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(applicationContext);
        switch (type) {
            case LoginTypeNXCom:
            case LoginTypeNXNet:
            case LoginTypeNXArena:
                return String.format(localeManager.getString(R.string.nplogin_login_text_msg_nxcom), userName);

            case LoginTypeFaceBook:
                return String.format(localeManager.getString(R.string.nplogin_login_text_msg_facebook), userName);

            case LoginTypeTwitter:
                return String.format(localeManager.getString(R.string.nplogin_login_text_msg_twitter), userName);

            case LoginTypeGoogle:
                return String.format(localeManager.getString(R.string.nplogin_login_text_msg_google), userName);

            case LoginTypeNaver:
            case LoginTypeNaverChannel:
                return String.format(localeManager.getString(R.string.nplogin_login_text_msg_naver), userName);

            case LoginTypeVKontakte:
                return String.format(localeManager.getString(R.string.nplogin_login_text_msg_vkontakte), userName);

            case LoginTypeApple:
                return String.format(localeManager.getString(R.string.nplogin_login_text_msg_apple), userName);

            case LoginTypeGameCenter:
                return String.format(localeManager.getString(R.string.nplogin_login_text_msg_gamecenter), userName);

            case LoginTypeEmail:
                return String.format(localeManager.getString(R.string.nplogin_login_text_msg_email), userName);

            // The guest text is used without formatting, so userName is not inserted.
            case LoginTypeGuest:
                return localeManager.getString(R.string.nplogin_login_text_msg_guest);
        }

        // Any login type without a case here yields an empty description.
        return "";
    }

}
