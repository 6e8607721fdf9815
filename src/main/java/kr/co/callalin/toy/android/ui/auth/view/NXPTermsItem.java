/*
 * Wraps one terms row: a title, a check box button and a button for viewing the terms, all found
 * in initView. Callers attach click handlers, set the title and the check box drawable, adjust the
 * bottom margin and switch the row between an enabled and a disabled look.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.util.NXResourcesUtil;
import kr.co.callalin.mdev.android.view.NXPLinearLayout;

public class NXPTermsItem extends NXPLinearLayout {
    private Button viewTermsButton;
    private Button checkBoxButton;
    private TextView termsTitleTextView;
    private LinearLayout termsItemLinearLayout;

    public NXPTermsItem(Context context) {
        super(context);
    }

    public NXPTermsItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPTermsItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        termsItemLinearLayout = findViewById(R.id.npterms_item);
        termsTitleTextView = findViewById(R.id.npterms_item_title);
        viewTermsButton = findViewById(R.id.npterms_item_view);
        checkBoxButton = findViewById(R.id.npterms_item_checkbox);
    }

    public void setOnCheckBoxClickListener(View.OnClickListener onCheckBoxClickListener) {
        if (checkBoxButton != null) {
            checkBoxButton.setOnClickListener(onCheckBoxClickListener);
        }
    }

    public void setOnTermsViewButtonClickListener(View.OnClickListener onTermsViewButtonClickListener) {
        if (viewTermsButton != null) {
            viewTermsButton.setOnClickListener(onTermsViewButtonClickListener);
        }
    }

    public void setTermsTitle(String titleText) {
        if (termsTitleTextView != null) {
            termsTitleTextView.setText(titleText);
        }
    }

    public void setCheckBoxBackgroundResource(int backgroundResId) {
        if (checkBoxButton != null) {
            checkBoxButton.setBackgroundResource(backgroundResId);
        }
    }

    /**
     * The cast requires the row layout to hold LinearLayout params. setLayoutParams is called
     * again so the changed margin takes effect.
     */
    public void setLayoutMarginBottom(int bottomMarginValue) {
        if(termsItemLinearLayout != null) {
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)termsItemLinearLayout.getLayoutParams();
            linearLayoutParams.bottomMargin = bottomMarginValue;
            termsItemLinearLayout.setLayoutParams(linearLayoutParams);
        }
    }

    /**
     * Unlike the other setters this has no null check, so initView must already have found the
     * check box and the title. Disabling blocks only the check box and grays the title; the
     * view-terms button stays active.
     */
    public void setTermsItemEnabled(boolean isEnabled) {
        checkBoxButton.setEnabled(isEnabled);

        if (isEnabled) {
            // Enabling sets the normal black color resource, which undoes the gray.
            termsTitleTextView.setTextColor(NXResourcesUtil.getColorByResId(getContext(), R.color.nxp_color_black_normal));
        } else {
            termsTitleTextView.setTextColor(Color.GRAY);
        }
    }
}
