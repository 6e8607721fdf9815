/*
 * Shows a popup of game details. newInstance stores the game info JSON string in the fragment
 * arguments. createView reads that string back, parses it with Gson into a
 * NXToyGameInfoResult.ResultSet and fills an inflated NXPGameInfoView from it: the title, an
 * age-rating icon and label, one icon per content descriptor, and the service and company text. If
 * there is no usable info, only the fallback title "Setting" is set. The close button and
 * onCloseBtnClick both just dismiss the dialog.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.plate.result.NXToyGameInfoResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.baseplate.view.NXPGameInfoView;

/**
 * 게임 정보를 팝업 형태로 표시한다.
 */

public class NPGameInfoDialog extends NPDialogBase {
    public static final String TAG = "NPGameInfoDialog";
    public static final String KEY_GAME_INFO = "gameInfo";
    /**
     * Stays null when the argument string fails NXStringUtil.isNotNull, which is why createView
     * checks it before each use.
     */
    private NXToyGameInfoResult.ResultSet gameInfo;

    /**
     * The JSON goes into the arguments bundle together with the default theme for the activity, so
     * createView always reads the data from the arguments rather than from a field.
     */
    public static NPGameInfoDialog newInstance(Activity activity, String gameInfo) {
        NPGameInfoDialog dialog = new NPGameInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putString(KEY_GAME_INFO, gameInfo);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View createView() {
        NXPGameInfoView infoView = (NXPGameInfoView) View.inflate(applicationContext, R.layout.nxp_game_info_view, null);
        String stringParam = getArguments().getString(KEY_GAME_INFO);
        if (NXStringUtil.isNotNull(stringParam)) {
            Gson gson = new Gson();
            gameInfo = gson.fromJson(stringParam, NXToyGameInfoResult.ResultSet.class);
        }
        // title 설정.
        if (gameInfo != null) {
            if (NXStringUtil.isNotNull(gameInfo.title)) {
                infoView.setTitle(gameInfo.title);
            } else {
                infoView.setTitle("Setting");
            }
            String _ageRatingStr = "";
            int _ageRatingResId = 0;
            // Picks the label and icon by exact string match on the rating code. For example, "15"
            // selects icon_15_72, while null or any code other than 0, 12, 15, 18 and 99 falls
            // through to the same pair as "0".
            if ("0".equals(gameInfo.grbRating)) {
                _ageRatingStr = "전체이용가";
                _ageRatingResId = R.drawable.icon_all_72;
            } else if ("12".equals(gameInfo.grbRating)) {
                _ageRatingStr = "12세이용가";
                _ageRatingResId = R.drawable.icon_12_72;
            } else if ("15".equals(gameInfo.grbRating)) {
                _ageRatingStr = "15세이용가";
                _ageRatingResId = R.drawable.icon_15_72;
            } else if ("18".equals(gameInfo.grbRating)) {
                _ageRatingStr = "청소년이용불가";
                _ageRatingResId = R.drawable.icon_18_72;
            } else if ("99".equals(gameInfo.grbRating)) {
                _ageRatingStr = "평가판";
                _ageRatingResId = R.drawable.icon_test_72;
            } else {
                _ageRatingStr = "전체이용가";
                _ageRatingResId = R.drawable.icon_all_72;
            }
            // The rating icon is added before the loop, so it always comes first, ahead of the
            // descriptor icons.
            infoView.addGrbFieldRating(_ageRatingResId);

            // Each descriptor adds its icon only on an exact match with one of the seven Korean
            // strings. Unknown strings add nothing, and a repeated string adds its icon again.
            for (String grbField : gameInfo.grbField) {
                if ("선정성".equals(grbField)) {
                    infoView.addGrbFieldRating(R.drawable.icon_sexuality_72);
                } else if ("폭력성".equals(grbField)) {
                    infoView.addGrbFieldRating(R.drawable.icon_violence_72);
                } else if ("약물".equals(grbField)) {
                    infoView.addGrbFieldRating(R.drawable.icon_drug_72);
                } else if ("공포".equals(grbField)) {
                    infoView.addGrbFieldRating(R.drawable.icon_horror_72);
                } else if ("범죄".equals(grbField)) {
                    infoView.addGrbFieldRating(R.drawable.icon_crime_72);
                } else if ("언어의 부적절성".equals(grbField)) {
                    infoView.addGrbFieldRating(R.drawable.icon_language_72);
                } else if ("사행성".equals(grbField)) {
                    infoView.addGrbFieldRating(R.drawable.icon_gambling_72);
                }
            }

            infoView.setAgeRating(_ageRatingStr);
        } else {
            infoView.setTitle("Setting");
        }

        // The service title gets gameInfo.title as is, even when it was empty and the header fell
        // back to "Setting".
        if (gameInfo != null) {
            infoView.setServiceTitleText(gameInfo.title);
            infoView.setCompanyNameText(gameInfo.company);
            infoView.setCompanyNoText(gameInfo.companyNo);
        }
        // NXClickListener delivers taps through onSwallowClick; closing only dismisses and reports
        // nothing.
        infoView.setOnCloseButtonClickListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View view) {
                dismiss();
            }
        });
        return infoView;
    }

    /**
     * Has the same effect as the close button listener, for a view click bound to this method.
     */
    public void onCloseBtnClick(View view) {
        dismiss();
    }
}
