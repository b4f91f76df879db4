/*
 * Shows the user's pending print tasks as a paged list with pull-to-refresh, tick selection,
 * long-press delete, and a settlement button that hands the ticked tasks to the order screen.
 * initData requests one page of ten using the page field, and onNetCompleted appends the results
 * to mList, records totalPageCount and drops the footer once the last page is in. Scrolling near
 * the end with pages left sets visible; when scrolling stops, a delayed message 1 reaches the
 * handler, which advances page and loads again. Ticks live in positions as string list indexes, so
 * every removal or reload must keep them in step with mList.
 */
package me.sui.arizona.ui.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.PrintInCartResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.adapter.PrintListAdapter;
import me.sui.arizona.ui.view.SwipeRefreshLayout;
import me.sui.arizona.utils.MToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private ListView mListView;
    /**
     * Set by onScroll. It is true when more pages remain and the last or second-last row is on
     * screen, and it is read when scrolling stops.
     */
    private boolean visible = false;
    private PrintListAdapter adapter;
    /**
     * This is the 1-based page number sent with each request. Only the handler advances it, and
     * refresh resets it to 1.
     */
    private int page = 1;
    private PopupWindow window;
    /**
     * Total page count reported by the server. It stays 0 until the first response, so the
     * handler's check and visible both stay false until then.
     */
    private int totalPageCount = 0;
    private View footView;
    /**
     * Holds the tasks from every loaded page in display order. It is handed to the adapter at
     * creation, and each change here is followed by notifyDataSetChanged.
     */
    private List<PrintInCartResult.PrintInfo> mList;
    /**
     * The handler is built during construction on the main thread, so both message 1 and the
     * delayed refresh runnable run there and may touch views.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 loads the next page while pages remain (two stops within 2 s queue two
            // messages). Re-adding the footer afterwards keeps exactly one footer attached.
            if (msg.what == 1 && page < totalPageCount) {
                if (mListView.getFooterViewsCount() != 0) {
                    mListView.removeFooterView(footView);
                }
                // page is advanced before initData so the request asks for the next page; the
                // response is appended to mList, not swapped in.
                page++;
                initData();
                mListView.addFooterView(footView);
            }
            return true;
        }
    });
    /**
     * Ticked rows, stored as decimal strings of 0-based indexes into mList. The same list is
     * passed to the adapter.
     */
    private List<String> positions;
    /**
     * Updated on every scroll. ListView only holds on-screen rows as children, so an adapter
     * position minus this value gives the child index.
     */
    private int firstVisibleItemPosition = 0;
    private int choosePositon = -1;
    private int notChangedItem = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_print_list;
    }

    @Override
    protected void initView() {
        findViewById(R.id.printlist_back).setOnClickListener(this);
        findViewById(R.id.printlist_settlement).setOnClickListener(this);
        mListView = findView(R.id.printlist_listview);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.printlist_refresh);
        // The footer is inflated without a parent and added before setAdapter, which older
        // ListView versions require before they will show footers.
        footView = LayoutInflater.from(this).inflate(R.layout.footview_listview, null);
        mListView.addFooterView(footView);
        positions = new ArrayList<>();
        deletePosition = new ArrayList<>();
        mList = new ArrayList<>();
        adapter = new PrintListAdapter(this, mList, positions);
        mListView.setAdapter(adapter);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this);
        // This listener is replaced further down by a wrapper that records the first visible row
        // and then forwards to it.
        mListView.setOnScrollListener(onScrollListener);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row is no task.
                if (position >= mList.size()) {
                    return;
                }
                // With no ticks yet there is nothing to search, so the position is added and its
                // row icon is switched to chosen.
                if (positions.size() == 0) {
                    positions.add(String.valueOf(position));
                    // Child index is position minus the first visible row; e.g. tapping position
                    // 12 while row 10 is at the top updates child 2.
                    ImageView imgView = (ImageView) mListView.getChildAt(position - firstVisibleItemPosition).findViewById(R.id.item_printline_choose);
                    imgView.setImageResource(R.mipmap.ic_pay_choose);
                } else {
                    // A position that is already ticked is unticked. The removal inside the
                    // for-each is followed at once by return, so the loop never resumes.
                    for (String string : positions) {
                        int choosePosition = Integer.parseInt(string);
                        if (choosePosition == position) {
                            positions.remove(string);
                            ImageView imgView = (ImageView) mListView.getChildAt(choosePosition - firstVisibleItemPosition).findViewById(R.id.item_printline_choose);
                            imgView.setImageResource(R.mipmap.ic_pay_notchoose);
                            return;
                        }
                    }
                    // The position was not found, so it becomes a new tick.
                    positions.add(String.valueOf(position));
                    ImageView imgView = (ImageView) mListView.getChildAt(position - firstVisibleItemPosition).findViewById(R.id.item_printline_choose);
                    imgView.setImageResource(R.mipmap.ic_pay_choose);
                }


            }
        });
        //滚动下拉时获取第一个可见的item，并交给加载下一页的监听
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisibleItemPosition = firstVisibleItem;
                onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on the footer is consumed without opening a popup.
                if (position >= mList.size()) {
                    return true;
                }
                showPop(position);
                return true;
            }
        });
        initData();
    }

    /**
     * Pops a one-item delete menu under the pressed row. Confirming sends a DELETE for that task's
     * id and, on result 1, drops the task and fixes the ticks locally.
     */
    private void showPop(final int index) {
        View showView = mListView.getChildAt(index - firstVisibleItemPosition);
        View view = LayoutInflater.from(this).inflate(R.layout.pop_sortfield, null);
        window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that setOutsideTouchable lets outside taps dismiss the
        // popup on older platform versions.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setOutsideTouchable(true);
        window.showAsDropDown(showView);
        TextView tv = (TextView) view.findViewById(R.id.pop_sortfiled_name);
        tv.setText("删除");
        tv.setGravity(Gravity.CENTER);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                Log.i("log", index + "====" + firstVisibleItemPosition + "======" + mList.size());
                // The task id is appended after a slash as a path segment. index was captured when
                // the popup opened, so it refers to mList as it was at that moment.
                NetUtils.httpDelete(Api.ACTION.DELETE_FROM_CSRT, "/" + mList.get(index).getId(), new NetUtils.NetCompleteCallBack() {
                    @Override
                    public void onNetCompleted(int action, ResultMsg msg) {
                        try {
                            if (msg.jsonObject.getInt("result") == 1) {
                                // The deleted row's tick goes; ticks below it move up a row with
                                // their tasks, and the adapter redraws them.
                                for (ListIterator<String> it = positions.listIterator(); it.hasNext(); ) {
                                    // For example, deleting row 2 while rows {1, 2, 5} are ticked
                                    // leaves {1, 4}.
                                    int number = Integer.parseInt(it.next());
                                    if (number == index) {
                                        it.remove();
                                    } else if (number > index) {
                                        it.set(String.valueOf(number - 1));
                                    }
                                }
                                mList.remove(index);
                                adapter.notifyDataSetChanged();
                                // With no tasks left, the footer is removed and hidden, so only
                                // the empty list remains.
                                if (mList.size() == 0) {
                                    mListView.removeFooterView(footView);
                                    footView.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, PrintListActivity.this);
            }
        });
    }

    /**
     * Page size is fixed at 10. The activity is passed for both trailing arguments, and the reply
     * arrives at onNetCompleted below.
     */
    private void initData() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("page", String.valueOf(page));
        map.put("pageSize", "10");
        NetUtils.get(Api.ACTION.USER_PRINT_LIST, map, this, this);
    }

    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
        super.onNetCompleted(action, msg);
        try {
            if (msg.jsonObject.getInt("result") == 1) {
                JSONObject jsonObject = new JSONObject(msg.jsonObject.getString("body"));
                // The value is read and discarded; if the key is absent, the JSONException skips
                // the rest of the update.
                jsonObject.getInt("totalCount");
                totalPageCount = jsonObject.getInt("totalPageCount");
                PrintInCartResult printInCartResult = GsonUtils.jsonToBean(msg.jsonObject.getString("body"),
                        PrintInCartResult.class);
                mList.addAll(printInCartResult.getData());
                Log.i("log", "============" + mList.size());
                // If the list is still empty after the append, the no-data view is shown and the
                // settlement button background changes.
                if (mList.size() != 0) {
                    findViewById(R.id.printlist_nodata).setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                } else {
                    findViewById(R.id.printlist_nodata).setVisibility(View.VISIBLE);
                    findViewById(R.id.printlist_settlement).setBackgroundResource(R.color.colorLine);
                }
                // Once the last page is in, or the server reports zero pages, the footer is
                // removed. For example, totalPageCount 3 removes it after page 3 loads.
                if (page >= totalPageCount) {
                    mListView.removeFooterView(footView);
                    footView.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRefresh() {
        // After a 2000 ms delay on the main thread, the list and its ticks are cleared and
        // reloaded from the first page, and the spinner is stopped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.removeAll(mList);
                positions.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                initData();
                refreshLayout.setRefreshing(false);
            }
        }, 2000);
    }

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A new page is only requested when scrolling stops while visible is set. It goes out
            // after 2000 ms through message 1, so the handler checks page < totalPageCount again
            // at that point.
            if (scrollState == SCROLL_STATE_IDLE) {
                if (visible) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                        }
                    }, 2000);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: 10 tasks plus the footer give totalItemCount 11. With row 5 first and 5
            // rows visible, 10 >= 10 holds, so visible is true while page < totalPageCount.
            visible = page < totalPageCount && totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
        }
    };

    private List<String> deletePosition;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.printlist_back:
                finish();
                break;
            case R.id.printlist_settlement:
                // With nothing ticked, a toast is shown and the screen stays.
                if (positions.size() == 0) {
                    MToast.show(this, "您没有选择打印任务");
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray();
                        // Builds one order entry per tick, in tick order. bothside, copies and
                        // handouts are copied from the task, and lib and studentDocumentId are
                        // left empty.
                        for (String string : positions) {
                            JSONObject object = new JSONObject();
                            PrintInCartResult.PrintInfo printInfo = mList.get(Integer.parseInt(string));
                            object.put("bothside", printInfo.getBothside());
                            object.put("copies", printInfo.getCopies());
                            object.put("handouts", printInfo.getHandouts());
                            object.put("lib", "");
                            object.put("printTaskId", printInfo.getId());
                            object.put("studentDocumentId", "");
                            jsonArray.put(object);
                        }
                        Intent intent = new Intent(this, CreatePrintOrderActivity.class);
                        // The array travels as a JSON string extra together with the tick count,
                        // and this screen is then finished.
                        intent.putExtra("tasks", jsonArray.toString());
                        intent.putExtra("count",positions.size());
                        startActivity(intent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}
