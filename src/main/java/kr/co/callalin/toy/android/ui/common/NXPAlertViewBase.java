/*
 * Declares the contract for an alert body laid out as a linear layout. Subclasses supply the views
 * and map each setter onto them, so dialog code can fill the title, header, message and footer and
 * wire the negative and positive buttons without knowing the layout. Each of the three
 * constructors passes its arguments straight to NXPLinearLayout.
 */
package kr.co.callalin.toy.android.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

/**
 * Body of an alert dialog: title, header, message, footer and two buttons.
 */
public abstract class NXPAlertViewBase extends NXPLinearLayout {

    public NXPAlertViewBase(Context context) {
        super(context);
    }

    public NXPAlertViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPAlertViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void setScrollable(boolean scrollable);

    public abstract void setTitle(String title);

    public abstract void setHeader(String header);

    public abstract void setMessage(String message);

    public abstract void setFooter(String footer);

    public abstract void setMessageMaxHeight(int maxHeight);

    public abstract void setNegativeButtonText(String buttonText);

    public abstract void setNegativeButtonClickListener(OnClickListener onClickListener);

    public abstract void setPositiveButtonText(String buttonText);

    public abstract void setPositiveButtonClickListener(OnClickListener onClickListener);
}
