/*
 * While scrolling is off, both touch hooks return false without calling ScrollView, so the
 * children get every touch and the view never scrolls by dragging. setScrollEnabled may be changed
 * at any time and takes effect on the next event.
 */
package kr.co.callalin.toy.android.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be switched off; switched off, it takes no touch for itself.
 */
public class NPScrollView extends ScrollView {

    private boolean scrollEnabled = true;

    public NPScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits: with scrolling off, ScrollView never sees the event, so it cannot take
        // it from a child.
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }
}
