/*
 * Builds the library home screen: a header holding a banner pager and a horizontal hot list, above
 * a menu list of document categories. findAndInitViews wires the views and sends three requests,
 * BANNER, HOT and INDEX_DOCS, with this fragment as callback. onNetCompleted branches on the
 * action and fills the matching adapter. The INDEX_DOCS reply also builds session.menuList from
 * the body's keys and drops "category3". Pull-to-refresh only waits 2 s and then hides the
 * spinner; it sends no request.
 */
package me.sui.arizona.ui.fragment;

import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.common.Doc;
import me.sui.arizona.model.bean.result.BannerResult;
import me.sui.arizona.model.bean.result.ErrorResult;
import me.sui.arizona.model.bean.result.HotResult;
import me.sui.arizona.model.bean.result.LibIndexResult;
import me.sui.arizona.model.bean.result.LibMenuListResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.adapter.BannerAdapter;
import me.sui.arizona.ui.adapter.HotAdapter;
import me.sui.arizona.ui.adapter.LibMenuAdapter;
import me.sui.arizona.utils.MToast;

import org.json.JSONException;
import org.json.JSONObject;

import print.sui.me.auto_scroll_viewpager.InfiniteViewPager;
import print.sui.me.auto_scroll_viewpager.indicator.CirclePageIndicator;

