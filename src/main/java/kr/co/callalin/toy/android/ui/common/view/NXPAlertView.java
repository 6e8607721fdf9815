/*
 * Simple alert view: initView finds the title, message text, header separator and two buttons, and
 * gives both buttons one shared listener that picks a caller callback by the clicked view's id.
 * Callers then fill the view through the setters. setTitle also shows or hides the title and
 * separator together, and setNegativeButtonText makes the negative button visible. The scroll,
 * header, footer and max-height setters do nothing. Callbacks are read at click time, so they can
 * be set before or after initView.
 */
package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.common.NXPAlertViewBase;
import kr.co.callalin.utility.StringUtil;

/**
 * 일반 레이아웃 알람뷰
 */
public class NXPAlertView extends NXPAlertViewBase {

    private TextView     contentsTextView;
    private TextView     titleTextView;
    private View         headerSeperatorView;
    private Button       positiveButton;
    private Button       negativeButton;
    /**
     * Caller callbacks stay null until their setters run; the dispatcher checks for null, so a
     * click with no callback is dropped.
     */
    private OnClickListener  positiveBtnClickListener;
    private OnClickListener  negativeBtnClickListener;

    public NXPAlertView(Context context) {
        super(context);

    }

    public NXPAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public NXPAlertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void initView() {
        
        titleTextView = (TextView)findViewById(R.id.alert_dialog_title);
        contentsTextView = (TextView)findViewById(R.id.alert_text_contents);
        headerSeperatorView = findViewById(R.id.alert_header_line);
        
        positiveButton = (Button)findViewById(R.id.alert_btn_positive);
        // positiveButton and negativeButton are used without a null check, so the layout must
        // contain both button ids or initView throws.
        positiveButton.setOnClickListener(onSwallowClickListener);
        
        negativeButton = (Button)findViewById(R.id.alert_btn_negative);
        negativeButton.setOnClickListener(onSwallowClickListener);
    }

    /**
     * Title and separator always share one visibility; GONE rather than INVISIBLE means a hidden
     * header takes no space.
     */
    private void adjustHeaderView(boolean showHeaderView) {
        int visibility = (showHeaderView) ? View.VISIBLE : View.GONE;

        if (titleTextView != null) {
            titleTextView.setVisibility(visibility);
        }

        if (headerSeperatorView != null) {
            headerSeperatorView.setVisibility(visibility);
        }
    }

    @Override
    public void setScrollable(boolean scrollable) {
        // 스크롤 설정 하지 않음.
    }

    @Override
    public void setTitle(String title) {
        if (titleTextView == null) {
            ToyLog.d("titleTextview is null");
        } else {
            titleTextView.setText(title);

            // When isNotNull is false for the title, the header row collapses. The text is still
            // set first, so a later non-empty title shows both views again.
            boolean showHeader = NXStringUtil.isNotNull(title);
            adjustHeaderView(showHeader);
        }
    }

    @Override
    public void setHeader(String header) {
        // 현재 구현하지 않음.
    }

    @Override
    public void setMessage(String message) {
        if (contentsTextView != null) {
            contentsTextView.setText(message);
        }
    }

    @Override
    public void setFooter(String footer) {
        // 현재 구현하지 않음.
        
    }

    @Override
    public void setMessageMaxHeight(int maxHeight) {
        // 현재 구현하지 않음.
    }

    @Override
    public void setNegativeButtonText(String buttonText) {
        if (negativeButton == null) {
            ToyLog.d("negativeButton is null");
        } else if (StringUtil.isNotNull(buttonText)) {
            negativeButton.setText(buttonText);
            negativeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setNegativeButtonClickListener(OnClickListener onClickListener) {
        negativeBtnClickListener = onClickListener;
    }

    @Override
    public void setPositiveButtonText(String buttonText) {
        if (positiveButton == null) {
            ToyLog.d("positiveButton is null");
        } else if (StringUtil.isNotNull(buttonText)) {
            positiveButton.setText(buttonText);
        }
    }

    @Override
    public void setPositiveButtonClickListener(OnClickListener onClickListener) {
        positiveBtnClickListener = onClickListener;
    }

    /**
     * One instance serves both buttons: it compares the clicked view's id with the two button ids
     * and ignores any other id.
     */
    private NXClickListener onSwallowClickListener = new NXClickListener() {
        @Override
        protected void onSwallowClick(View v) {

            int id = v.getId();
            if (id == R.id.alert_btn_positive) {
                if (positiveBtnClickListener != null) {
                    positiveBtnClickListener.onClick(v);
                }
            } else if (id == R.id.alert_btn_negative) {
                if (negativeBtnClickListener != null) {
                    negativeBtnClickListener.onClick(v);
                }
            }

        }
    };
    
}
