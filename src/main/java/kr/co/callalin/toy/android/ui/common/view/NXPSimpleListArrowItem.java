package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

/**
 * A list row with a text and an arrow. It keeps the position it was bound to, so a click tells
 * which item it stands for.
 */
public class NXPSimpleListArrowItem extends NXPLinearLayout {
    private TextView textView;
    private int position = -1;

    public NXPSimpleListArrowItem(Context context) {
        super(context);
    }

    public NXPSimpleListArrowItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPSimpleListArrowItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        textView = (TextView) findViewById(R.id.nxp_simple_list_item_text);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
