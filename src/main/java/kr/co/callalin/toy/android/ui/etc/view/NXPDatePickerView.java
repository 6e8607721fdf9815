/*
 * Lets the user pick a past year and a month with two number pickers, and tells a listener either
 * the choice, on OK, or a cancel, on close. initView sets the ranges and defaults from the current
 * date and wires both buttons to one click listener, which tells them apart by view id. Nothing is
 * reported until setOnDatePickerListener has supplied a listener.
 */
package kr.co.callalin.toy.android.ui.etc.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;

public class NXPDatePickerView extends NXPLinearLayout {

    private NXPDatePcikerListener datePickerListener;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;

    private NXClickListener onSwallowClickListener = new NXClickListener() {
        @Override
        protected void onSwallowClick(View v) {

            // Without a listener a click is only logged, so nothing is reported.
            if (datePickerListener == null) {
                ToyLog.d("datePickerListener is null.");
            } else {
                int viewId = v.getId();

                if (viewId == R.id.number_picker_ok_btn) {
                    // The month passed on runs from 1 to 12, as initView sets it up, not the
                    // zero-based Calendar month.
                    datePickerListener.onConfirm(yearPicker.getValue(), monthPicker.getValue());
                } else if(viewId == R.id.closeBtn){
                    datePickerListener.onCancel();
                }
            }
        }
    };

    public NXPDatePickerView(Context context) {
        super(context);
    }

    public NXPDatePickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPDatePickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        Calendar calendar = GregorianCalendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        yearPicker = (NumberPicker) findViewById(R.id.number_pciker_year);

        if (yearPicker != null) {
            // With current year Y the range runs from Y-150 to Y-1, so the current year cannot be
            // chosen, and the default is Y-21.
            yearPicker.setMaxValue(year - 1);
            yearPicker.setMinValue(year - 150);
            yearPicker.setValue(year - 21); // 현재 년도에서 -21년 시킨다. 만 20세를 인식한게 아니다.

            // Wrapping is off, so scrolling past Y-1 does not jump around to Y-150.
            yearPicker.setWrapSelectorWheel(false);
            setTextColor(yearPicker, Color.BLACK);
        }

        monthPicker = (NumberPicker) findViewById(R.id.number_pciker_month);

        if (monthPicker != null) {
            monthPicker.setMinValue(1);
            monthPicker.setMaxValue(12);
            // Calendar.MONTH counts from 0, so March is 2 and the picker shows 3.
            monthPicker.setValue(month + 1);

            monthPicker.setWrapSelectorWheel(false);
            setTextColor(monthPicker, Color.BLACK);
        }

        View okButton = findViewById(R.id.number_picker_ok_btn);
        if(okButton != null) {
            okButton.setOnClickListener(onSwallowClickListener);
        }

        View closeButton = findViewById(R.id.closeBtn);
        if(closeButton != null) {
            closeButton.setOnClickListener(onSwallowClickListener);
        }

        View backButton = findViewById(R.id.backBtn);
        if(backButton != null){
            // INVISIBLE hides the back button but keeps its space in the layout.
            backButton.setVisibility(INVISIBLE);
        }
    }

    private void setTextColor(NumberPicker np, int color) {
        // Only EditText children are handled; the wheel paint and the edit text get the same
        // color, then the picker is redrawn.
        final int count = np.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = np.getChildAt(i);
            if (child instanceof android.widget.EditText) {
                // Any failure, such as the private field not being found, is swallowed, and the
                // picker keeps its default colors.
                try {
                    // The selector wheel paint is private, so it is reached by reflection
                    Field selectorWheelPaintField = np.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(np)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    np.invalidate();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null brings back the log-only behavior.
     */
    public void setOnDatePickerListener(NXPDatePcikerListener listener) {
        datePickerListener = listener;
    }

    /**
     * onConfirm receives the picked year and a month from 1 to 12; onCancel takes no arguments.
     */
    public interface NXPDatePcikerListener {
        void onConfirm(int year, int month);
        void onCancel();
    }
}
