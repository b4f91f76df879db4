/*
 * Robolectric tests drive the document screens against StubServer: the my-documents list, upload,
 * print options, share, delete, document details and comments. StubServer's static collections are
 * seeded through ownDoc and comment, and are read back after UI actions to check what the app
 * sent. Every test starts from a reset server and a logged-in session, so no test sees rows from
 * another. The main looper is advanced by hand with idle(), so delays the app posts run only when
 * a test allows them. Holding the StubServer class lock stalls replies, which lets the test check
 * the UI before the answer lands.
 */
package me.sui.arizona;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.joanzapata.pdfview.PDFView;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import androidx.test.platform.app.InstrumentationRegistry;
import me.sui.arizona.model.bean.common.Doc;
import me.sui.arizona.model.bean.result.CommentResult;
import me.sui.arizona.ui.activity.CommentActivity;
import me.sui.arizona.ui.activity.DocDetailsActivity;
import me.sui.arizona.ui.activity.DocListActivity;
import me.sui.arizona.ui.activity.EditCommentActivity;
import me.sui.arizona.ui.activity.MainActivity;
import me.sui.arizona.ui.activity.PrintListActivity;
import me.sui.arizona.ui.view.CommonDialog;
import me.sui.arizona.utils.TimeUtils;
import stub.StubFiles;
import stub.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {
    /**
     * Taken once per test instance; seeded times are offsets from it, so expected labels such as
     * TimeUtils.getTime(now - 60000L) match the rows exactly.
     */
    private final long now = System.currentTimeMillis();

    @BeforeClass
    public static void startStub() {
        TestSupport.startStub();
    }

    @Before
    public void setUp() throws Exception {
        // Server state is cleared before logging in. Touch mode is on so that views react to
        // clicks as they would to a finger.
        StubServer.reset();
        TestSupport.logIn();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void myDocumentsPageOnScrollRefreshAndSortByName() {
        // Seeds ids 101..112 named 文档B..文档M, since 'A' + 1 is 'B' and 'A' + 12 is 'M'. Each is i
        // minutes older, so 文档B is the newest.
        for (int i = 1; i <= 12; i++) ownDoc(100 + i, "文档" + (char) ('A' + i), now - i * 60000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.mydoc_listview);
        // 11 is a first page of 10 documents plus the footer row, which getView(10) returns below.
        TestSupport.waitFor(() -> list.getCount() == 11);
        View footer = list.getAdapter().getView(10, null, list);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("文档B.pdf", text(list.getChildAt(0), R.id.item_doc_filename));
        assertEquals(TimeUtils.getTime(now - 60000L), text(list.getChildAt(0), R.id.item_doc_readtime));

        // two stops at the end within 2 s load the one page left, and ask for nothing past it
        list.setSelection(list.getCount() - 1);
        // Lets the jump to the last row lay out before the scroll listener is called.
        idle(100);
        synchronized (StubServer.class) { // holds the replies back until both stops have fired
            for (int stop = 0; stop < 2; stop++) {
                // The listener is called directly, twice and 1 s apart, so both stops fall inside
                // the 2 s window.
                shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                idle(1000);
            }
            idle(1000);
        }
        // 13 is all 12 documents plus the footer, which hides because this was the last page.
        TestSupport.waitFor(() -> list.getCount() == 13);
        assertEquals("文档M.pdf", fileName(list, 11));
        assertEquals(View.GONE, footer.getVisibility());

        // on the last page the end of the list loads nothing more, though the server has more now
        for (int i = 13; i <= 21; i++) ownDoc(100 + i, "文档" + (char) ('A' + i), now - i * 60000L);
        // Adds 文档N..文档V (ids 113..121) and 文档A, dated now, so 文档A is newest of the 22 on the
        // server.
        ownDoc(200, "文档A", now);
        // The count is compared again after scrolling; an unchanged count means no request went
        // out.
        int requests = ShadowDialog.getShownDialogs().size(); // each request shows NetUtils' loading dialog
        scrollToEnd(list);
        assertEquals(requests, ShadowDialog.getShownDialogs().size());
        assertEquals(13, list.getCount());

        // Back at the top, so the swipe below starts a refresh instead of scrolling.
        list.setSelection(0);
        idle(0);
        pullToRefresh(main.findViewById(R.id.mydoc_refresh));
        synchronized (StubServer.class) { // holds the reply back: the list knows it was emptied before it comes
            idle(2500);
            // While the reply is held, the list shows only its footer row.
            assertEquals(1, list.getCount());
        }
        // After the refresh the first page is 10 rows plus the footer, led by 文档A as the newest
        // document.
        TestSupport.waitFor(() -> list.getCount() == 11 && "文档A.pdf".equals(fileName(list, 0)));

        shadowOf(main).clickMenuItem(R.id.action_sort);
        PopupWindow sort = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        synchronized (StubServer.class) {
            // Choosing sort-by-name empties the list at once, leaving only the footer until the
            // reply arrives.
            sort.getContentView().findViewById(R.id.pop_sortfiled_name).performClick();
            assertEquals(1, list.getCount());
        }
        TestSupport.waitFor(() -> list.getCount() == 11 && "文档V.pdf".equals(fileName(list, 0)));
        StringBuilder byName = new StringBuilder();
        for (int i = 0; i < 10; i++) byName.append(fileName(list, i).charAt(2));
        // Names are sorted descending. charAt(2) is the letter after 文档, so the first ten of A..V
        // read V down to M.
        assertEquals("VUTSRQPONM", byName.toString());
    }

    @Test
    public void uploadAPickedFileAddsTheDocument() throws Exception {
        // Nothing is seeded here, so the empty-state view shows and the list is hidden.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.mydoc_listview);
        View noData = main.findViewById(R.id.doc_include);
        TestSupport.waitFor(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        main.findViewById(R.id.mydoc_fab).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A cancelled pick must not reach the server.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle(0);
        assertTrue(StubServer.uploads.isEmpty());

        byte[] bytes = StubFiles.pdf("复习", 2);
        Uri picked = Uri.parse("content://picker/document/42");
        // The provider answers the display-name query for the "picker" authority. The bytes come
        // from the stream registered on the shadow resolver on the next line.
        Robolectric.buildContentProvider(PickedFile.class).create("picker");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        main.findViewById(R.id.mydoc_fab).performClick();
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        TestSupport.waitFor(() -> ShadowToast.showedToast("添加文档成功"));
        StubServer.Doc doc = StubServer.documents.values().stream().filter(d -> d.studentId == 1).findFirst().get();
        // The stored name is the provider's DISPLAY_NAME, since the URI ends in a bare number.
        assertEquals("期末复习.pdf", doc.fileName);
        assertArrayEquals(bytes, StubServer.files.get(doc.fileId));

        // Advances the looper 2.1 s so that work the app posted with a delay after the upload can
        // run. The count of 2 is the new row plus the footer.
        idle(2100);
        TestSupport.waitFor(() -> list.getCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, noData.getVisibility());
        assertEquals("期末复习.pdf", text(list.getChildAt(0), R.id.item_doc_filename));
    }

    @Test
    public void rowPrintsWithOptionsSharesAndDeletes() {
        // Two documents; 实验报告 is newer and so is row 0. The count of 3 includes the footer.
        ownDoc(101, "实验报告", now);
        ownDoc(102, "作业", now - 60000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.mydoc_listview);
        TestSupport.waitFor(() -> list.getCount() == 3);

        list.getChildAt(0).findViewById(R.id.item_doc_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.print_pop_print).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        // Copies start at 1, so subtracting is refused with a toast.
        options.findViewById(R.id.print_options_count_subtraction).performClick();
        assertTrue(ShadowToast.showedToast("已经是最少的份数了"));
        // Tapping the first style switches single-sided to 双面 (double-sided).
        options.findViewById(R.id.print_options_style1).performClick();
        assertEquals("双面", text(options.getWindow().getDecorView(), R.id.print_options_textview_style1));
        options.findViewById(R.id.print_options_style2).performClick();
        Dialog layouts = ShadowDialog.getLatestDialog();
        idle(0);
        ListView styles = layouts.findViewById(R.id.print_style2_listview);
        // Position 3 in the layouts list is 一页四面, which the task records as handouts "X22".
        styles.performItemClick(styles.getChildAt(3), 3, 3);
        layouts.findViewById(R.id.print_style2_back).performClick();
        options = ShadowDialog.getLatestDialog();
        assertEquals("一页四面", text(options.getWindow().getDecorView(), R.id.print_options_textview_style2));
        // Two adds take the copies from 1 to 3.
        options.findViewById(R.id.print_options_count_add).performClick();
        options.findViewById(R.id.print_options_count_add).performClick();
        options.findViewById(R.id.print_options_confirm).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        StubServer.Task task = StubServer.tasks.values().iterator().next();
        assertEquals(101, task.studentDocumentId);
        assertEquals(3, task.copies);
        // Double-sided is sent to the server as bothside "1".
        assertEquals("1", task.bothside);
        assertEquals("X22", task.handouts);
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_right).performClick();
        assertEquals(PrintListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The second row's dialog opens with the previous choices, 双面 and 3 copies, kept from the
        // first print.
        list.getChildAt(1).findViewById(R.id.item_doc_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.print_pop_print).performClick();
        options = ShadowDialog.getLatestDialog();
        assertEquals("双面", text(options.getWindow().getDecorView(), R.id.print_options_textview_style1));
        assertEquals("份数：3", text(options.getWindow().getDecorView(), R.id.print_options_count));
        options.findViewById(R.id.print_options_confirm).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        // The second task is stored under key 2.
        assertEquals(3, StubServer.tasks.get(2).copies);
        assertEquals(Arrays.asList(102, "1", "X22"), Arrays.asList(StubServer.tasks.get(2).studentDocumentId, StubServer.tasks.get(2).bothside, StubServer.tasks.get(2).handouts));

        list.getChildAt(0).findViewById(R.id.item_doc_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.print_pop_share).performClick();
        // The share chooser wraps an ACTION_SEND whose text is the document name directly followed
        // by a preview URL ending in the document id.
        String shared = sharedText(shadowOf(main).getNextStartedActivity());
        assertTrue(shared, shared.startsWith("实验报告http://") && shared.endsWith("/document/preview/wk/101"));

        list.getChildAt(0).findViewById(R.id.item_doc_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.print_pop_delete).performClick();
        TestSupport.waitFor(() -> ShadowToast.showedToast("文件删除成功"));
        // The delete toast comes before the list redraws, so the looper is run once. The count of
        // 2 is 作业 plus the footer.
        idle(0);
        assertEquals(2, list.getCount());
        assertEquals("作业.pdf", text(list.getChildAt(0), R.id.item_doc_filename));
        assertTrue(!StubServer.documents.containsKey(101) && StubServer.documents.containsKey(102));
    }

    @Test
    public void documentDetailsPreviewFavouritePrintAndShare() throws Exception {
        // The "text" extra is the search query; the stub returns one match, document 1.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), DocListActivity.class).putExtra("text", "数据结构");
        DocListActivity found = Robolectric.buildActivity(DocListActivity.class, search).setup().get();
        RecyclerView grid = found.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        // The details screen is built from the very intent the grid click started.
        DocDetailsActivity details = Robolectric.buildActivity(DocDetailsActivity.class,
                shadowOf(found).getNextStartedActivity()).setup().get();
        assertEquals("数据结构课件", text(details.getWindow().getDecorView(), R.id.doc_details_title));

        PDFView pdf = details.findViewById(R.id.doc_details_pdfView);
        TestSupport.waitFor(() -> pdf.getFile() != null);
        // The preview file is downloaded into DocDetailsActivity.path, and its bytes must equal
        // the stub's lib-1.pdf.
        assertEquals(new File(DocDetailsActivity.path).getAbsoluteFile(), pdf.getFile().getParentFile().getAbsoluteFile());
        assertArrayEquals(StubServer.files.get("lib-1.pdf"), Files.readAllBytes(pdf.getFile().toPath()));

        View like = details.findViewById(R.id.preview_layout_like);
        like.performClick();
        // The second click comes within 2 s of the first and is refused, so only one favourite
        // reaches the server.
        like.performClick();
        assertTrue(ShadowToast.showedToast("不可连续点击"));
        TestSupport.waitFor(() -> ShadowToast.showedToast("收藏成功"));
        assertEquals(1, StubServer.marks.size());
        assertEquals(1, StubServer.marks.get(0).studentDocumentId);
        Thread.sleep(2000); // the 2 s rule reads the wall clock
        // More than 2 s later, a click on an already favourited document removes the favourite.
        like.performClick();
        TestSupport.waitFor(() -> ShadowToast.showedToast("删除收藏成功"));
        assertTrue(StubServer.marks.isEmpty());

        details.findViewById(R.id.doc_details_share).performClick();
        String shared = sharedText(shadowOf(details).getNextStartedActivity());
        assertTrue(shared, shared.startsWith("数据结构课件http://") && shared.endsWith("/document/preview/wk/1"));

        // Defaults are 1 copy, single-sided ("0") and layout X11; one add makes 2 copies.
        details.findViewById(R.id.preview_layout_addtocart).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.print_options_count_add).performClick();
        options.findViewById(R.id.print_options_confirm).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        StubServer.Task task = StubServer.tasks.values().iterator().next();
        assertEquals(Arrays.asList(1, 2, "0", "X11"), Arrays.asList(task.studentDocumentId, task.copies, task.bothside, task.handouts));
        // The confirmation dialog is kept, because reopening the options below replaces the latest
        // dialog.
        Dialog added = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.preview_layout_addtocart).performClick();
        // Reopened options remember 2 copies from the confirmed print.
        assertEquals("份数：2", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.print_options_count));
        added.findViewById(R.id.common_dialog_right).performClick();
        assertEquals(PrintListActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // Going on to the print list also finishes the details screen.
        assertTrue(details.isFinishing());
    }

    @Test
    public void commentsPageOnPullUp() {
        // Twelve comments on document 2; 评论1 is the newest, 评论12 the oldest.
        for (int i = 1; i <= 12; i++) comment(2, "评论" + i, now - i * 60000L);
        CommentActivity comments = openComments("2").get();
        PullToRefreshListView pull = comments.findViewById(R.id.comment_pulltorefresh_listview);
        ListView list = pull.getRefreshableView();
        // The first page holds 10 comments.
        TestSupport.waitFor(() -> commentCount(list) == 10);
        // Rows are offset by the header view the pull-to-refresh list adds.
        assertEquals("评论1", text(list.getChildAt(list.getHeaderViewsCount()), R.id.item_comment_content));
        // The inline editor is hidden while comments exist.
        assertEquals(View.GONE, comments.findViewById(R.id.comment_et_comment).getVisibility());

        list.setSelection(list.getCount() - 1);
        idle(0);
        // An upward drag at the bottom pulls up to load the next page, 评论11 and 评论12.
        drag(pull, 400, 40);
        TestSupport.waitFor(() -> commentCount(list) == 12);
        // With the last page loaded, only the pull down from the top is left.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pull.getMode());
        assertEquals("评论12", ((CommentResult) list.getItemAtPosition(list.getHeaderViewsCount() + 11)).getContent());

        // a reload the server refuses still ends the refresh, and the comments stay
        synchronized (StubServer.class) {
            StubServer.documents.remove(2);
        }
        pull.setRefreshing(false);   // a pull down from the top: the spinner, then its listener
        // The refresh listener is private, so it is read by reflection and called as the finished
        // pull would call it.
        ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ListView>>getField(pull, "mOnRefreshListener2").onPullDownToRefresh(pull);
        assertTrue(pull.isRefreshing());
        TestSupport.waitFor(() -> !pull.isRefreshing());
        assertEquals(12, commentCount(list));
    }

    @Test
    public void noCommentsShowsTheEditorThatPostsOne() {
        // Document 3 has no comments here, so the screen shows the editor in place of the list.
        CommentActivity comments = openComments("3").get();
        EditText editor = comments.findViewById(R.id.comment_et_comment);
        ListView list = ((PullToRefreshListView) comments.findViewById(R.id.comment_pulltorefresh_listview)).getRefreshableView();
        TestSupport.waitFor(() -> editor.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, comments.findViewById(R.id.comment_pulltorefresh_listview).getVisibility());

        // Whitespace-only text is rejected before any request is made.
        editor.setText("   ");
        comments.findViewById(R.id.comment_save).performClick();
        assertTrue(ShadowToast.showedToast("无法提交空评论"));
        assertTrue(StubServer.comments.stream().noneMatch(c -> c.studentDocumentId == 3));

        editor.setText("排版很清楚");
        comments.findViewById(R.id.comment_save).performClick();
        TestSupport.waitFor(() -> commentCount(list) == 1);
        StubServer.Comment posted = StubServer.comments.get(StubServer.comments.size() - 1);
        // The posted comment carries the document id, the logged-in student 1 and the text.
        assertEquals(Arrays.asList(3, 1, "排版很清楚"), Arrays.asList(posted.studentDocumentId, posted.studentId, posted.content));
        assertEquals(View.VISIBLE, comments.findViewById(R.id.comment_pulltorefresh_listview).getVisibility());
        assertEquals(View.GONE, editor.getVisibility());
    }

    @Test
    public void editCommentPostsAndTheListReloadsOnReturn() {
        // The controller is kept so the screen's lifecycle can be driven again after the editor
        // closes.
        ActivityController<CommentActivity> controller = openComments("1");
        CommentActivity comments = controller.get();
        ListView list = ((PullToRefreshListView) comments.findViewById(R.id.comment_pulltorefresh_listview)).getRefreshableView();
        TestSupport.waitFor(() -> commentCount(list) == 1);

        comments.findViewById(R.id.comment_add_comment).performClick();
        Intent write = shadowOf(comments).getNextStartedActivity();
        EditCommentActivity edit = Robolectric.buildActivity(EditCommentActivity.class, write).setup().get();
        ((EditText) edit.findViewById(R.id.editcomment_et)).setText("第二章有错字");
        edit.findViewById(R.id.editcomment_send).performClick();
        TestSupport.waitFor(edit::isFinishing);
        assertEquals("第二章有错字", StubServer.comments.get(StubServer.comments.size() - 1).content);

        // Returning from the editor cycles CommentActivity through restart and resume, which
        // reloads the list. The new comment then comes first, just past the header.
        controller.pause().stop().restart().start().resume();
        TestSupport.waitFor(() -> commentCount(list) == 2);
        assertEquals("第二章有错字", ((CommentResult) list.getItemAtPosition(list.getHeaderViewsCount())).getContent());
    }

    private ActivityController<CommentActivity> openComments(String docId) {
        // The id is passed as a String extra, as the screen reads it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("id", docId);
        return Robolectric.buildActivity(CommentActivity.class, intent).setup();
    }

    private static int commentCount(ListView list) {
        // Unwraps the header adapter so that header and footer rows are not counted.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** null while a refresh has emptied the rows but the list has not yet heard of it */
    private static String fileName(ListView list, int position) {
        Object item = list.getItemAtPosition(position);
        return item instanceof Doc ? ((Doc) item).getFileName() : null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String sharedText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real ACTION_SEND is nested inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs whatever falls due; idle(0) runs only the
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Flings the list to its last row; the load-more waits 2 s after the scrolling stops. */
    private static void scrollToEnd(ListView list) {
        list.smoothScrollToPosition(list.getCount() - 1);
        // The first second lets the smooth scroll settle. The next 2.1 s cover the 2 s load-more
        // delay with a margin.
        idle(1000);
        idle(2100);
    }

    /** A finger drag from fromY to toY in the middle of the view. */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // All events share downTime t. Ten moves 40 ms apart step evenly; from 400 to 40 each step
        // is 36 px. The up event comes at t + 800.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, toY, 0));
        // Gives the view a second to act on the released drag.
        idle(1000);
    }

    /**
     * Pulls the list down. Robolectric draws nothing, so the spinner's animation, whose end calls the
     * listener, never ends: that call is made here.
     */
    private static void pullToRefresh(SwipeRefreshLayout refresh) {
        drag(refresh, 40, 400);
        assertTrue(refresh.isRefreshing());
        // The listener field is private, so it is read by reflection and called as the finished
        // spinner would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
    }

    /** A picker's provider that, like the system's document picker, names its file but has no _data column. */
    public static class PickedFile extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has a single DISPLAY_NAME column and one row, whatever projection is
            // asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"期末复习.pdf"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Seeds a one-page PDF owned by student 1, the owner the upload test also looks for. fileName
     * is name plus ".pdf", which rows show. An existing id is overwritten.
     */
    private static void ownDoc(int id, String name, long createdAt) {
        StubServer.Doc d = new StubServer.Doc();
        d.id = id;
        d.studentId = 1;
        d.name = name;
        d.fileName = name + ".pdf";
        d.extension = "pdf";
        d.pages = 1;
        d.createdAt = d.updatedAt = createdAt;
        StubServer.documents.put(id, d);
    }

    private static void comment(int docId, String content, long createdAt) {
        StubServer.Comment c = new StubServer.Comment();
        // Ids are 100 plus the current count, so the fourth comment added gets 103. They stay
        // unique only while comments are just appended.
        c.id = 100 + StubServer.comments.size();
        c.studentId = 1;
        c.studentDocumentId = docId;
        c.content = content;
        c.createdAt = createdAt;
        StubServer.comments.add(c);
    }
}
