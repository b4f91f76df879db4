/*
 * Drives paging in CommentActivity by writing its currentPage field and then calling loadComments,
 * so loadComments must read currentPage when it runs. Pull-down resets to the first page. Pull-up
 * advances one page, and DelayedLoadRunnable steps it back if that page lies past the end.
 */
package me.sui.arizona.ui.activity;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 评论列表下拉刷新第一页，上拉加载下一页
 */
class CommentRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
    private final CommentActivity activity;

    CommentRefreshListener(CommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        activity.currentPage = 1;
        activity.loadComments();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        activity.currentPage++;
        activity.loadComments();
    }
}
