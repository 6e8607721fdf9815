/*
 * Wraps a window's Window.Callback so touches can be sampled without changing how the window
 * reacts to input. Only dispatchTouchEvent does extra work: while the static
 * NxDisplayEventInfo.touchEventCollectionOn flag is set, it hands each touch to the shared
 * NxDisplayEventInfo instance. NxUserEventWorker.run later drains what was gathered there into one
 * input-event log. Every other method passes its arguments straight to the wrapped callback and
 * returns its result unchanged.
 */
package com.callalin.nexonanalyticssdk;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * Stands between a window and its own callback: touches are collected while collection is on,
 * and every call goes on to the window's own callback.
 */
class NxWindowCallback implements Window.Callback {
    /**
     * The window's callback that was in place before wrapping. It must not be null, since every
     * method calls it without a check.
     */
    private final Window.Callback original;

    NxWindowCallback(Window.Callback original) {
        this.original = original;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The static flag is read on each touch, so switching collection off takes effect at the
        // next event. The touch is recorded before it is forwarded, whatever the wrapped callback
        // then does with it.
        if (NxDisplayEventInfo.touchEventCollectionOn) {
            NxDisplayEventInfo.getInstance().addTouchEvent(event);
        }
        // Returning the wrapped callback's result leaves unchanged whether the touch counts as
        // handled.
        return original.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events are forwarded but not collected; only touches are sampled.
        return original.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return original.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return original.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Generic motion events, such as hover or mouse movement, are forwarded without being
        // recorded.
        return original.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return original.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return original.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return original.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return original.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return original.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return original.onMenuItemSelected(featureId, item);
    }

    /**
     * This and the remaining methods only delegate, so menus, focus, action modes and shortcuts
     * behave exactly as if the wrapper were absent.
     */
    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        original.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        original.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        original.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        original.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        original.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        original.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return original.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return original.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return original.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return original.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        original.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        original.onActionModeFinished(mode);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        original.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        original.onPointerCaptureChanged(hasCapture);
    }
}
