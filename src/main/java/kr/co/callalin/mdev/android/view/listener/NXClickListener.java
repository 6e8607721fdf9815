package kr.co.callalin.mdev.android.view.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that swallows a click coming within CLICK_INTERVAL ms of the one it last passed
 * on, so a double tap runs the action once.
 */
public abstract class NXClickListener implements View.OnClickListener {
    private static final long CLICK_INTERVAL = 500;

    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime > 0 && now - lastClickTime < CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSwallowClick(v);
    }

    protected abstract void onSwallowClick(View v);
}
