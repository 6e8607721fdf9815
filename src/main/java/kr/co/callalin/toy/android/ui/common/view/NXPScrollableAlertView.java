/*
 * Alert view for long text: the message sits between header and footer texts inside a content
 * layout and an NPScrollView. Until initView runs, the fields are null and every setter either
 * does nothing or only logs. Unlike the other alert views, setScrollable switches scrolling on the
 * scroll view, and setMessageMaxHeight caps the content layout when the measured message is taller
 * than a limit. Title visibility, button text and click dispatch follow the simple alert view: one
 * listener routes clicks by id to two caller callbacks.
 */
package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.util.NXGraphicUtil;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.common.NPScrollView;
import kr.co.callalin.toy.android.ui.common.NXPAlertViewBase;
import kr.co.callalin.utility.StringUtil;

/**
 * 텍스트 긴 경우 스크롤 처리 알람뷰
 *
 */
public class NXPScrollableAlertView extends NXPAlertViewBase {
	
	private TextView titleTextView;
	/**
	 * setMessageMaxHeight replaces this layout's params to cap its height.
	 */
	private LinearLayout messageContentsLayout;             // ScrollView 제어용 콘텐츠 레이아웃
	private NPScrollView scrollView;
	private TextView headerTextView;
	private TextView contentsTextView;            // 메시지 내용
	private TextView footerTextView;
	private View headerSeperatorView;
	private Button positiveButton;
	private Button negativeButton;
	private OnClickListener  positiveBtnClickListener;
	private OnClickListener  negativeBtnClickListener;

	public NXPScrollableAlertView(Context context) {

		super(context);
		
	}
	
	public NXPScrollableAlertView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
	}

	public NXPScrollableAlertView(Context context, AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);
		
	}

	@Override
	 protected void initView() {

		titleTextView = (TextView) findViewById(R.id.alert_dialog_title);
		messageContentsLayout = (LinearLayout)findViewById(R.id.alert_message_contnets);		
		scrollView = (NPScrollView)findViewById(R.id.alert_scroll_view);
		headerTextView = (TextView)findViewById(R.id.alert_text_header);
		contentsTextView = (TextView)findViewById(R.id.alert_text_contents);
		footerTextView = (TextView)findViewById(R.id.alert_text_footer);
		headerSeperatorView = findViewById(R.id.alert_header_line);
		
		positiveButton = (Button)findViewById(R.id.alert_btn_positive);
		// Both buttons are used without a null check, so the layout must contain both ids or
		// initView throws.
		positiveButton.setOnClickListener(onSwallowClickListener);
		
		negativeButton = (Button)findViewById(R.id.alert_btn_negative);
		negativeButton.setOnClickListener(onSwallowClickListener);	
		
	}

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

		if (scrollView == null) {
			ToyLog.d("scrollView is null");
		} else {
			// Scrolling is switched through NPScrollView.setScrollEnabled; a missing scroll view
			// is only logged.
			scrollView.setScrollEnabled(scrollable);
		}
		
	}

	@Override
	public void setTitle(String title) {
		if (titleTextView == null) {
			ToyLog.d("titleTextview is null");
		} else {
			titleTextView.setText(title);

			// A title that isNotNull rejects hides both the title and the separator; the text is
			// set first either way.
			boolean showHeader = NXStringUtil.isNotNull(title);
			adjustHeaderView(showHeader);
		}
	}

	@Override
	public void setHeader(String header) {

		if (headerTextView != null) {
			headerTextView.setText(header);
		}
		
	}

	@Override
	public void setMessage(String message) {

		if (contentsTextView != null) {
			contentsTextView.setText(message);
		}
		
	}

	@Override
	public void setFooter(String footer) {

		if (footerTextView != null) {
			footerTextView.setText(footer);
		}
	}
	
	@Override
	public void setMessageMaxHeight(int maxHeight) {

		if (messageContentsLayout == null || contentsTextView == null) {
			return;
		}

		// measure(0, 0) passes UNSPECIFIED specs for both axes, so the height is the text laid out
		// without width or height limits. Call this after setMessage, or the old text is measured.
		contentsTextView.measure(0, 0);
		// maxHeight goes through dipToPix before it is compared with the pixel height measured
		// above.
		int maxHeightToPix = NXGraphicUtil.dipToPix(getContext(), maxHeight);

		// Example: a measured 600 px against a 400 px limit fixes the layout at 400. A shorter
		// message leaves the params unchanged, so short text is never padded up to the limit.
		if (contentsTextView.getMeasuredHeight() > maxHeightToPix) {

			// The new params are MATCH_PARENT wide and exactly the limit tall, with zero weight
			// and margins, and they replace whatever the layout had.
			LinearLayout.LayoutParams messageContentsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeightToPix);
			messageContentsLayout.setLayoutParams(messageContentsLayoutParams);
		}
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
            // Only the text changes here; the positive button's visibility stays as the layout
            // sets it.
            positiveButton.setText(buttonText);
        }
    }

    @Override
    public void setPositiveButtonClickListener(OnClickListener onClickListener) {
        positiveBtnClickListener = onClickListener;
    }

    /**
     * Shared by both buttons; it matches the clicked id against the two button ids and ignores
     * others.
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
