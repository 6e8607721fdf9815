/*
 * Wraps the share dialog's layout: initView looks up the header title, close button, description
 * text and share grid, and hides the back button. Each setter then fills its view and does nothing
 * if that view was not found. The class therefore works on layouts that lack any of these views.
 */
package kr.co.callalin.toy.android.ui.etc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

public class NXPShareView extends NXPLinearLayout {
    private TextView titleTextView;
    private ImageButton closeButton;
    private TextView descriptionTextView;
    private GridView shareGridView;

    public NXPShareView(Context context) {
        super(context);
    }

    public NXPShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        titleTextView = (TextView) findViewById(R.id.title);
        closeButton = (ImageButton)findViewById(R.id.closeBtn);
        // Made INVISIBLE rather than removed, so the header keeps the button's space.
        View backButton = findViewById(R.id.backBtn);
        if(backButton != null) {
            backButton.setVisibility(INVISIBLE);
        }
        // The description is shown in the view with id npshare_title, not in the title view.
        descriptionTextView = (TextView) findViewById(R.id.npshare_title);
        shareGridView = (GridView)findViewById(R.id.share_type_Info);
    }

    /**
     * Attach to close button a OnClickListener.
     * @param clickListener the callback that will execute when the Close Button is clicked.
     *
     */
    public void setOnCloseButtonClickListener(OnClickListener clickListener) {
        if (closeButton != null) {
            closeButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Set the text to display in dialog title
     * @param title The string to show in the dialog title.
     */
    public void setTitle(String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    /**
     * Ignored when the layout has no description view.
     */
    public void setDescriptionText(String descriptionText) {
        if (descriptionTextView != null) {
            descriptionTextView.setText(descriptionText);
        }
    }

    public void setListAdapter(ListAdapter adapter) {
        // A null adapter is logged and ignored, so any adapter set earlier stays on the grid.
        if(adapter == null) {
            ToyLog.d("NXPShareView Adapter is null");
            return;
        }

        if (shareGridView != null) {
            shareGridView.setAdapter(adapter);
        }
    }
}
