/*
 * initView collects the header and info views by id once. After that, each text setter writes into
 * one field, addGrbFieldRating builds an ImageView per call and appends it to the rating row, and
 * the close listener is attached to the header's close button. The header's back button is hidden
 * as INVISIBLE, so it still takes its space in the layout.
 */
package kr.co.callalin.toy.android.ui.baseplate.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

/**
 * The game's information: a title, a row of rating icons with the age label, the service title and
 * the company's name and number, and a close button.
 */
public class NXPGameInfoView extends NXPLinearLayout {
    private TextView titleTextView;
    private LinearLayout ratingIconLayout;
    private TextView ageRatingTextView;
    private TextView serviceTitleTextView;
    private TextView companyNameTextView;
    private TextView companyNoTextView;
    private View closeButton;

    public NXPGameInfoView(Context context) {
        super(context);
    }

    public NXPGameInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPGameInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        titleTextView = (TextView) findViewById(R.id.title);
        // INVISIBLE rather than GONE keeps the back button's space in the header.
        findViewById(R.id.backBtn).setVisibility(View.INVISIBLE);
        closeButton = findViewById(R.id.closeBtn);
        // The row that addGrbFieldRating appends icons to.
        ratingIconLayout = (LinearLayout) findViewById(R.id.game_info_rating_icons);
        ageRatingTextView = (TextView) findViewById(R.id.game_info_age_rating);
        serviceTitleTextView = (TextView) findViewById(R.id.game_info_service_title);
        companyNameTextView = (TextView) findViewById(R.id.game_info_company_name);
        companyNoTextView = (TextView) findViewById(R.id.game_info_company_no);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    /**
     * Appends one icon to the rating row.
     */
    public void addGrbFieldRating(int drawableResId) {
        // Nothing is cleared first, so each call adds one more icon, including repeats of the same
        // drawable; icons appear in call order.
        ImageView iconImageView = new ImageView(getContext());
        iconImageView.setImageResource(drawableResId);
        ratingIconLayout.addView(iconImageView);
    }

    public void setAgeRating(String ageRating) {
        ageRatingTextView.setText(ageRating);
    }

    public void setServiceTitleText(String serviceTitle) {
        serviceTitleTextView.setText(serviceTitle);
    }

    public void setCompanyNameText(String companyName) {
        companyNameTextView.setText(companyName);
    }

    public void setCompanyNoText(String companyNo) {
        companyNoTextView.setText(companyNo);
    }

    /**
     * Only the close button gets a listener; this class sets none on the back button.
     */
    public void setOnCloseButtonClickListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }
}
