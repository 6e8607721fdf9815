package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

/**
 * A list row with a text and a switch. It keeps the position it was bound to and reports it with
 * each change the user makes; a change made through setChecked is not reported.
 */
public class NXPSimpleListSwitchItem extends NXPLinearLayout {
    private TextView textView;
    private CompoundButton switchButton;
    private int position = -1;
    private CheckedChangedListener checkedChangedListener;
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (checkedChangedListener != null) {
                checkedChangedListener.onCheckedChanged(buttonView, isChecked, position);
            }
        }
    };

    public NXPSimpleListSwitchItem(Context context) {
        super(context);
    }

    public NXPSimpleListSwitchItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPSimpleListSwitchItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        textView = (TextView) findViewById(R.id.simple_list_item_text);
        switchButton = (CompoundButton) findViewById(R.id.simple_list_item_switch);
        switchButton.setOnCheckedChangeListener(switchListener);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setChecked(boolean checked) {
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setChecked(checked);
        switchButton.setOnCheckedChangeListener(switchListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        switchButton.setEnabled(enabled);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setOnCheckedChangeListener(CheckedChangedListener listener) {
        checkedChangedListener = listener;
    }

    public interface CheckedChangedListener {
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked, int position);
    }
}
