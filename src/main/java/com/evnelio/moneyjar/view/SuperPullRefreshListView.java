/*
 * Sees every touch before ListView handles it, to track a pull at the top, and listens to its own
 * scroll-state changes to notice the end of the list. The refreshing and loadingMore flags block
 * repeat triggers until the owner calls onRefreshComplete or onLoadMoreComplete. canRefresh and
 * canLoadMore start false, so nothing fires until the owner turns them on.
 */
package com.evnelio.moneyjar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 下拉刷新、滑到底部加载更多的 ListView。
 * 在顶部向下拉过一段距离后松手触发 onRefresh；用户滑动停下时最后一行可见则触发 onLoadMore
 * （首次布局和在顶部的下拉都不算滑动，不触发），直到 onLoadMoreComplete() 之后才会再次触发。
 */
public class SuperPullRefreshListView extends ListView implements AbsListView.OnScrollListener {

    /* 下拉触发刷新的距离（dp） */
    private static final int PULL_THRESHOLD_DP = 60;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;

    private boolean canRefresh;
    private boolean canLoadMore;

    private boolean refreshing;
    private boolean loadingMore;

    /* 下拉手势 */
    private boolean pulling;
    private float startY;
    private float pullDistance;
    private final float pullThreshold;

    public SuperPullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 60 dp in pixels. On a density-2 screen the finger must travel 120 px, while the
        // list itself moves only 60 px because of the half-speed offset below.
        pullThreshold = PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density;
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setOnLoadListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void onRefreshComplete() {
        refreshing = false;
        resetPullOffset();
    }

    public void onLoadMoreComplete() {
        loadingMore = false;
    }

    /**
     * An empty list counts as being at the top. Otherwise the first visible row must be adapter
     * item 0, and its top must not lie above the top padding.
     */
    private boolean isAtTop() {
        if (getFirstVisiblePosition() != 0) {
            return false;
        }
        if (getChildCount() == 0) {
            return true;
        }
        View first = getChildAt(0);
        return first.getTop() >= getPaddingTop();
    }

    /* 下拉时整体下移作为提示；用平移而不是改 padding，不触发重新布局 */
    private void resetPullOffset() {
        if (getTranslationY() != 0) {
            setTranslationY(0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullDistance = 0;
                pulling = isAtTop();
                startY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture that scrolls the list back to the top turns into a pull from that
                // point on. It is measured from where it reached the top, not from the touch-down.
                if (!pulling && isAtTop()) {
                    pulling = true;
                    startY = ev.getRawY();
                }
                if (pulling) {
                    pullDistance = ev.getRawY() - startY;
                    if (canRefresh && !refreshing && pullDistance > 0) {
                        // The list moves half the finger's travel, so it trails the finger.
                        setTranslationY(pullDistance / 2);
                    } else {
                        resetPullOffset();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // This is decided before pulling is cleared and the offset reset, because the
                // check reads that state; refreshing then stays true until onRefreshComplete.
                boolean refresh = pulling && canRefresh && !refreshing
                        && pullDistance >= pullThreshold && refreshListener != null;
                pulling = false;
                resetPullOffset();
                if (refresh) {
                    Log.i("SuperPullRefreshListView", "onRefresh");
                    refreshing = true;
                    refreshListener.onRefresh();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                pullDistance = 0;
                resetPullOffset();
                break;
            default:
                break;
        }
        // Every event still goes on to ListView, so scrolling and row clicks keep working during a
        // pull.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int totalItemCount = view.getCount();
        // Example: with 20 items the last position is 19, so the end counts as reached once
        // position 19 is visible. An empty adapter never counts as the end.
        boolean atEnd = totalItemCount > 0 && view.getLastVisiblePosition() >= totalItemCount - 1;
        /* pullDistance 保留到下次按下：这次手势在顶部下拉过就是下拉刷新，不加载更多 */
        if (scrollState == SCROLL_STATE_IDLE && atEnd && pullDistance <= 0
                && canLoadMore && !loadingMore && loadMoreListener != null) {
            Log.i("SuperPullRefreshListView", "onLoadMore, count = " + totalItemCount);
            loadingMore = true;
            loadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
