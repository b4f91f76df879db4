/*
 * Watches a RecyclerView's scrolling and calls onBottom() when a downward scroll reaches the last
 * item, using the isBottom latch so that one arrival gives one call.
 */
package me.sui.arizona.ui.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * RecyclerView滑动监听：向下滑到最后一项时调用一次onBottom()，离开底部后再到底部才会再次调用。
 * 使用时重写onBottom()
 */
public class OverrideOnSrollListener extends RecyclerView.OnScrollListener implements OnBottomListener {
    /**
     * Set when onBottom() fires and cleared only once the list is no longer at the bottom, so more
     * scrolling at the end does not repeat the call.
     */
    private boolean isBottom = false;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int itemCount = layoutManager == null ? 0 : layoutManager.getItemCount();
        boolean atBottom;
        if (layoutManager instanceof LinearLayoutManager) {   // GridLayoutManager也是LinearLayoutManager
            // Example: with 10 items, a last visible position of 9 passes because 9 >= 9. An empty
            // list never counts as the bottom.
            atBottom = itemCount > 0 && ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() >= itemCount - 1;
        } else {
            atBottom = itemCount > 0 && !recyclerView.canScrollVertically(1);
        }
        // 只在用户向下滑动时触发，布局完成时的onScrolled(0, 0)不算
        if (atBottom && !isBottom && dy > 0) {
            isBottom = true;
            onBottom();
        } else if (!atBottom) {
            isBottom = false;
        }
    }

    @Override
    public void onBottom() {
        Log.d("OverrideOnSrollListener", "滑动到底部");
    }
}
