/*
 * Alert view with a close button: initView finds the title, message, two buttons and a close
 * button, null-checking each clickable view before it attaches one shared dispatcher. Text setters
 * write only into views that exist. Setting either button's text also makes that button visible,
 * whatever the text. Three caller callbacks, including the close one from
 * setOnCloseButtonClickListener, are read by the dispatcher at click time and chosen by view id.
 * The scroll, header, footer and max-height setters are empty.
 */
package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.common.NXPAlertViewBase;

/**
 * Alert view with a title, a message, two buttons and a close button.
 */
public class NXPFullAlertView extends NXPAlertViewBase {

    private TextView titleTextView;
    private TextView contentsTextView;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Each callback stays null until its setter runs; a click whose callback is null does nothing.
     */
    private OnClickListener closeButtonClickListener;
    private OnClickListener positiveButtonClickListener;
    private OnClickListener negativeButtonClickListener;

    public NXPFullAlertView(Context context) {
        super(context);
    }

    public NXPFullAlertView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPFullAlertView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        titleTextView = (TextView) findViewById(R.id.title);
        contentsTextView = (TextView) findViewById(R.id.fullAlertViewContentsTextView);
        positiveButton = (Button) findViewById(R.id.fullAlertViewPositiveButton);
        // Each lookup is null-checked, so a layout without one of these buttons still initialises,
        // and the matching text setter then does nothing.
        if(positiveButton != null) {
            positiveButton.setOnClickListener(onSwallowClickListener);
        }
        negativeButton = (Button) findViewById(R.id.fullAlertViewNegativeButton);
        if(negativeButton != null) {
            negativeButton.setOnClickListener(onSwallowClickListener);
        }
        // Kept only as a local: after wiring, the close button is reached only through the
        // dispatcher, which recognises it by id.
        View closeButton = findViewById(R.id.closeBtn);
        if(null != closeButton) {
            closeButton.setOnClickListener(onSwallowClickListener);
        }
    }

    @Override
    public void setScrollable(boolean scrollable) {
        // Scrolling is not configurable.
    }

    @Override
    public void setTitle(String title) {
        // The title's visibility is never changed here, so an empty title leaves an empty but
        // visible title view.
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    @Override
    public void setHeader(String header) {
        // Header field is not implemented.
    }

    @Override
    public void setMessage(String message) {
        if (contentsTextView != null) {
            contentsTextView.setText(message);
        }
    }

    @Override
    public void setFooter(String footer) {
        // Footer field is not implemented.
    }

    @Override
    public void setMessageMaxHeight(int maxHeight) {
        // Message max height is not implemented.
    }

    @Override
    public void setNegativeButtonText(String buttonText) {
        if(negativeButton != null) {
            // There is no emptiness check, so null or empty text still makes the button visible.
            negativeButton.setText(buttonText);
            negativeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setNegativeButtonClickListener(OnClickListener listener) {
        negativeButtonClickListener = listener;
    }

    @Override
    public void setPositiveButtonText(String buttonText) {
        if(positiveButton != null) {
            positiveButton.setText(buttonText);
            positiveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setPositiveButtonClickListener(OnClickListener listener) {
        positiveButtonClickListener = listener;
    }

    public void setOnCloseButtonClickListener(OnClickListener listener) {
        closeButtonClickListener = listener;
    }

    /**
     * Checks ids in the order close, negative, positive; a click on any other view falls through
     * with no effect.
     */
    private NXClickListener onSwallowClickListener = new NXClickListener() {
        @Override
        protected void onSwallowClick(View v) {
            int id = v.getId();
            if (id == R.id.closeBtn) {
                if(closeButtonClickListener != null) {
                    closeButtonClickListener.onClick(v);
                }
            } else if (id == R.id.fullAlertViewNegativeButton) {
                if(negativeButtonClickListener != null) {
                    negativeButtonClickListener.onClick(v);
                }
            } else if (id == R.id.fullAlertViewPositiveButton) {
                if(positiveButtonClickListener != null) {
                    positiveButtonClickListener.onClick(v);
                }
            }
        }
    };
}
