/*
 * Searches the document library as the user types and shows the results in a three-column grid,
 * loading further pages of 15 when the grid is scrolled to the bottom. Each non-empty edit resets
 * page to 1 and calls request. A page-1 reply replaces the grid's contents and later replies are
 * appended with loadMore. totalCount from the server decides whether another page is requested.
 */
package me.sui.arizona.ui.activity;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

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

public class SearchLibraryActivity extends BaseActivity {
    private EditText editText;
    private RecyclerView recyclerView;
    private int spanCount = 3;
    private int page = 1;
    private int pageSize = 15;
    private String text;
    private DocListAdapter adapter;
    private List<Doc> docs;
    /**
     * Match count reported by the server. It is 0 until a reply arrives, so reaching the bottom
     * before any search shows the no-more toast.
     */
    private int totalCount = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_searchlibrary;
    }

    @Override
    protected void initView() {
        findViewById(R.id.searchlibrary_back).setOnClickListener(this);
        editText = (EditText) findViewById(R.id.searchlibrary_edittext);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit that leaves text sends a fresh page-1 request for the whole current
                // text.
                if (!s.toString().isEmpty()) {
                    text = s.toString();
                    page = 1;
                    request();
                } else {
                    // Clearing the text empties the grid.
                    docs.removeAll(docs);
                    adapter.refresh(docs);
                }
            }
        });
        recyclerView = findView(R.id.searchlibrary_recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false));
        adapter = new DocListAdapter(this, pageSize);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new OverrideOnSrollListener() {
            @Override
            public void onBottom() {
                super.onBottom();
                // Another page is requested while the grid holds fewer documents than
                // totalCount.
                if (adapter.getItemCount() < totalCount) {
                    page++;
                    request();
                } else {
                    MToast.show(SearchLibraryActivity.this, "没有更多数据了");
                }

            }
        });
        // docs starts empty, so clearing the field before any result still has a list to empty.
        docs = new ArrayList<>();
    }

    /**
     * 根据搜索内容请求数据
     */
    private void request() {
        Map<String, String> params = new HashMap<>();
        // A null or empty text omits the parameter, so the request goes out without a text filter.
        if (!TextUtils.isEmpty(text)) {
            params.put("text", text);
        }
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        NetUtils.get(Api.ACTION.DOC_LIST, params, this, this);
    }

    /**
     * 网络请求回调
     */
    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
        super.onNetCompleted(action, msg);
        // A null msg only raises a server-error toast; the grid is left as it was.
        if (msg == null) {
            MToast.show(this, "服务器错误");
        } else {
            switch (action) {
                case Api.ACTION.DOC_LIST:
                    try {
                        if (msg.jsonObject.getInt("result") == 1) {
                            // The whole response, not only body, is parsed as DocListResult.
                            String str = msg.jsonObject.toString();
                            DocListResult result = GsonUtils.jsonToBean(str, DocListResult.class);
                            totalCount = result.getBody().getTotalCount();
                            // docs is replaced by this page's data, so after a later page it holds
                            // only that page, not the whole grid.
                            docs = result.getBody().getData();
                            if (page == 1) {
                                adapter.refresh(docs);
                            } else {
                                adapter.loadMore(docs);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        finish();
    }

}
