/*
 * Shows a three-column grid of documents that match the search text and category from the intent
 * extras, nine per page. request builds a GET query from the non-empty filters plus page and
 * pageSize. Its reply stores totalCount and either replaces the grid (page 1) or appends the page
 * and hides the loading footer. Reaching the bottom works out the next page from the count already
 * loaded, and the sort menu restarts at page 1 sorted by name.
 */
package me.sui.arizona.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.common.Doc;
import me.sui.arizona.model.bean.result.DocListResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.adapter.DocListAdapter;
import me.sui.arizona.ui.view.OverrideOnSrollListener;
import me.sui.arizona.utils.MToast;

import org.json.JSONException;

public class DocListActivity extends BaseActivity {

    private int spanCount = 3;
    private RecyclerView recyclerView;
    /**
     * 0 means no category filter, and request then leaves it out.
     */
    private Long category = 0l;
    /**
     * Optional query filters; null or empty ones are left out of the query.
     */
    private String text, tag, sortField, sort;
    private DocListAdapter adapter;
    private View footView;

    /**
     * page is 1-based. totalCount comes from the last reply and stays 0 until one arrives, so
     * hitting the bottom before that shows "no more".
     */
    private int page = 1, pageSize = 9, totalCount = 0;

    /**
     * Holds only the last page received; each reply overwrites it.
     */
    private List<Doc> docs;
    Toolbar toolbar;
    PopupWindow window;

    @Override
    protected void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("文档");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = findView(R.id.recyclerView);
        footView = findViewById(R.id.activity_doc_footview);
        footView.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false));

        adapter = new DocListAdapter(this, pageSize);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new OverrideOnSrollListener() {
            @Override
            public void onBottom() {
                super.onBottom();
                // Loads the next page while fewer items are loaded than the server's total. page
                // follows the documents loaded, so a page whose request failed is asked for
                // again; the footer stays visible until a page arrives.
                if (adapter.getItemCount() < totalCount) {
                    footView.setVisibility(View.VISIBLE);
                    // Example: 18 loaded gives 18/9+1 = page 3, and 20 loaded also gives 20/9+1 =
                    // 3, because integer division drops the part of a page.
                    page = adapter.getItemCount() / pageSize + 1;
                    request();
                } else
                    MToast.show(DocListActivity.this, "没有更多数据了");
            }
        });

        docs = new ArrayList<>();

        getSearchFields();

        request();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.index, menu);
        menu.findItem(R.id.action_search).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_print_list:
                startActivity(new Intent(this, PrintListActivity.class));
                break;
            case R.id.action_sort:
                showSortFieldPop();
                break;
        }

        return true;
    }

    private void showSortFieldPop() {
        // A new popup is built only when none is showing, so repeated taps do not stack popups.
        if (window == null || !window.isShowing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.pop_sortfield, null);

            window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            window.setOutsideTouchable(true);

            window.showAsDropDown(toolbar);

            view.findViewById(R.id.pop_sortfiled_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortField = "name";
                    // Sorting starts again from page 1, so the reply replaces the grid.
                    page = 1;
                    request();
                    window.dismiss();
                }
            });
        }
    }

    /**
     * Example: text "math", category 0, page 2 gives text=math, page=2, pageSize=9.
     */
    private void request() {
        Map<String, String> params = new HashMap<>();
        if (category != 0l)
            params.put("category", String.valueOf(category));
        if (!TextUtils.isEmpty(tag))
            params.put("tag", tag);
        if (!TextUtils.isEmpty(text))
            params.put("text", text);
        if (!TextUtils.isEmpty(sortField))
            params.put("sortField", sortField);
        if (!TextUtils.isEmpty(sort))
            params.put("sort", sort);

        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));

        NetUtils.get(Api.ACTION.DOC_LIST, params, this, this);
    }

    /**
     * The starting intent must carry extras. Missing keys default to empty text and category 0.
     */
    private void getSearchFields() {
        Bundle bundle = getIntent().getExtras();
        text = bundle.getString("text", "");
        category = bundle.getLong("category", 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doc_list;
    }

    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
        super.onNetCompleted(action, msg);

        // A null reply shows a server error toast and leaves the grid and footer as they are.
        if (msg == null)
            MToast.show(this, "服务器错误");
        else {
            switch (action) {
                case Api.ACTION.DOC_LIST:
                    try {

                        // Any result other than 1 is ignored, so a visible footer stays shown.
                        if (msg.jsonObject.getInt("result") == 1) {
                            String json = msg.jsonObject.toString();
                            DocListResult docListResult = GsonUtils.jsonToBean(json, DocListResult.class);
                            totalCount = docListResult.getBody().getTotalCount();
                            docs = docListResult.getBody().getData();

                            // Page 1 replaces the grid's contents; later pages are appended and
                            // the footer is hidden.
                            if (page == 1)
                                adapter.refresh(docs);
                            else {
                                adapter.loadMore(docs);
                                footView.setVisibility(View.GONE);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    }
}
