/*
 * Shows a titled, vertically scrolling list of community threads and reports taps on them to one
 * listener. initView looks up the title view and the recycler view, and gives the recycler a
 * linear layout manager and an inner adapter. setTitle, setThreads and setScreenOrientation act
 * only if those lookups succeeded; otherwise they do nothing. Each inflated item view gets a click
 * callback that goes through notifyOnClickThread to whatever listener is set at click time, so the
 * listener may be set before or after the list is filled.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.NXPConstraintLayout;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;

public class NXPCommunityThreadListView extends NXPConstraintLayout implements NXPCommunityContentView {
    public NXPCommunityThreadListView(Context context) {
        super(context);
    }

    public NXPCommunityThreadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPCommunityThreadListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TextView titleView;

    /**
     * Stays null when the layout has no recycler view, which makes setThreads and
     * setScreenOrientation do nothing.
     */
    private ThreadListAdapter adapter;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            // Adapter changes do not alter the recycler's own size, so they need not re-layout the
            // list view itself.
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            ThreadListAdapter adapter = new ThreadListAdapter();
            recyclerView.setAdapter(adapter);
            this.adapter = adapter;
        }
    }

    /**
     * Read at click time, so replacing or clearing it affects items already on screen.
     */
    private NXPCommunityThreadListener threadListener;

    public void setThreadListener(NXPCommunityThreadListener listener) {
        threadListener = listener;
    }

    private void notifyOnClickThread(NXToyCommunityThread thread) {
        if (threadListener != null) {
            threadListener.onClickThread(thread);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setThreads(List<NXToyCommunityThread> threads) {
        if (adapter != null) {
            adapter.setThreads(threads);
        }
    }

    @Override
    public void setScreenOrientation(int orientation) {
        if (adapter != null) {
            adapter.setOrientation(orientation);
        }
    }

    class ThreadListAdapter extends RecyclerView.Adapter<ThreadItemViewHolder> {
        /**
         * Holds its own copy of the caller's elements, so later changes to the list passed to
         * setThreads show only after another call.
         */
        private final List<NXToyCommunityThread> threads = new ArrayList<>();
        private int orientation = Configuration.ORIENTATION_UNDEFINED;

        /**
         * A null argument empties the list. In every case the whole data set is marked changed, so
         * all visible rows rebind.
         */
        void setThreads(List<NXToyCommunityThread> threads) {
            this.threads.clear();
            if (threads != null) {
                this.threads.addAll(threads);
            }
            notifyDataSetChanged();
        }

        void setOrientation(int orientation) {
            if (this.orientation != orientation) {
                this.orientation = orientation;
            }
        }

        private NXToyCommunityThread getThread(int position) {
            // Out-of-range positions yield null instead of throwing, and that null is passed on to
            // the item view.
            return position >= 0 && position < threads.size() ? threads.get(position) : null;
        }

        @Override
        public ThreadItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of the item layout must be an NXPCommunityThreadItem, or this cast fails.
            NXPCommunityThreadItem itemView = (NXPCommunityThreadItem) LayoutInflater.from(getContext()).inflate(R.layout.nxp_community_thread_item, parent, false);
            // The click callback is attached once per created holder, not on each bind, because
            // recycled views keep it across positions.
            itemView.setOnClickThreadListener(new NXPCommunityThreadItem.OnClickThreadListener() {
                @Override
                public void onClickThread(NXToyCommunityThread thread) {
                    notifyOnClickThread(thread);
                }
            });
            return new ThreadItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ThreadItemViewHolder holder, int position) {
            NXToyCommunityThread thread = getThread(position);
            holder.setThread(thread);
        }

        @Override
        public int getItemCount() {
            return threads.size();
        }

    }

    class ThreadItemViewHolder extends RecyclerView.ViewHolder {

        public ThreadItemViewHolder(NXPCommunityThreadItem itemView) {
            super(itemView);
        }

        /**
         * Relies on the holder having been built with an NXPCommunityThreadItem, as
         * onCreateViewHolder does.
         */
        void setThread(NXToyCommunityThread thread) {
            NXPCommunityThreadItem itemView = (NXPCommunityThreadItem) this.itemView;
            itemView.setThread(thread);
        }
    }
}
