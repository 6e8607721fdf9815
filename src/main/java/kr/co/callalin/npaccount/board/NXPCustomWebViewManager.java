/*
 * Manages a single web view laid as an overlay over an activity's window decor view. show creates
 * the view or only re-applies margins, goUrl loads a page into it, goBack and canGoBack navigate
 * it, and close detaches and clears it. All of these share the customWebView field, which is null
 * whenever no view exists. View work runs on the main thread: through the activity for show, and
 * through a main-looper handler for the rest.
 */
package kr.co.callalin.npaccount.board;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;

import kr.co.callalin.npaccount.board.result.NXCloseCustomWebResult;
import kr.co.callalin.npaccount.board.result.NXPGoUrlCustomWebResult;
import kr.co.callalin.npaccount.board.result.NXShowCustomWebResult;
import kr.co.callalin.toy.android.ui.board.view.NXPCustomWebView;
import kr.co.callalin.toy.listener.NPListener;

public class NXPCustomWebViewManager {
    /**
     * Null until show runs and again after close. It can be non-null yet detached if something
     * else removed it from its parent.
     */
    private NXPCustomWebView customWebView;

    private NXPCustomWebViewManager() {

    }

    public static NXPCustomWebViewManager getInstance() {
        return Singleton.instance;
    }

    /**
     * {@link NXPCustomWebView} 를 표시한다.
     * <p>
     * 이전에 표시된 {@link NXPCustomWebView} 가 없다면 새로 생성해서 표시한다.
     * <p>
     * 이미 표시되고있는 {@link NXPCustomWebView} 에는 margin 값만 변경한다.
     *
     * @param activity Activity 객체
     * @param margin   {@link NXPCustomWebView} 가 표시될 margin
     * @param listener 결과를 받을 리스너
     */
    public void show(@NonNull Activity activity, @NonNull final Rect margin, @Nullable final NPListener listener) {
        // The activity's runOnUiThread runs at once on the UI thread and otherwise posts the work.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When a view is already attached to this activity, only its margin changes and the
                // listener still gets a show result.
                if (isShowing() && customWebView.getParent() == getDecorView(activity)) {
                    // The cast assumes FrameLayout params, which show itself sets. A null value
                    // skips the margin change, but a result is still dispatched.
                    FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) customWebView.getLayoutParams();
                    ToyLog.dd("layoutParam :" + layoutParam);
                    if (layoutParam != null) {
                        ToyLog.dd("layoutParam class name:" + layoutParam.getClass().getName());
                        setMargin(layoutParam, margin);
                        customWebView.invalidate();
                        customWebView.requestLayout();
                    }

                    dispatchResult(listener, new NXShowCustomWebResult());
                    return;
                }

                // Any earlier view, for example one attached to a different activity, is detached
                // and cleared before a new one is created.
                removeCustomViewFromParent();
                customWebView = new NXPCustomWebView(activity);
                // The view fills the decor view, and the margins inset it from each edge.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                setMargin(layoutParams, margin);
                customWebView.setLayoutParams(layoutParams);

                ViewGroup decorView = getDecorView(activity);
                decorView.addView(customWebView);

                dispatchResult(listener, new NXShowCustomWebResult());
            }
        });

    }

    /**
     * Needs both a view and a parent, so a view removed by other code counts as not showing.
     */
    public boolean isShowing() {
        return customWebView != null && customWebView.getParent() != null;
    }

    /**
     * 지정한 url 을 client 의 {@link NXPCustomWebView} 객체가 표시한다.
     *
     * @param url      이동할 URL
     * @param postData POST 로 전송할 데이터
     * @param listener 결과를 받을 리스너
     */
    public void goUrl(@NonNull final String url, @Nullable final String postData, @Nullable final NPListener listener) {
        // There is no activity here, so the private runOnUiThread targets the main looper.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a visible view the listener still gets an NXPGoUrlCustomWebResult right
                // away, and nothing is loaded.
                if (!isShowing()) {
                    dispatchResult(listener, new NXPGoUrlCustomWebResult());
                    return;
                }

                // Success and load error both dispatch the same result type. The error details
                // only reach the log.
                customWebView.loadUrl(url, postData, new NXPCustomWebView.NXPCustomWebViewListener() {
                    @Override
                    public void onLoadCompleted(String url) {
                        dispatchResult(listener, new NXPGoUrlCustomWebResult());
                    }

                    @Override
                    public void onError(int errorCode, String description, String failingUrl) {
                        ToyLog.dd("onError, code:" + errorCode + ", description:" + description + ", failUrl:" + failingUrl);
                        dispatchResult(listener, new NXPGoUrlCustomWebResult());
                    }
                });
            }
        });
    }

    /**
     * Reads the view on the calling thread, without going through runOnUiThread.
     */
    public boolean canGoBack() {
        return isShowing() ? customWebView.canGoBack() : false;
    }

    /**
     * client 의 {@link NXPCustomWebView} 객체가 백버튼 동작과 동일한 기능을 수행한다.
     * <p>
     * listener 는 호출되지 않는다.
     *
     * @param listener 결과를 받을 리스너
     */
    public void goBack(@Nullable final NPListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing()) {
                    return;
                }

                // When nothing is showing, the call returns without doing anything.
                customWebView.goBack(null);
            }
        });
    }

    /**
     * client 의 {@link NXPCustomWebView} 객체를 부모 화면에서 제거한다.
     *
     * @param listener 결과를 받을 리스너
     */
    public void close(@Nullable final NPListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The close result is dispatched even when there was no view to remove.
                removeCustomViewFromParent();

                dispatchResult(listener, new NXCloseCustomWebResult());
            }
        });
    }

    /**
     * On the main thread the action runs synchronously. Otherwise, including threads with no
     * looper (where myLooper returns null), it is posted and runs later.
     */
    private void runOnUiThread(Runnable action) {
        Looper looper = Looper.myLooper();
        if (looper == Looper.getMainLooper()) {
            action.run();

            return;
        }

        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Returns true only when a view existed. The view is cleared and the field is nulled whether
     * or not it had a parent.
     */
    private boolean removeCustomViewFromParent() {
        if (customWebView == null) {
            return false;
        }

        // A parent that is not a ViewGroup, or no parent, skips removeView.
        ViewGroup parentView = getParentViewGroup(customWebView);
        if (parentView != null) {
            parentView.removeView(customWebView);
        }

        customWebView.clear();
        customWebView = null;

        return true;
    }

    /**
     * Each Rect field maps to the same side, so Rect(10, 20, 30, 40) gives left 10, top 20, right
     * 30 and bottom 40.
     */
    private void setMargin(FrameLayout.LayoutParams layoutParam, Rect margin) {
        layoutParam.topMargin = margin.top;
        layoutParam.bottomMargin = margin.bottom;
        layoutParam.leftMargin = margin.left;
        layoutParam.rightMargin = margin.right;
    }

    /**
     * The cast assumes the window's decor view is a ViewGroup, as it must be for addView.
     */
    private ViewGroup getDecorView(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        return decorView;
    }

    @Nullable
    private ViewGroup getParentViewGroup(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            return (ViewGroup) parent;
        }

        return null;
    }

    private void dispatchResult(@Nullable NPListener listener, NXToyResult result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * A holder-class singleton, so the instance is built on the first getInstance call.
     */
    private static class Singleton {
        private static final NXPCustomWebViewManager instance = new NXPCustomWebViewManager();
    }
}
