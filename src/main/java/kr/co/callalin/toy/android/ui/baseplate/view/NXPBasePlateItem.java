/*
 * initView looks up the icon and title views by id once, and the two setters then write straight
 * into those fields. Because the setters use the fields, they must run only after initView has
 * found the views; before that the fields are null.
 */
package kr.co.callalin.toy.android.ui.baseplate.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

/**
 * One cell of the settings plate: an icon over a title.
 */
public class NXPBasePlateItem extends NXPLinearLayout {
    private ImageView iconImageView;
    private TextView titleTextView;

    public NXPBasePlateItem(Context context) {
        super(context);
    }

    public NXPBasePlateItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPBasePlateItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        // Both ids must exist in this view's layout; otherwise the fields stay null and the
        // setters fail.
        iconImageView = (ImageView) findViewById(R.id.baseplate_item_icon);
        titleTextView = (TextView) findViewById(R.id.baseplate_item_title);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setIconResource(int resId) {
        iconImageView.setImageResource(resId);
    }
}
