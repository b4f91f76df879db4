/*
 * Shows the signed-in user's unpaid orders as a paged list with pull-to-refresh and load-more on
 * scroll. findAndInitViews builds the list, footer and adapter, then requests page 1.
 * onNetCompleted turns each returned order into a string map, appends it to mList (the same list
 * the adapter reads) and stores totalPageCount. Scrolling near the end sets visible; an idle stop
 * then posts a delayed message whose handler advances page and requests the next page. Refresh
 * empties mList, resets page to 1 and requests again, so page, totalPageCount and mList must stay
 * in step.
 */
package me.sui.arizona.ui.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.adapter.OrderAdapter;
import me.sui.arizona.ui.view.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotPayOrderFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView mListView;
    private List<Map<String, String>> mList;
    private OrderAdapter adapter;
    private View footView;
    /**
     * Recomputed on every scroll callback and read when scrolling stops; true only while another
     * page exists and the last rows are on screen. Example: 20 rows plus the footer give
     * totalItemCount 21, and first visible 12 with 9 visible reaches 21, which is at least 20, so
     * it is true.
     */
    private boolean visible = false;
    /**
     * One-based page sent with each request; advanced by the handler and reset to 1 by refresh.
     */
    private int page = 1;
    /**
     * Zero until the first successful response, so visible stays false and no load-more can start
     * before page 1 arrives.
     */
    private int totalPageCount = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_all_order;
    }

    @Override
    protected void findAndInitViews() {
        super.findAndInitViews();
        // 刷新
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.order_refresh);
        // 显示
        mListView = (ListView) rootView.findViewById(R.id.order_listview);
        // 脚部布局
        footView = LayoutInflater.from(getActivity()).inflate(R.layout.footview_listview, null);
        mList = new ArrayList<Map<String, String>>();
        adapter = new OrderAdapter(mList, getActivity(), this);
        // The footer is added before setAdapter, which older ListView versions require for footers
        // to show.
        mListView.addFooterView(footView);
        mListView.setAdapter(adapter);

        // 设置刷新监听
        refreshLayout.setOnRefreshListener(this);
        // 设置刷新小图标的不同颜色
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light);
        mListView.setOnScrollListener(onScrollListener);

        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Map<String, String> map = new HashMap<>();
        // Each request asks for ten orders per page with the session token; responses are
        // appended, so page must match what mList already holds.
        map.put("token", session.token);
        map.put("page", String.valueOf(page));
        map.put("pageSize", "10");
        NetUtils.get(Api.ACTION.USER_UNPAID_ORDER, map, this, getActivity());
    }

    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
        super.onNetCompleted(action, msg);
        try {
            // Only result 1 is handled; any other result or a JSON error leaves the rows, page and
            // footer as they were.
            if (msg.jsonObject.getInt("result") == 1) {
                JSONObject jsonObject = new JSONObject(msg.jsonObject.getString("body"));
                jsonObject.getString("totalCount");
                // body, data and printTasks are each parsed again from their string form.
                totalPageCount = Integer.parseInt(jsonObject.getString("totalPageCount"));
                JSONArray array = new JSONArray(jsonObject.getString("data"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Map<String, String> map = new HashMap<>();
                    map.put("id", obj.getString("id"));
                    map.put("price", obj.getString("price"));
                    map.put("actualPrice", obj.getString("actualPrice"));
                    map.put("state", obj.getString("state"));
                    map.put("createdAt", obj.getString("createdAt"));
                    JSONArray printTasks = new JSONArray(obj.getString("printTasks"));
                    // Only the number of print tasks is kept, as text; three tasks give docCount
                    // "3".
                    map.put("docCount", String.valueOf(printTasks.length()));
                    mList.add(map);
                }
                // Still empty after appending means the first page had no orders, so the
                // empty-state view replaces the footer.
                if (mList.size() == 0) {
                    footView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.order_nodata).setVisibility(View.VISIBLE);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Example: page 2 with totalPageCount 2 hides the footer because no further page
                // exists.
                if (page >= totalPageCount) {
                    footView.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after a 2 s delay; rows are cleared before page resets
                // so the page-1 response is not appended to old rows.
                mList.removeAll(mList);
                adapter.notifyDataSetChanged();
                page = 1;
                initData();
                refreshLayout.setRefreshing(false);
            }
        }, 2000);
    }

    /**
     * listview的添加尾部的view
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Two stops within 2 s queue two messages, so the page is checked against the total.
            if (msg.what == 1 && page < totalPageCount) {
                // The footer is detached while the page advances and attached again after the
                // request, which keeps it below the rows.
                if (mListView.getFooterViewsCount() != 0) {
                    mListView.removeFooterView(footView);
                    //页码加1
                    page = page + 1;
                }
                // 加载更多内容
                initData();
                mListView.addFooterView(footView);
            }
            return true;
        }
    });

    /**
     * listview的滚动事件
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        //滚动状态改变时回调，停止滚动(scrollState = 0)且已到底部时加载更多
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The message is sent 2 s after the list stops at the end; handleMessage checks the
            // page bound again when it arrives.
            if (scrollState == SCROLL_STATE_IDLE && visible) {
                //上拉加载
                handler.postDelayed(new Runnable() {
                    public void run() {
                        //发消息
                        handler.sendEmptyMessage(1);
                    }
                }, 2000);
            }
        }

        //滚动时一直回调，直到停止滚动才停止回调。单击时回调一次。
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //还有下一页，且列表不为空，且滚到最后一个item附近
            visible = page < totalPageCount && totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
        }
    };

    @Override
    public void onListViewItemWidgetClick(int position) {
        // Calls onRefresh after the base handling, so the list reloads from page 1 two seconds
        // after any row widget click.
        super.onListViewItemWidgetClick(position);
        // 行内按钮（取消、退款）操作成功后刷新列表
        onRefresh();
    }
}
