/*
 * A list row that pairs a label with a switch and forwards switch changes, tagged with the row
 * position, to a single CheckedChangedListener. initView looks up both child views and hooks the
 * switch, so it must run before setText, setChecked or setEnabled. setChecked raises isBinding
 * around its own change, so binding a row from data does not report a change.
 */
package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

/**
 * A list row with a label and a switch. Only the user's changes of the switch are reported, with
 * the row's position.
 */
public class NXPSimpleListSwitchItem extends NXPLinearLayout {

    private TextView textView;
    private CompoundButton switchButton;
    private CheckedChangedListener checkedChangedListener;
    /**
     * Stays -1 until setPosition is called, and the listener receives it as it stands.
     */
    private int position = -1;
    /**
     * True only while setChecked runs. The switch's listener reads it to tell a change made in
     * code from a user's tap.
     */
    private boolean isBinding = false;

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
        textView = (TextView) findViewById(R.id.nxp_simple_list_item_text);
        switchButton = (CompoundButton) findViewById(R.id.nxp_simple_list_item_switch);
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isBinding && checkedChangedListener != null) {
                    checkedChangedListener.onCheckedChanged(buttonView, isChecked, position);
                }
            }
        });
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * If checked equals the current state, CompoundButton fires no callback at all. Otherwise the
     * listener runs synchronously inside setChecked, sees isBinding true and reports nothing.
     */
    public void setChecked(boolean checked) {
        isBinding = true;
        switchButton.setChecked(checked);
        isBinding = false;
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