public class LibraryFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listViewMenu;
    private LibMenuAdapter libMenuAdapter;
    private View headView;
    BannerAdapter bannerAdapter;
    InfiniteViewPager mViewPager;
    CirclePageIndicator mCircleIndicator;
    HotAdapter hotAdapter;
    RecyclerView recyclerViewHot;
    /**
     * Labels for category1, category2 and category4, in that order; category3 has no label because
     * it is dropped.
     */
    private String[] name = {"专业资料", "通用课程", "资格考试"};

    /**
     * Maps each category key to its documents, filled from the INDEX_DOCS reply with "category3"
     * removed.
     */
    private Map<String, List<Doc>> docs;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_library;
    }

    @Override
    protected void findAndInitViews() {
        super.findAndInitViews();
        swipeRefreshLayout = findView(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The sleep runs on a background thread, and onPostExecute runs on the main
                // thread, so the spinner can be stopped there.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... args) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }.execute();
            }
        });
        // Inflated with no parent because ListView attaches the header itself.
        headView = LayoutInflater.from(getActivity()).inflate(R.layout.include_library_header, null, false);
        listViewMenu = findView(R.id.menuList);
        // The header is added before the list has an adapter; the menu adapter is set only when
        // the INDEX_DOCS reply arrives.
        listViewMenu.addHeaderView(headView);
        mViewPager = (InfiniteViewPager) headView.findViewById(R.id.viewpager);
        mCircleIndicator = (CirclePageIndicator) headView.findViewById(R.id.indicator);
        // The BANNER reply uses bannerAdapter, which is created on the next line, so this depends
        // on the reply being delivered after findAndInitViews returns; the same holds for HOT and
        // hotAdapter.
        NetUtils.get(Api.ACTION.BANNER, null, this, getActivity());
        bannerAdapter = new BannerAdapter(getActivity());
        mViewPager.setAdapter(bannerAdapter);
        NetUtils.get(Api.ACTION.HOT, null, this, getActivity());
        recyclerViewHot = (RecyclerView) headView.findViewById(R.id.recyclerViewHot);
        recyclerViewHot.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        hotAdapter = new HotAdapter(getActivity());
        recyclerViewHot.setAdapter(hotAdapter);
        NetUtils.get(Api.ACTION.INDEX_DOCS, null, this, getActivity());
    }

    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
        // Each branch works the same way: result 1 fills its view and returns, and any other
        // result shows the error from "body". A null jsonObject is skipped without a message.
        // A reply may arrive after the fragment has left the screen (getActivity() is null then),
        // so the activity kept in onActivityCreated is used.
        switch (action) {
            case Api.ACTION.BANNER:
                if (msg.jsonObject != null) {
                    try {
                        int jsonResult = msg.jsonObject.getInt("result");
                        if (jsonResult == 1) {
                            BannerResult bannerResult = GsonUtils.jsonToBean(msg.jsonObject.toString(), BannerResult.class);
                            List<BannerResult.Banner> list = bannerResult.getBody();
                            bannerAdapter.setData(list);
                            // Auto-scroll starts only after the banners are set, and the indicator
                            // is bound after the adapter has its pages.
                            mViewPager.startAutoScroll(5000);
                            mCircleIndicator.setViewPager(mViewPager);
                            return;
                        }
                        ErrorResult errorResult = GsonUtils.getGson().fromJson(msg.jsonObject.get("body").toString(), ErrorResult.class);
                        MToast.show(activity, errorResult.getErrorDescription());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case Api.ACTION.HOT:
                if (msg.jsonObject != null) {
                    try {
                        int jsonResult = msg.jsonObject.getInt("result");
                        if (jsonResult == 1) {
                            HotResult hotResult = GsonUtils.jsonToBean(msg.jsonObject.toString(), HotResult.class);
                            List<HotResult.Hot> list = hotResult.getBody();
                            hotAdapter.setData(list);
                            return;
                        }
                        ErrorResult errorResult = GsonUtils.getGson().fromJson(msg.jsonObject.get("body").toString(), ErrorResult.class);
                        MToast.show(activity, errorResult.getErrorDescription());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case Api.ACTION.INDEX_DOCS:
                if (msg.jsonObject != null) {
                    try {
                        int jsonResult = msg.jsonObject.getInt("result");
                        if (jsonResult == 1) {
                            LibIndexResult libIndexResult = GsonUtils.jsonToBean(msg.jsonObject.toString(), LibIndexResult.class);
                            // docs comes from the Gson mapping of body, while the menu is built
                            // from the raw body keys, so both describe the same categories.
                            docs = libIndexResult.getBody();
                            JSONObject jsonObjectBody = msg.jsonObject.getJSONObject("body");
                            Iterator<String> iterator = jsonObjectBody.keys();
                            // The list is replaced on each reply and kept on the session, not on
                            // the fragment.
                            session.menuList = new ArrayList<>();
                            // id counts only kept keys, so ids stay contiguous: keys category1,
                            // category2, category3, category4 give ids 0, 1, 2 with the three
                            // labels.
                            int id = 0;
                            while (iterator.hasNext()) {
                                // A Menu is also created for category3, but it is dropped without
                                // being added.
                                LibMenuListResult.Menu menu = new LibMenuListResult.Menu();
                                menu.setId(id);
                                String key = iterator.next();
                                if (!TextUtils.equals("category3", key)) {
                                    menu.setValueKey(key);
                                    // A key outside these three still gets a menu entry and an id,
                                    // but no text.
                                    switch (menu.getValueKey()) {
                                        case "category1":
                                            menu.setText(name[0]);
                                            break;
                                        case "category2":
                                            menu.setText(name[1]);
                                            break;
                                        case "category4":
                                            menu.setText(name[2]);
                                            break;
                                    }

                                    id++;
                                    session.menuList.add(menu);
                                }
                            }
                            // Removed so the adapter's map matches the menu entries, which also
                            // leave out category3.
                            docs.remove("category3");
                            libMenuAdapter = new LibMenuAdapter(activity, session.menuList, docs);
                            listViewMenu.setAdapter(libMenuAdapter);
                            return;
                        }
                        ErrorResult errorResult = GsonUtils.getGson().fromJson(msg.jsonObject.get("body").toString(), ErrorResult.class);
                        MToast.show(activity, errorResult.getErrorDescription());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mViewPager != null) {
            // Restarted on every resume, even before any banner data has arrived.
            mViewPager.startAutoScroll(5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mViewPager != null) {
            mViewPager.stopAutoScroll();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mViewPager != null) {
            // Stopped here as well as in onPause, so auto-scroll is off whenever the fragment is
            // not visible.
            mViewPager.stopAutoScroll();
        }
    }
}
