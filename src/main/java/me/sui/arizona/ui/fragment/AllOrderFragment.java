/*
 * Shows the user's orders as a paged list. initData asks for one page of 10 orders with the
 * session token, and onNetCompleted appends the parsed orders to mList, which the adapter shares.
 * When the list is stopped at its end and more pages remain, a message is sent 2 s later that
 * moves to the next page and asks for it. A pull-to-refresh, or a widget click reported by the
 * adapter, clears the list after 2 s and reloads from page 1. The scroll listener, the handler and
 * the reply handler share page, totalPageCount and visible.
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

/**
 * Implements the app's own SwipeRefreshLayout listener, so a pull gesture calls onRefresh here.
 */
public class AllOrderFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private ListView mListView;
    private SwipeRefreshLayout refreshLayout;
    private OrderAdapter adapter;

    private List<Map<String, String>> mList; // OrderAdapter传入的数据
    private View footView; // 底部加载提示
    private boolean visible = false; // 是否可见
    private int page = 1; // 默认请求第一页数据
    /**
     * Stays 0 until the first successful reply, so onScroll cannot allow paging before that.
     */
    private int totalPageCount = 0; // 最多请求页数

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_all_order;
    }

    @Override
    protected void findAndInitViews() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.order_refresh);
        mListView = (ListView) rootView.findViewById(R.id.order_listview);
        footView = LayoutInflater.from(getActivity()).inflate(R.layout.footview_listview, null);
        mList = new ArrayList<>();
        // The adapter holds this same mList object, so every later change must mutate the list in
        // place and then notify the adapter; the adapter also gets this fragment for item-widget
        // callbacks.
        adapter = new OrderAdapter(mList, getActivity(), this);
        // The footer is added before setAdapter, which older ListView versions require.
        mListView.addFooterView(footView);
        mListView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light);
        mListView.setOnScrollListener(onScrollListener);
        // session can be used here because BaseFragment.onCreateView fills it before it calls
        // findAndInitViews.
        initData();
    }

    /**
     * Only reads page, so callers must set page first; this fragment is passed as the
     * NetCompleteCallBack, so the reply comes back through onNetCompleted.
     */
    private void initData() {
        Map<String, String> params = new HashMap<>();
        params.put("token", session.token);
        params.put("page", String.valueOf(page));
        params.put("pageSize", "10");
        NetUtils.get(Api.ACTION.USER_ALL_ORDER, params, this, getActivity());
    }

    // 滚动事件
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 当不滚动时
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // 判断是否滚动到底部
                if (visible) {
                    // Each idle stop at the end posts its own delayed message, and earlier ones
                    // are not cancelled.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            handler.sendEmptyMessage(1);
                        }
                    }, 2000);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the footer: with 10 orders plus the footer it is 11, and
            // showing rows 3 to 10 gives 3 + 8 = 11 >= 10, so visible becomes true.
            if (page < totalPageCount && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
                visible = true;
            } else {
                visible = false;
            }
        }
    };

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Two stops within 2 s queue two messages, so the page is checked against the total
            // again here.
            if (message.what == 1 && page < totalPageCount) {
                // page goes up only when a footer was attached; the footer is taken off before the
                // request and put back after it.
                if (mListView.getFooterViewsCount() != 0) {
                    mListView.removeFooterView(footView);
                    page++;
                }
                initData();
                //加载完后重置footer，可以重复继续加载
                mListView.addFooterView(footView);
            }
            return true;
        }
    });

    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
        super.onNetCompleted(action, msg);
        try {
            // Only result 1 is handled; any other result leaves the list unchanged.
            int jsonResult = msg.jsonObject.getInt("result");
            if (jsonResult == 1) {
                // body and data are read as strings and parsed again into JSON.
                JSONObject jsonBody = new JSONObject(msg.jsonObject.getString("body"));
                // Updated on every reply, so the latest page sets the paging limit.
                totalPageCount = Integer.parseInt(jsonBody.getString("totalPageCount"));
                JSONArray dataArray = new JSONArray(jsonBody.getString("data"));
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject jsonOrder = dataArray.getJSONObject(i);
                    Map<String, String> map = new HashMap<>();
                    map.put("id", jsonOrder.getString("id"));
                    map.put("price", jsonOrder.getString("price"));
                    map.put("actualPrice", jsonOrder.getString("actualPrice"));
                    map.put("state", jsonOrder.getString("state"));
                    map.put("createdAt", jsonOrder.getString("createdAt"));
                    // The count of print tasks in an order, stored as text like every other field
                    // in the map.
                    map.put("docCount", String.valueOf(new JSONArray(jsonOrder.getString("printTasks")).length()));
                    mList.add(map);
                }
                // mList can only be empty here on a first page with no orders; in that case the
                // footer is hidden and the no-data view is shown instead of notifying the adapter.
                if (mList.size() == 0) {
                    footView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.order_nodata).setVisibility(View.VISIBLE);
                } else {
                    adapter.notifyDataSetChanged(); //更新数据
                }
                // With totalPageCount 3, the reply for page 3 hides the footer; onScroll also
                // stops setting visible once page is 3.
                if (page >= totalPageCount) {
                    footView.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            // Rows added before the failing order stay in mList, but the adapter is not notified
            // of them.
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears in place because the adapter was given this same list object, and
                // reloads from the first page.
                mList.removeAll(mList);
                adapter.notifyDataSetChanged();
                // page goes back to 1 only after the list is cleared, so the reply for page 1
                // fills an empty list.
                page = 1;
                initData();
                /** 停止刷新 */
                refreshLayout.setRefreshing(false);
            }
        }, 2000);
    }

    @Override
    public void onListViewItemWidgetClick(int position) {
        super.onListViewItemWidgetClick(position);
        // A widget click in a row reloads the whole list from page 1 after the same 2 s delay.
        onRefresh();
    }
}
