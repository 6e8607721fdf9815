/*
 * List panel with a title and a close button. initView hides the back button, finds the list,
 * title and close button, and wires the close button to forward clicks to a caller callback that
 * is read at click time. Callers then supply the title and a ListAdapter; a null adapter is logged
 * and ignored.
 */
package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;

public class NXPSimpleListView extends NXPLinearLayout {

    private ListView listView;
    private TextView titleTextView;
    private View closeButton;
    private View.OnClickListener closeButtonClickListener;

    public NXPSimpleListView(Context context) {
        super(context);
    }

    public NXPSimpleListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPSimpleListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        View backButton = findViewById(R.id.backBtn);
        if(backButton != null) {
            // INVISIBLE rather than GONE keeps the space the back button takes in the layout.
            backButton.setVisibility(View.INVISIBLE);
        }
        listView = (ListView)findViewById(R.id.simple_list_view);
        titleTextView = (TextView) findViewById(R.id.title);
        closeButton = findViewById(R.id.closeBtn);
        if(null != closeButton) {
            // The callback field is read on each click, so setOnCloseButtonClickListener works
            // whether it is called before or after initView.
            closeButton.setOnClickListener(new NXClickListener() {
                @Override
                protected void onSwallowClick(View v) {
                    if(closeButtonClickListener!=null) {
                        closeButtonClickListener.onClick(v);
                    }
                }
            });
        }
    }

    public void setTitle(String title) {
        if(titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    public void setListAdapter(ListAdapter listAdapter) {
        // A null adapter is never forwarded, so this method cannot clear the list; any previous
        // adapter stays.
        if (listAdapter == null) {
            ToyLog.d("BasePlatView Adapter is null");
        } else {
            if (listView != null) {
                listView.setAdapter(listAdapter);
            }
        }
    }

    public void setOnCloseButtonClickListener(OnClickListener onClickListener) {
        closeButtonClickListener = onClickListener;
    }
}
