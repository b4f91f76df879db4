/*
 * Robolectric tests of the library side of the app, run against the stub server: the drawer's
 * library home with its categories, hot tags, banners and search entry, and the search and
 * category document lists with their paging, sorting and failures. They also cover the web page
 * screen. The stub starts once per class, and its data is reset before each test. Helpers log a
 * student in through the stub and add documents straight into its static map. Asynchronous replies
 * are awaited with TestSupport.waitFor, and timed work is driven by idling the main looper by
 * hand.
 */
package me.sui.arizona;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.activity.DocDetailsActivity;
import me.sui.arizona.ui.activity.DocListActivity;
import me.sui.arizona.ui.activity.MainActivity;
import me.sui.arizona.ui.activity.PrintListActivity;
import me.sui.arizona.ui.activity.SearchLibraryActivity;
import me.sui.arizona.ui.activity.WebActivity;
import me.sui.arizona.utils.MD5Util;
import me.sui.arizona.utils.PreferencesUtils;
import okhttp3.Request;
import okhttp3.RequestBody;
import print.sui.me.auto_scroll_viewpager.InfiniteViewPager;
import print.sui.me.auto_scroll_viewpager.indicator.CirclePageIndicator;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * The stub is started once for the whole class; between tests its data is reset rather than
     * the server restarted.
     */
    @BeforeClass
    public static void startStub() {
        TestSupport.startStub();
    }

    @Before
    public void reset() {
        StubServer.reset();
    }

    @Test
    public void libraryHomeFromDrawerOpensTagsCategoriesDocumentsAndSearch() throws Exception {
        // Logs in, opens the library from the drawer and waits until the category list has its 4
        // rows and the hot tags have loaded.
        MainActivity main = openLibrary(mainActivity().get());
        ListView menus = main.findViewById(R.id.menuList);
        List<String> rows = new ArrayList<>();
        // Row 0 is skipped. With the 4 rows openLibrary waits for, rows 1 to 3 are the three
        // categories, each read as its first two texts and the count of documents its inner list
        // holds.
        for (int i = 1; i < menus.getAdapter().getCount(); i++) {
            // Rows made by getView are not attached to a window, so layOut measures and places
            // them; a RecyclerView only creates its child views during layout, so without this the
            // inner list would have no children to read or click.
            View row = layOut(menus.getAdapter().getView(i, null, menus));
            rows.add(texts(row).get(0) + ":" + texts(row).get(1)
                    + ":" + ((RecyclerView) row.findViewById(R.id.item_libmenu_recyclerview)).getAdapter().getItemCount());
        }
        assertEquals(Arrays.asList("专业资料:数据结构课件:2", "通用课程:高等数学期末复习提纲:2", "资格考试:大学英语四级真题:2"), rows);

        RecyclerView hot = main.findViewById(R.id.recyclerViewHot);
        assertEquals(8, hot.getAdapter().getItemCount());
        assertEquals("期末", texts(hot).get(0));
        // Clicking the first hot tag starts the document list for that tag's text, passed as the
        // "text" extra.
        hot.getChildAt(0).performClick();
        Intent tag = TestSupport.nextStartedActivity(main);
        assertEquals(DocListActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("期末", tag.getStringExtra("text"));

        // Position 3 is the last category. Its title opens the list for category 4, and its first
        // inner item opens the details of document 6 by id and name.
        View exams = layOut(menus.getAdapter().getView(3, null, menus));
        exams.findViewById(R.id.item_libmenu_title).performClick();
        Intent category = TestSupport.nextStartedActivity(main);
        assertEquals(DocListActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(4L, category.getLongExtra("category", 0));
        ((RecyclerView) exams.findViewById(R.id.item_libmenu_recyclerview)).getChildAt(0).performClick();
        Intent doc = TestSupport.nextStartedActivity(main);
        assertEquals(DocDetailsActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals(6, doc.getIntExtra("id", -1));
        assertEquals("大学英语四级真题", doc.getStringExtra("name"));

        Toolbar toolbar = main.findViewById(R.id.appbarindex_toolbar);
        // The search action must be visible on the library page, whereas the category list's
        // toolbar hides it.
        assertTrue(toolbar.getMenu().findItem(R.id.action_search).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        assertEquals(SearchLibraryActivity.class.getName(), TestSupport.nextStartedActivity(main).getComponent().getClassName());
    }

    @Test
    public void bannersAutoScrollWithTheirIndicatorAndOnlyTheWebBannerOpensAPage() throws Exception {
        ActivityController<MainActivity> controller = mainActivity();
        MainActivity main = openLibrary(controller.get());
        InfiniteViewPager pager = main.findViewById(R.id.viewpager);
        CirclePageIndicator indicator = main.findViewById(R.id.indicator);
        // The banner reply arrives asynchronously, so the test first waits until the indicator
        // knows both banners.
        TestSupport.waitFor(() -> indicator.getPageCount() == 2);
        assertEquals(0, indicator.getCurrentPage());
        // Each 5000 ms of idle main looper moves the pager on by one page. With two pages, the
        // second step wraps back to page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, indicator.getCurrentPage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(0, indicator.getCurrentPage());

        // the current page is the web banner, its neighbours the other one
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Clicking every child covers both banners, whatever order the pager holds them in.
            // Only one start is expected, the web banner's, with its url extra.
            pager.getChildAt(i).performClick();
        }
        Intent web = TestSupport.nextStartedActivity(main);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://campusprint.example/notification", web.getStringExtra("url"));
        // A second start from the other banner would show up here; none is expected.
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());

        // While the screen is paused the auto scroll stops: 12000 ms, more than two 5000 ms steps,
        // leave the page at 0. Resuming restarts it, so the next 5000 ms move to page 1.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12000));
        assertEquals(0, indicator.getCurrentPage());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, indicator.getCurrentPage());
    }

    @Test
    public void aFailedReplyShowsTheServersErrorAndTheRestStillFills() throws Exception {
        StubServer.banners.add(null);   // the stub fails on it and answers with its error body
        MainActivity main = openLibrary(mainActivity().get());
        // The failure reaches the user as a toast built from the error body. Matching only its
        // prefix leaves the rest of the message free.
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("服务器出错: java.lang.NullPointerException"));
        // The failed banner reply leaves the indicator with no pages, while the hot tags still
        // load all 8.
        assertEquals(0, ((CirclePageIndicator) main.findViewById(R.id.indicator)).getPageCount());
        assertEquals(8, ((RecyclerView) main.findViewById(R.id.recyclerViewHot)).getAdapter().getItemCount());

        // an action with no address, asked for with an item, is a server error too
        NetUtils.get(9999, null, (action, msg) -> fail("no address, no reply"), main, "1");
        // This toast is the bare prefix with no error text, so equality rather than startsWith
        // tells this failure apart from the banner one.
        TestSupport.waitFor(() -> "服务器出错".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingTheLibraryBeforeItsRepliesThenComingBackShowsThem() throws Exception {
        // Only the main screen is built here. The library page is opened inside the locked block,
        // so its requests go out but are not answered yet.
        MainActivity main = mainActivity().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // A one-element array lets the waiting lambda keep the list it found, since a lambda
        // cannot assign a local variable.
        ListView[] menus = new ListView[1];
        synchronized (StubServer.class) {   // holds the stub's replies back
            nav.getMenu().performIdentifierAction(R.id.nav_library, 0);
            // The library page's list exists before its adapter is set, because the reply that
            // fills it is still held.
            TestSupport.waitFor(() -> (menus[0] = main.findViewById(R.id.menuList)) != null);
            // Switching to the documents page removes the library page's views while its requests
            // are still unanswered.
            nav.getMenu().performIdentifierAction(R.id.nav_mydoc, 0);
            TestSupport.waitFor(() -> main.findViewById(R.id.menuList) == null);
        }
        // Once the lock is released, the held replies arrive and fill the list that is no longer
        // on screen.
        TestSupport.waitFor(() -> menus[0].getAdapter() != null);
        nav.getMenu().performIdentifierAction(R.id.nav_library, 0);
        // Going back to the library shows the very same list instance, already filled, so the late
        // replies were not lost.
        TestSupport.waitFor(() -> main.findViewById(R.id.menuList) == menus[0]);
        assertEquals(4, menus[0].getAdapter().getCount());
    }

    @Test
    public void searchAsYouTypePagesToTheEnd() {
        // Adds 期末模拟卷01 to 期末模拟卷20 to category 2. Together with the 2 documents the stub already
        // matches for 期末, the search has 22 results.
        addDocs("期末模拟卷", 2, 20);
        SearchLibraryActivity search = Robolectric.buildActivity(SearchLibraryActivity.class).setup().get();
        EditText box = search.findViewById(R.id.searchlibrary_edittext);
        RecyclerView grid = search.findViewById(R.id.searchlibrary_recyclerView);
        // Typing alone starts the search; the first page holds 15 results.
        box.setText("期末");
        waitForItems(grid, 15);
        // 线性代数习题集 is accepted although its name lacks the word, because it is one of the stub's
        // matches for 期末.
        for (String name : texts(grid)) assertTrue(name, name.contains("期末") || name.equals("线性代数习题集"));
        // The second page brings the remaining 7 results, 15 + 7 = 22. The next scroll asks again,
        // gets the no-more-data toast, and leaves the count unchanged.
        scrollToBottom(grid);
        waitForItems(grid, 22);
        scrollToBottom(grid);
        TestSupport.waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(22, grid.getAdapter().getItemCount());
        box.setText("四级");
        TestSupport.waitFor(() -> texts(grid).equals(Collections.singletonList("大学英语四级真题")));

        // The number of dialogs shown so far serves as a request counter. Clearing the box must
        // add none within 500 ms and must empty the grid.
        int requests = ShadowDialog.getShownDialogs().size();
        box.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(requests, ShadowDialog.getShownDialogs().size());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void documentsOfACategoryPageSortAndOpen() {
        // Twenty documents, 复习卷01 to 复习卷20 with ids 100 to 119, go into category 2 beside the 2
        // documents the stub already has there, 22 in all.
        addDocs("复习卷", 2, 20);
        DocListActivity list = Robolectric.buildActivity(DocListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DocListActivity.class).putExtra("category", 2L)).setup().get();
        RecyclerView grid = list.findViewById(R.id.recyclerView);
        View footer = list.findViewById(R.id.activity_doc_footview);
        // Pages hold 9 documents: first 9, then 18, then the last 4 make 22.
        waitForItems(grid, 9);
        assertEquals("线性代数习题集", texts(grid).get(0));
        scrollToBottom(grid);
        // The footer shows while the next page is loading and hides once it has arrived.
        assertEquals(View.VISIBLE, footer.getVisibility());
        waitForItems(grid, 18);
        assertEquals(View.GONE, footer.getVisibility());
        // a next page that fails on the network is the one asked for again
        TestSupport.offline(() -> {
            scrollToBottom(grid);
            TestSupport.waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        });
        // Back online, the next scroll still reaches 22, which could not happen if the failed page
        // had been counted as loaded.
        scrollToBottom(grid);
        waitForItems(grid, 22);
        scrollToBottom(grid);
        TestSupport.waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));

        Toolbar toolbar = list.findViewById(R.id.toolbar);
        // Unlike the library home, the category list's toolbar hides the search action.
        assertFalse(toolbar.getMenu().findItem(R.id.action_search).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        PopupWindow sort = shadowOf(list.getApplication()).getLatestPopupWindow();
        // Choosing sort a second time returns the same popup, so the popup is made once and
        // reused.
        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        assertSame(sort, shadowOf(list.getApplication()).getLatestPopupWindow());
        // Sorting by name closes the popup and reloads from the first page: 9 rows again, led by
        // 复习卷01.
        sort.getContentView().findViewById(R.id.pop_sortfiled_name).performClick();
        assertFalse(sort.isShowing());
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 9 && texts(grid).get(0).equals("复习卷01"));

        // The print-list action opens the print queue.
        toolbar.getMenu().performIdentifierAction(R.id.action_print_list, 0);
        assertEquals(PrintListActivity.class.getName(), TestSupport.nextStartedActivity(list).getComponent().getClassName());
        // After the name sort, child 1 is 复习卷02, added with i = 2 and so with id 99 + 2 = 101.
        grid.getChildAt(1).performClick();
        Intent doc = TestSupport.nextStartedActivity(list);
        assertEquals(DocDetailsActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals("复习卷02", doc.getStringExtra("name"));
        assertEquals(101, doc.getIntExtra("id", -1));
    }

    @Test
    public void documentsOfATextShowOnlyItsMatches() {
        DocListActivity list = Robolectric.buildActivity(DocListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DocListActivity.class).putExtra("text", "期末")).setup().get();
        RecyclerView grid = list.findViewById(R.id.recyclerView);
        // Both documents the stub matches for 期末 appear, and no others; the first does not carry
        // the word in its name.
        TestSupport.waitFor(() -> texts(grid).equals(Arrays.asList("线性代数习题集", "高等数学期末复习提纲")));
    }

    @Test
    public void webPageShowsItsTitleAndUrlAndBackStepsThroughItsPages() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "http://campusprint.example/help").putExtra("title", "帮助")).setup().get();
        WebView page = web.findViewById(R.id.web_webview);
        // Title and url come from the intent extras, and the url is loaded into the WebView at
        // start.
        assertEquals("帮助", ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        assertEquals("http://campusprint.example/help", shadowOf(page).getLastLoadedUrl());
        // Two history entries let the WebView go back once.
        shadowOf(page).pushEntryToHistory("http://campusprint.example/help");
        shadowOf(page).pushEntryToHistory("http://campusprint.example/privacy");   // a link followed inside the page
        // The first back press steps back inside the page and keeps the screen open. The second,
        // with no history left, finishes it.
        web.onBackPressed();
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    /** Logs in through the stub as LoginActivity does and starts the main screen. */
    private static ActivityController<MainActivity> mainActivity() throws Exception {
        // Sends the login request synchronously on the test thread through NetUtils' own client,
        // with the password MD5-hashed. The stub's reply carries a token and the student info
        // under "body".
        String json = new JSONObject().put("cellphone", "13800000001").put("password", MD5Util.MD5("123456")).toString();
        Request request = new Request.Builder().url("http://api.web.campusprint.example:6129/student/login")
                .post(RequestBody.create(NetUtils.JSON, json)).build();
        JSONObject body = new JSONObject(NetUtils.client.newCall(request).execute().body().string()).getJSONObject("body");
        // Token, user info JSON and isSetUserInfo are stored in preferences before MainActivity is
        // built, so they are already present when it starts.
        Context app = RuntimeEnvironment.getApplication();
        PreferencesUtils.putString(app, "token", body.getString("token"));
        PreferencesUtils.putString(app, "UserInfoJson", body.getJSONObject("info").toString());
        PreferencesUtils.putBoolean(app, "isSetUserInfo", true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Picks the library in the drawer and waits for its hot tags and categories. */
    private static MainActivity openLibrary(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_library, 0);
        // menus is null until the library page is inflated, and its adapter is null until its
        // reply arrives, so both checks come before the count.
        TestSupport.waitFor(() -> {
            ListView menus = main.findViewById(R.id.menuList);
            RecyclerView hot = main.findViewById(R.id.recyclerViewHot);
            return menus != null && menus.getAdapter() != null && menus.getAdapter().getCount() == 4
                    && hot.getAdapter().getItemCount() > 0;
        });
        return main;
    }

    /**
     * Ids are 99 + i, so i = 1 gives 100. %02d pads the numbers so names sort as 01, 02 … 20,
     * createdAt = i makes later documents newer, and a repeated id replaces the earlier entry in
     * the map.
     */
    private static void addDocs(String prefix, int category, int count) {
        for (int i = 1; i <= count; i++) {
            StubServer.Doc d = new StubServer.Doc();
            d.id = 99 + i;
            d.category = category;
            d.name = String.format("%s%02d", prefix, i);
            d.fileName = d.name + ".pdf";
            d.createdAt = i;
            StubServer.documents.put(d.id, d);
        }
    }

    /**
     * Waits for the adapter's count, then idles the looper so the views appear, since clicks and
     * texts read children that only exist after layout.
     */
    private static void waitForItems(RecyclerView grid, int count) {
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // lets the grid lay out
    }

    private static void scrollToBottom(RecyclerView grid) {
        // Scrolling up first makes the grid move even when it is already at its end, so each call
        // reports a fresh scroll reaching the bottom.
        grid.scrollBy(0, -100000);
        grid.scrollBy(0, 100000);
    }

    private static View layOut(View view) {
        // Measures at an exact 320 px width with free height, then places the view at its measured
        // size.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    /** The texts shown in a view and its children, in order. */
    private static List<String> texts(View view) {
        // Depth first, with a view's own text before its children's; an EditText, being a
        // TextView, counts too.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
