/*
 * Keeps two tables for login types: DISPLAY_PRIORITY for order, and look, which maps a type to an
 * array of button background, button text and name resource ids. The public getters index that
 * array and resolve strings through NXToyLocaleManager. A type that look doesn't know gives -1 for
 * ids and an empty string for text.
 */
package kr.co.callalin.toy.android.ui.auth.util;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.callalin.npaccount.NXToyLocaleManager;

/**
 * Look of each login type in the login screens: display order, button background, icon and name.
 */
public class NPLoginUIUtil {

    /**
     * Display order; types not listed come after these, in their given order.
     */
    private static final NXToyLoginType[] DISPLAY_PRIORITY = {
            NXToyLoginType.LoginTypeNXCom, NXToyLoginType.LoginTypeNXArena, NXToyLoginType.LoginTypeEmail,
            NXToyLoginType.LoginTypeNXNet, NXToyLoginType.LoginTypeGoogle, NXToyLoginType.LoginTypeGameCenter,
            NXToyLoginType.LoginTypeFaceBook, NXToyLoginType.LoginTypeApple, NXToyLoginType.LoginTypeTwitter,
            NXToyLoginType.LoginTypeNaver, NXToyLoginType.LoginTypeNaverChannel, NXToyLoginType.LoginTypeVKontakte,
            NXToyLoginType.LoginTypeGuest};

    /**
     * Sorts in place with set only, so a fixed-size list such as Arrays.asList works.
     */
    public static void sortDisplayPriority(List<Integer> loginTypes) {
        // Sorting a copy and writing back with set avoids add and remove. Collections.sort is
        // stable, so types of equal priority, such as two unlisted ones, keep their given order.
        List<Integer> sorted = new ArrayList<>(loginTypes);
        Collections.sort(sorted, new Comparator<Integer>() {
            @Override
            public int compare(Integer left, Integer right) {
                // Priorities run from 0 to 13, so the subtraction can't overflow: Google (4)
                // against Guest (12) gives -8, which puts Google first.
                return priority(left) - priority(right);
            }
        });
        // The list keeps its size; a null list fails at the copy above, and a null element fails
        // when it is unboxed for priority.
        for (int i = 0; i < sorted.size(); i++) {
            loginTypes.set(i, sorted.get(i));
        }
    }

    /**
     * Background of the type's login button, or -1 for a type that has no button.
     */
    public static int getLoginSelectorResourceId(int loginType) {
        int[] look = look(loginType);
        return look == null ? -1 : look[0];
    }

    /**
     * Icon of the type, or -1 for a type that has none.
     */
    public static int loginIconType(int loginType) {
        // Returns the same id as getLoginSelectorResourceId, the color resource that look lists
        // first.
        return getLoginSelectorResourceId(loginType);
    }

    public static String getLoginButtonDisplayText(int loginType) {
        int[] look = look(loginType);
        // look[1] is the button text resource; an unknown type gives an empty string.
        return look == null ? "" : NXToyLocaleManager.getInstance().getString(look[1]);
    }

    public static String getNameFromLoginType(int loginType) {
        int[] look = look(loginType);
        // look[2] is the name resource, resolved the same way.
        return look == null ? "" : NXToyLocaleManager.getInstance().getString(look[2]);
    }

    private static int priority(int loginType) {
        for (int i = 0; i < DISPLAY_PRIORITY.length; i++) {
            if (DISPLAY_PRIORITY[i].getValue() == loginType) {
                return i;
            }
        }
        // A type missing from the table gets 13, one past the last listed, so it sorts after all
        // of them.
        return DISPLAY_PRIORITY.length;
    }

    /**
     * Button background, button text and name of the type, or null for an unknown type.
     */
    private static int[] look(int loginType) {
        // The int is turned into its enum constant first; a constant without a case falls to
        // default.
        switch (NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType)) {
            case LoginTypeNXCom:
                return new int[]{R.color.nxp_login_nxcom, R.string.nxp_login_button_nxcom, R.string.nxp_login_name_nxcom};
            case LoginTypeNXArena:
                return new int[]{R.color.nxp_login_nxarena, R.string.nxp_login_button_nxarena, R.string.nxp_login_name_nxarena};
            case LoginTypeEmail:
                return new int[]{R.color.nxp_login_email, R.string.nxp_login_button_email, R.string.nxp_login_name_email};
            case LoginTypeNXNet:
                return new int[]{R.color.nxp_login_nxnet, R.string.nxp_login_button_nxnet, R.string.nxp_login_name_nxnet};
            case LoginTypeGoogle:
                return new int[]{R.color.nxp_login_google, R.string.nxp_login_button_google, R.string.nxp_login_name_google};
            case LoginTypeGameCenter:
                // LoginTypeGameCenter takes the googlegame resources.
                return new int[]{R.color.nxp_login_googlegame, R.string.nxp_login_button_googlegame, R.string.nxp_login_name_googlegame};
            case LoginTypeFaceBook:
                return new int[]{R.color.nxp_login_facebook, R.string.nxp_login_button_facebook, R.string.nxp_login_name_facebook};
            case LoginTypeApple:
                return new int[]{R.color.nxp_login_apple, R.string.nxp_login_button_apple, R.string.nxp_login_name_apple};
            case LoginTypeTwitter:
                return new int[]{R.color.nxp_login_twitter, R.string.nxp_login_button_twitter, R.string.nxp_login_name_twitter};
            case LoginTypeNaver:
            // LoginTypeNaver and LoginTypeNaverChannel share one look, though they keep separate
            // places in the display order.
            case LoginTypeNaverChannel:
                return new int[]{R.color.nxp_login_naver, R.string.nxp_login_button_naver, R.string.nxp_login_name_naver};
            case LoginTypeVKontakte:
                return new int[]{R.color.nxp_login_vkontakte, R.string.nxp_login_button_vkontakte, R.string.nxp_login_name_vkontakte};
            case LoginTypeGuest:
                return new int[]{R.color.nxp_login_guest, R.string.nxp_login_button_guest, R.string.nxp_login_name_guest};
            default:
                return null;
        }
    }
}
