/*
 * Runs on the activity's behalf and touches its currentPage and listView directly.
 */
package me.sui.arizona.ui.activity;

import me.sui.arizona.utils.MToast;

/**
 * 请求的页码超出总页数时由loadComments延迟执行：收起加载状态，页码退回到上一页
 */
class DelayedLoadRunnable implements Runnable {
    private final CommentActivity activity;

    DelayedLoadRunnable(CommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Does nothing when the activity is closing, because this delayed task can still run after
        // the user has left.
        if (activity.isFinishing()) {
            return;
        }
        // The guard keeps the page at 1 or above: 4 goes back to 3, but 1 stays 1.
        if (activity.currentPage > 1) {
            activity.currentPage--;
        }
        // Ends the pull-to-refresh loading state, whether it was started by a pull-down or a
        // pull-up.
        activity.listView.onRefreshComplete();
        MToast.show(activity, "没有更多评论了");
    }
}
