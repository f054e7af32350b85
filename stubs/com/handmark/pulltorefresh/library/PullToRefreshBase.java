// Stand-in for handmark's Android-PullToRefresh PullToRefreshBase, not the library itself: a small
// working replacement written from this app's calls only. A vertical LinearLayout around the
// refreshable view. In mode PULL_FROM_END, a drag upwards (by more than 24 dp) that starts while
// the end of the content is showing starts a refresh: the listener's onRefresh, or
// onPullUpToRefresh of an OnRefreshListener2, is called at once, and further pulls are ignored
// until onRefreshComplete(). DISABLED (the start mode) never refreshes. The app only pulls up
// (no mode pulls down), so onPullDownToRefresh is never called.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED,
        PULL_FROM_END
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final int touchSlop;
    private final float pullThreshold;
    private Mode mode = Mode.DISABLED;
    private boolean showIndicator = true;
    private boolean refreshing;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    private float initialY;
    private boolean maybePull;
    private boolean pulling;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = 24 * context.getResources().getDisplayMetrics().density;
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The view inside, made from this view's attributes (it takes the ListView ones). */
    abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the end of the content is showing, so a pull upwards can start. */
    abstract boolean isShowingEnd();

    /** Shows or hides the "loading" row while a refresh runs. */
    abstract void showRefreshing(boolean shown);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode != null ? mode : Mode.DISABLED;
    }

    /** Kept only: the stand-in draws no pull indicators. */
    public void setShowIndicator(boolean show) {
        showIndicator = show;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            showRefreshing(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                maybePull = isShowingEnd();
                pulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (maybePull && !pulling && initialY - event.getY() > touchSlop) {
                    pulling = true;
                }
                return pulling;
            default:
                maybePull = false;
                pulling = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when nothing inside took the touch.
                initialY = event.getY();
                maybePull = isShowingEnd();
                pulling = false;
                return maybePull;
            case MotionEvent.ACTION_MOVE:
                if (maybePull && !pulling && initialY - event.getY() > touchSlop) {
                    pulling = true;
                }
                return pulling;
            case MotionEvent.ACTION_UP:
                boolean release = pulling && initialY - event.getY() >= pullThreshold;
                maybePull = false;
                pulling = false;
                if (release) {
                    startRefreshing();
                }
                return true;
            default:
                maybePull = false;
                pulling = false;
                return false;
        }
    }

    private void startRefreshing() {
        refreshing = true;
        showRefreshing(true);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            onRefreshListener2.onPullUpToRefresh(this);
        }
    }
}
