/*
 * Shows one community thread as a row: board title, thread title, author nickname, date, and icons
 * for survey, picture and video. setThread stores the thread and refreshes the views. Tapping the
 * row passes the stored thread to the listener, which gets null if setThread was never called.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.Calendar;

import kr.co.callalin.mdev.android.view.NXPConstraintLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;

public class NXPCommunityThreadItem extends NXPConstraintLayout {

    private TextView boardTitleView;
    private TextView threadTitleView;
    private TextView authorView;
    private TextView dateView;
    private ImageView mediaIcon;
    private ImageView pictureIcon;
    private ImageView surveyIcon;

    private OnClickThreadListener onClickThreadListener;

    private NXToyCommunityThread thread;

    public NXPCommunityThreadItem(Context context) {
        super(context);
    }

    public NXPCommunityThreadItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPCommunityThreadItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        boardTitleView = findViewById(R.id.board_title);
        threadTitleView = findViewById(R.id.thread_title);
        authorView = findViewById(R.id.author);
        dateView = findViewById(R.id.date);
        pictureIcon = findViewById(R.id.picture_icon);
        mediaIcon = findViewById(R.id.media_icon);
        surveyIcon = findViewById(R.id.survey_icon);

        setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                notifyOnClickThread();
            }
        });
    }

    public void setOnClickThreadListener(OnClickThreadListener onClickThreadListener) {
        this.onClickThreadListener = onClickThreadListener;
    }

    private void notifyOnClickThread() {
        if (this.onClickThreadListener != null) {
            this.onClickThreadListener.onClickThread(this.thread);
        }
    }

    public void setThread(NXToyCommunityThread thread) {
        this.thread = thread;
        updateView();
    }

    /**
     * A null thread changes nothing, so the views keep what they last showed.
     */
    private void updateView() {
        if (this.thread != null) {
            if (this.boardTitleView != null) {
                this.boardTitleView.setText(this.thread.boardTitle);
            }
            if (this.threadTitleView != null) {
                this.threadTitleView.setText(this.thread.title);
            }

            NXToyCommunityThread.NXToyCommunityThreadType threadType = NXToyCommunityThread.NXToyCommunityThreadType.valueOrNullOf(this.thread.threadType);
            // A survey shows only the survey icon. Any other type, or an unknown one, shows the
            // picture icon when pictureCount > 0 and the video icon when videoCount > 0; for
            // example, 2 pictures and 0 videos show only the picture icon.
            if (threadType == NXToyCommunityThread.NXToyCommunityThreadType.SURVEY) {
                showSurveyIcon(true);
                showPictureIcon(false);
                showMediaIcon(false);
            } else {
                boolean showPictureIcon = this.thread.pictureCount > 0;
                boolean hasVideo = this.thread.videoCount > 0;
                showPictureIcon(showPictureIcon);
                showMediaIcon(hasVideo);
                showSurveyIcon(false);
            }

            // With no user, the author text is set to null, which TextView shows as empty text.
            String author = null;
            if (this.thread.user != null) {
                author = this.thread.user.nickname;
            }
            if (this.authorView != null) {
                this.authorView.setText(author);
            }

            if (this.dateView != null) {
                String dateString = toDateString(this.thread.createDate);
                this.dateView.setText(dateString);
            }
        }
    }

    private void showPictureIcon(boolean show) {
        if (this.pictureIcon != null) {
            this.pictureIcon.setVisibility(show ? VISIBLE : GONE);
        }
    }

    private void showMediaIcon(boolean show) {
        if (this.mediaIcon != null) {
            this.mediaIcon.setVisibility(show ? VISIBLE : GONE);
        }
    }

    private void showSurveyIcon(boolean show) {
        if (this.surveyIcon != null) {
            this.surveyIcon.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * createDate is read as decimal seconds since the epoch. Times from local midnight today
     * onward are shown as "HH:mm", earlier ones as "yyyy.MM.dd"; for example, a post from 09:30
     * today shows "09:30", and one from yesterday shows its date. A string that is not a number
     * makes Long.valueOf throw NumberFormatException, which is not caught here.
     */
    private String toDateString(String createDate) {
        String result;
        if (NXStringUtil.isNull(createDate)) {
            result = null;
        } else {
            Calendar calendar = Calendar.getInstance();
            // Clearing the time fields gives today's midnight in the device's default time zone,
            // which is the line between the two formats.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long todayTimeMillis = calendar.getTimeInMillis();

            long createDateTimeMillis = Long.valueOf(createDate) * 1000L;
            // The same Calendar is reused to hold the creation time for formatting.
            calendar.setTimeInMillis(createDateTimeMillis);

            if (createDateTimeMillis >= todayTimeMillis) {
                result = NXDateUtil.formattedDate(calendar.getTime(), "HH:mm");
            } else {
                result = NXDateUtil.formattedDate(calendar.getTime(), "yyyy.MM.dd");
            }
        }
        return result;
    }

    public interface OnClickThreadListener {

        void onClickThread(NXToyCommunityThread thread);
    }
}
