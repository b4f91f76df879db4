/*
 * Robolectric tests of the print queue, order creation with its pickers and discount, payment, and
 * the order list tabs, each run against the stub server. The tests fill the stub's static maps of
 * tasks, orders, buildings and charges, then inspect them. Helpers add tasks and orders straight
 * into those maps under the StubServer class lock. The open helper starts a result screen and
 * answer hands its result back; they share the request field and must be called in that order.
 * Replies are awaited with TestSupport.waitFor, or with awaitReply, which follows NetUtils'
 * loading dialog, and the main looper is idled by hand for delayed reloads.
 */
package me.sui.arizona;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.activity.ChooseBuildingActivity;
import me.sui.arizona.ui.activity.CreatePrintOrderActivity;
import me.sui.arizona.ui.activity.EditUserInformationActivity;
import me.sui.arizona.ui.activity.FirstPageActivity;
import me.sui.arizona.ui.activity.ModeOfPayActivity;
import me.sui.arizona.ui.activity.PrintListActivity;
import me.sui.arizona.utils.DBUtils;
import me.sui.arizona.wxapi.WXPayEntryActivity;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintOrderJobsTest {
    /**
     * The test application, taken afresh in setUp; popups are looked up on its shadow.
     */
    private App app;
    /**
     * The start-for-result request last captured, by open or by the pay test's wait. answer reads
     * its intent, so each answer must follow the open of the same screen.
     */
    private ShadowActivity.IntentForResult request;

    @BeforeClass
    public static void startStub() {
        TestSupport.startStub();
    }

    @Before
    public void setUp() {
        // Stub data is reset before every test, and each test adds the tasks and orders it needs
        // afterwards.
        StubServer.reset();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void printQueueShowsTicksAndSettles() throws Exception {
        // Task 1 has 3 pages, 2 copies, both sides and handouts X22; task 2 has 5 pages and 1
        // copy; task 3 has 1 page, 1 copy and handouts X33.
        TestSupport.logIn();
        task(1, "讲义.pdf", 3, 2, "1", "X22");
        task(2, "作业.pdf", 5, 1, "0", "X11");
        task(3, "报告.pdf", 1, 1, "0", "X33");
        PrintListActivity queue = Robolectric.buildActivity(PrintListActivity.class).setup().get();
        ListView list = queue.findViewById(R.id.printlist_listview);
        // rows unwraps any footer, so only task rows are counted.
        TestSupport.waitFor(() -> rows(list).getCount() == 3);
        layOut();
        int[] fields = {R.id.item_printline_docname, R.id.item_printline_number, R.id.item_printline_pagecount,
                R.id.item_printline_style1, R.id.item_printline_style2};
        // Rows come highest id first: row 0 is task 3 and row 2 is task 1. Row 1, task 2, is not
        // checked here, hence the empty entry.
        String[][] shown = {{"报告.pdf", "1份", "打印页数1页", "单面", "一页九面"}, {}, {"讲义.pdf", "2份", "打印页数3页", "双面", "一页四面"}};
        for (int row : new int[]{0, 2}) {
            // Copies 2 show as 2份, bothside "1" as 双面 and "0" as 单面, handouts X22 as 一页四面 and X33
            // as 一页九面.
            for (int f = 0; f < fields.length; f++) assertEquals(shown[row][f], text(list.getChildAt(row), fields[f]));
        }

        // With nothing ticked, settlement only shows a toast and starts no screen.
        queue.findViewById(R.id.printlist_settlement).performClick();
        assertEquals("您没有选择打印任务", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(queue).getNextStartedActivity());

        // Ticks rows 0, 1 and 2, then taps row 1 again to untick it, leaving tasks 3 and 1 ticked.
        for (int position : new int[]{0, 1, 2, 1}) {
            list.performItemClick(list.getChildAt(position), position, position);
        }
        assertEquals(R.mipmap.ic_pay_notchoose, imageRes(list.getChildAt(1).findViewById(R.id.item_printline_choose)));
        assertEquals(R.mipmap.ic_pay_choose, imageRes(list.getChildAt(2).findViewById(R.id.item_printline_choose)));
        // Deleting the unticked row 1, task 2, moves task 1 up to row 1, and it stays ticked, so
        // ticks follow the task rather than the row position.
        assertTrue(deleteRow(list, 1));
        assertEquals(R.mipmap.ic_pay_choose, imageRes(list.getChildAt(1).findViewById(R.id.item_printline_choose)));
        queue.findViewById(R.id.printlist_settlement).performClick();
        // Only the ticked tasks go on, in list order: count 2 and tasks 3 then 1, with task 1
        // carrying copies 2, bothside 1 and handouts X22. The queue finishes once it hands them
        // on.
        Intent next = shadowOf(queue).getNextStartedActivity();
        assertEquals(CreatePrintOrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("count", 0));
        JSONArray tasks = new JSONArray(next.getStringExtra("tasks"));
        assertEquals("3", tasks.getJSONObject(0).getString("printTaskId"));
        JSONObject second = tasks.getJSONObject(1);
        assertEquals("1 2 1 X22", second.get("printTaskId") + " " + second.get("copies") + " " + second.get("bothside") + " " + second.get("handouts"));
        assertTrue(queue.isFinishing());
    }

    @Test
    public void printQueueRefreshesPagesAndDeletes() throws Exception {
        TestSupport.logIn();
        // Twelve tasks with ids 1 to 12, where task N has N pages. With 10 rows to a page, tasks
        // 12 down to 3 show first.
        for (int id = 1; id <= 12; id++) task(id, "文档" + id + ".pdf", id, 1, "0", "X11");
        PrintListActivity queue = Robolectric.buildActivity(PrintListActivity.class).setup().get();
        ListView list = queue.findViewById(R.id.printlist_listview);
        TestSupport.waitFor(() -> rows(list).getCount() == 10);
        // the loading row below the tasks is no task to tick or delete
        View footer = list.getAdapter().getView(10, null, list);
        list.performItemClick(footer, 10, 10);
        list.getOnItemLongClickListener().onItemLongClick(list, footer, 10, 10);
        assertNull(shadowOf(app).getLatestPopupWindow());

        // Task 13 is added after the first load, so only a refresh brings it, at the top.
        task(13, "新文档.pdf", 2, 1, "0", "X11");
        SwipeRefreshLayout refresh = queue.findViewById(R.id.printlist_refresh);
        // The refresh is started by calling the layout's private mListener, as a swipe would, and
        // the 2 s idle lets the delayed reload run.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(() -> rows(list).getCount() == 10 && name(rows(list), 0).equals("新文档.pdf"));

        layOut();
        // Moving to the last row and reporting the scroll as idle asks for the next page after a 2
        // s delay. The 3 remaining tasks make 13 rows ending with 文档1.pdf, and the footer is
        // removed since nothing more is left.
        list.setSelection(rows(list).getCount() - 1);
        layOut();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(() -> rows(list).getCount() == 13);
        assertEquals("文档1.pdf", name(rows(list), 12));
        assertEquals(0, list.getFooterViewsCount());

        // Task 1 is removed from the stub, under the lock its replies use, while the list still
        // shows it as row 12.
        synchronized (StubServer.class) {
            StubServer.tasks.remove(1);
        }
        list.setSelection(12);
        layOut();
        // With task 1 gone from the stub, deleting row 12 leaves the list as it was. Deleting row
        // 11, task 2, works, so 文档1.pdf moves up to row 11 and the stub keeps 11 of its 13 tasks.
        assertFalse(deleteRow(list, 12));
        assertTrue(deleteRow(list, 11));
        assertEquals("文档1.pdf", name(rows(list), 11));
        assertFalse(StubServer.tasks.containsKey(2));
        assertEquals(11, StubServer.tasks.size());

        // a refresh after paging starts again from the first page, with nothing ticked
        list.setSelection(0);
        layOut();
        // Row 0 is ticked before the refresh to prove the refresh clears ticks: afterwards
        // settlement still shows the nothing-chosen toast.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(() -> rows(list).getCount() == 10);
        queue.findViewById(R.id.printlist_settlement).performClick();
        assertEquals("您没有选择打印任务", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createOrderFromUserDetailsPickersAndDiscount() throws Exception {
        TestSupport.logIn();
        // Waits until the local school table has at least 3 rows, so the school picker below has
        // its candidates.
        waitForSchools();
        task(1, "讲义.pdf", 20, 1, "0", "X11");
        task(2, "作业.pdf", 4, 1, "0", "X11");
        // Each entry carries the task id, bothside, copies and handouts, plus two empty fields.
        JSONArray tasks = new JSONArray();
        for (String id : new String[]{"1", "2"}) {
            tasks.put(new JSONObject().put("printTaskId", id).put("bothside", "0").put("copies", 1)
                    .put("handouts", "X11").put("lib", "").put("studentDocumentId", ""));
        }
        Intent start = new Intent(app, CreatePrintOrderActivity.class).putExtra("tasks", tasks.toString()).putExtra("count", 2);
        CreatePrintOrderActivity create = Robolectric.buildActivity(CreatePrintOrderActivity.class, start).setup().get();
        // School, building and room come from the logged-in student's stored info, and the
        // document count from the count extra.
        assertEquals("测试学校", text(create, R.id.createprintorder_textview_school));
        assertEquals("1号楼", text(create, R.id.createprintorder_textview_build));
        assertEquals("301", text(create, R.id.createprintorder_textview_room));
        assertEquals("2份文档", text(create, R.id.createprintorder_textview_doccount));

        // A typed school that is not among the candidates is refused: the picker still finishes,
        // but the school shown stays as it was.
        EditUserInformationActivity refused = open(create, R.id.createprintorder_layout_school, EditUserInformationActivity.class);
        ((EditText) refused.findViewById(R.id.editinfo_et)).setText("武汉理工大学");
        refused.findViewById(R.id.editinfo_imagebutton).performClick();
        answer(create, refused);
        assertEquals("测试学校", text(create, R.id.createprintorder_textview_school));

        EditUserInformationActivity school = open(create, R.id.createprintorder_layout_school, EditUserInformationActivity.class);
        ListView candidates = school.findViewById(R.id.editinfo_listview);
        ((EditText) school.findViewById(R.id.editinfo_et)).setText("hnlg");
        assertEquals(1, candidates.getAdapter().getCount());
        layOut();
        candidates.performItemClick(candidates.getChildAt(0), 0, 0);
        school.findViewById(R.id.editinfo_imagebutton).performClick();
        answer(create, school);
        assertEquals("华南理工大学", text(create, R.id.createprintorder_textview_school));

        ChooseBuildingActivity building = open(create, R.id.createprintorder_layout_build, ChooseBuildingActivity.class);
        ListView buildings = building.findViewById(R.id.choosebuild_listview);
        // The building list is fetched for the newly chosen school and holds a single building.
        TestSupport.waitFor(() -> buildings.getAdapter().getCount() == 1);
        layOut();
        buildings.performItemClick(buildings.getChildAt(0), 0, 0);
        // The picker's back button returns the pick, and answer delivers it to the order screen.
        building.findViewById(R.id.choosebuild_back).performClick();
        answer(create, building);
        assertEquals("西一宿舍", text(create, R.id.createprintorder_textview_build));

        EditUserInformationActivity room = open(create, R.id.createprintorder_layout_room, EditUserInformationActivity.class);
        ((EditText) room.findViewById(R.id.editinfo_et)).setText("520");
        room.findViewById(R.id.editinfo_imagebutton).performClick();
        answer(create, room);
        assertEquals("520", text(create, R.id.createprintorder_textview_room));

        // Turning the discount on fetches it and shows its description.
        create.findViewById(R.id.createprintorder_image_chance).performClick();
        TestSupport.waitFor(() -> text(create, R.id.createprintorder_textview_action).equals("满2元立减1元"));
        ((EditText) create.findViewById(R.id.createprintorder_edittext_remark)).setText("放门口");
        // Creating the order finishes this screen and starts payment with the amounts: price 240
        // for the 24 pages, and actualPrice 140 once the discount takes 100 off.
        create.findViewById(R.id.createprintorder_textview_createprint).performClick();
        TestSupport.waitFor(create::isFinishing);
        Intent pay = shadowOf(create).getNextStartedActivity();
        assertEquals(ModeOfPayActivity.class.getName(), pay.getComponent().getClassName());
        StubServer.Order order = StubServer.orders.get(pay.getStringExtra("orderId"));
        assertEquals("240 140", pay.getStringExtra("price") + " " + pay.getStringExtra("actualPrice"));
        // The stub order holds both tasks in order, and each task is linked back to it. It also
        // records building 4, print shop 21, the room and note from the form, discount 1 and state
        // 1.
        assertEquals(Arrays.asList(StubServer.tasks.get(1), StubServer.tasks.get(2)), order.tasks);
        assertEquals(order.id, StubServer.tasks.get(2).orderId);
        assertEquals("4 21 520 放门口 1 1", order.buildingId + " " + order.printShopId + " " + order.deliveryRoom + " "
                + order.deliveryNote + " " + order.discountId + " " + order.state);
    }

    @Test
    public void createOrderWithoutSchoolOrBuildingShowsErrors() throws Exception {
        // The student's school and building are cleared in the stub before login, so the stored
        // info lacks them.
        StubServer.Student student = StubServer.studentByPhone("13800000001");
        student.schoolId = null;
        student.buildingId = null;
        TestSupport.logIn();
        task(1, "讲义.pdf", 2, 1, "0", "X11");
        // The tasks extra is written by hand with four fields only.
        Intent start = new Intent(app, CreatePrintOrderActivity.class).putExtra("count", 1)
                .putExtra("tasks", "[{\"printTaskId\":\"1\",\"bothside\":\"0\",\"copies\":1,\"handouts\":\"X11\"}]");
        CreatePrintOrderActivity create = Robolectric.buildActivity(CreatePrintOrderActivity.class, start).setup().get();
        // Without a school the building picker does not open: a toast appears and nothing is
        // started for a result.
        create.findViewById(R.id.createprintorder_layout_build).performClick();
        assertEquals("请先选择学校", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(create).getNextStartedActivityForResult());

        create.findViewById(R.id.createprintorder_image_chance).performClick();
        TestSupport.waitFor(() -> text(create, R.id.createprintorder_textview_action).equals("满2元立减1元"));
        // A second tap turns the discount off again and restores the prompt text.
        create.findViewById(R.id.createprintorder_image_chance).performClick();
        assertEquals("开启优惠活动", text(create, R.id.createprintorder_textview_action));

        // Submitting without a building is refused: the stub gets no order, the task stays
        // unlinked and the screen stays open.
        create.findViewById(R.id.createprintorder_textview_createprint).performClick();
        TestSupport.waitFor(() -> "请选择配送楼栋".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StubServer.orders.isEmpty());
        assertNull(StubServer.tasks.get(1).orderId);
        assertFalse(create.isFinishing());

        EditUserInformationActivity school = open(create, R.id.createprintorder_layout_school, EditUserInformationActivity.class);
        ((EditText) school.findViewById(R.id.editinfo_et)).setText("华南理工大学");
        school.findViewById(R.id.editinfo_imagebutton).performClick();
        answer(create, school);
        assertEquals("华南理工大学", text(create, R.id.createprintorder_textview_school));
        ChooseBuildingActivity building = open(create, R.id.createprintorder_layout_build, ChooseBuildingActivity.class);
        assertEquals("2", building.getIntent().getStringExtra("schoolId"));
    }

    @Test
    public void chooseBuildingSkipsInactiveAndReturnsPick() {
        // Seventeen buildings, 4号楼 to 20号楼, join school 1 under the stub's lock, making 20 with
        // the three already there. Each is created with 13, which comes back below as the
        // printShopId.
        synchronized (StubServer.class) {
            for (int n = 4; n <= 20; n++) {
                StubServer.Building building = new StubServer.Building(1, n + "号楼", 13, 1);
                StubServer.buildings.put(building.id, building);
            }
        }
        Intent start = new Intent(app, ChooseBuildingActivity.class).putExtra("schoolId", "1");
        ChooseBuildingActivity choose = Robolectric.buildActivity(ChooseBuildingActivity.class, start).setup().get();
        ListView list = choose.findViewById(R.id.choosebuild_listview);
        // Row 2, 3号楼, is marked 未开通 and cannot be picked.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 20);
        layOut();
        assertEquals("1号楼", text(list.getChildAt(0), R.id.item_choosebuild_name));
        assertEquals("3号楼（未开通）", text(list.getChildAt(2), R.id.item_choosebuild_name));
        // Picking row 1 and then the inactive row 2 leaves the mark on row 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(2), 2, 2);
        layOut();
        assertEquals(View.VISIBLE, mark(list, 1));
        assertEquals(View.INVISIBLE, mark(list, 2));
        // a row picked further down: the mark goes with the building, however the list scrolls
        list.setSelection(19);
        layOut();
        list.performItemClick(list.getChildAt(19 - list.getFirstVisiblePosition()), 19, 19);
        layOut();
        assertEquals(View.VISIBLE, mark(list, 19));
        // Back at the top, row 1's view shows no mark, so the mark moved to row 19's building and
        // a recycled view does not carry it over.
        list.setSelection(0);
        layOut();
        assertEquals(View.INVISIBLE, mark(list, 1));
        // Back returns the pick as strings (name, id and print shop) and finishes the screen.
        choose.findViewById(R.id.choosebuild_back).performClick();
        Intent result = shadowOf(choose).getResultIntent();
        assertEquals("20号楼 22 13", result.getStringExtra("buildName") + " " + result.getStringExtra("buildId") + " "
                + result.getStringExtra("printShopId"));
        assertTrue(choose.isFinishing());
    }

    @Test
    public void payMakesChargeAndStandInLeavesOrderUnpaid() throws Exception {
        TestSupport.logIn();
        // Order 100001 has price 250 and actualPrice 150, counted in hundredths: 150 shows as ￥1.5
        // and 250 as ￥2.5.
        order("100001", 250, 150, System.currentTimeMillis(), task(1, "讲义.pdf", 25, 1, "0", "X11"));
        Intent start = new Intent(app, ModeOfPayActivity.class).putExtra("orderId", "100001")
                .putExtra("price", "250").putExtra("actualPrice", "150");
        ModeOfPayActivity pay = Robolectric.buildActivity(ModeOfPayActivity.class, start).setup().get();
        assertEquals("￥1.5", text(pay, R.id.modepay_textview_orderprice));
        assertEquals("￥2.5", text(pay, R.id.modepay_textview_payprice));
        // The two payment choices exclude each other: choosing the second clears the first's mark.
        pay.findViewById(R.id.modepay_layout_WX).performClick();
        assertEquals(R.mipmap.ic_pay_choose, imageRes(pay.findViewById(R.id.modepay_imageview_WX)));
        pay.findViewById(R.id.modepay_layout_aLi).performClick();
        assertEquals(R.mipmap.ic_pay_choose, imageRes(pay.findViewById(R.id.modepay_imageview_aLi)));
        assertEquals(R.mipmap.ic_pay_notchoose, imageRes(pay.findViewById(R.id.modepay_imageview_WX)));

        // Paying asks the stub for a charge and starts the payment screen for a result, with the
        // charge JSON as an extra. The charge carries the chosen channel, the order number and the
        // actualPrice, 150.
        pay.findViewById(R.id.modepay_textview_pay).performClick();
        TestSupport.waitFor(() -> (request = shadowOf(pay).getNextStartedActivityForResult()) != null);
        assertEquals(WXPayEntryActivity.class.getName(), request.intent.getComponent().getClassName());
        JSONObject charge = new JSONObject(request.intent.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
        assertEquals("alipay 100001 150", charge.get("channel") + " " + charge.get("order_no") + " " + charge.get("amount"));

        // The screen is built from the request's intent and its result handed back. The payment is
        // not completed, so the pay screen toasts the cancel, opens the order list and finishes,
        // while the stub keeps the order at state 1 and its charge unpaid.
        WXPayEntryActivity standIn = Robolectric.buildActivity(WXPayEntryActivity.class, request.intent).setup().get();
        answer(pay, standIn);
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        assertEquals(FirstPageActivity.OrderActivity.class.getName(),
                shadowOf(pay).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(pay.isFinishing());
        assertEquals(1, StubServer.orders.get("100001").state);
        assertEquals(false, StubServer.charges.get(charge.getString("id")).get("paid"));

        // With the order set to state 3, paying still sends a request, as awaitReply shows, but
        // starts no payment screen and makes no second charge.
        StubServer.orders.get("100001").state = 3;
        pay.findViewById(R.id.modepay_textview_pay).performClick();
        awaitReply();
        assertNull(shadowOf(pay).getNextStartedActivityForResult());
        assertEquals(1, StubServer.charges.size());
    }

    @Test
    public void ordersTabsCancelRefundAndPay() throws Exception {
        TestSupport.logIn();
        // Four orders one day apart, created oldest first; the list shows them newest first.
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        order("100001", 300, 300, now - 4 * day, task(1, "a.pdf", 30, 1, "0", "X11"));
        order("100002", 250, 150, now - 3 * day, task(2, "b.pdf", 25, 1, "0", "X11"));
        order("100003", 40, 40, now - 2 * day, task(3, "c.pdf", 4, 1, "0", "X11"));
        order("100004", 20, 20, now - day, task(4, "d.pdf", 2, 1, "0", "X11"));
        // markPaid succeeds on 100002, which the list then shows as 待打印 with a refund button.
        assertTrue(StubServer.markPaid("100002"));
        FirstPageActivity.OrderActivity orders = Robolectric.buildActivity(FirstPageActivity.OrderActivity.class).setup().get();
        TestSupport.waitFor(() -> ids(orders).size() == 4);
        assertEquals(Arrays.asList("100004", "100003", "100002", "100001"), ids(orders));
        View paid = orderRow(orders, "100002");
        assertEquals("待打印", text(paid, R.id.orderitem_textview_orderstate));
        // createdAt is in milliseconds and shows as a yyyy-MM-dd date in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now - 3 * day)), text(paid, R.id.orderitem_textview_ordertime));
        assertEquals("￥1.5", text(paid, R.id.orderitem_textview_orderprice));
        assertEquals("￥2.5", text(paid, R.id.orderitem_textview_payprice));
        assertEquals("申请退款", text(paid, R.id.orderitem_button_pay));
        assertEquals("1份文档", text(paid, R.id.orderitem_textview_number));
        assertEquals("待支付", text(orderRow(orders, "100001"), R.id.orderitem_textview_orderstate));

        // The unpaid tab lists only the three orders still at state 1.
        orders.findViewById(R.id.order_layout_notpay).performClick();
        TestSupport.waitFor(() -> ids(orders).equals(Arrays.asList("100004", "100003", "100001")));
        // Cancelling sets the stub order to state 3; after the 2 s delayed reload it is gone from
        // the unpaid tab.
        orderRow(orders, "100001").findViewById(R.id.orderitem_button_cancle).performClick();
        TestSupport.waitFor(() -> "取消订单成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, StubServer.orders.get("100001").state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(() -> ids(orders).equals(Arrays.asList("100004", "100003")));
        // The finished tab holds just the paid order. The all tab holds all four again, with the
        // cancelled one now shown as 已取消.
        orders.findViewById(R.id.order_layout_finish).performClick();
        TestSupport.waitFor(() -> ids(orders).equals(Arrays.asList("100002")));
        orders.findViewById(R.id.order_layout_all).performClick();
        TestSupport.waitFor(() -> ids(orders).size() == 4);
        assertEquals("已取消", text(orderRow(orders, "100001"), R.id.orderitem_textview_orderstate));

        // On a paid order the pay button asks for a refund. The stub moves the order to state 6,
        // and the reload shows 已退款.
        orderRow(orders, "100002").findViewById(R.id.orderitem_button_pay).performClick();
        TestSupport.waitFor(() -> "申请退款成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, StubServer.orders.get("100002").state);
        reloaded(orders, "100002", "已退款");

        // The row is bound while 100003 is unpaid, and then the stub marks it paid. Cancelling
        // from that stale row leaves the order paid at state 2, and the latest toast is still the
        // refund one.
        View stale = orderRow(orders, "100003");
        assertTrue(StubServer.markPaid("100003"));
        stale.findViewById(R.id.orderitem_button_cancle).performClick();
        awaitReply();
        assertEquals(2, StubServer.orders.get("100003").state);
        assertEquals("申请退款成功", ShadowToast.getTextOfLatestToast());

        // An unpaid order's pay button opens payment at once, without waiting for a reply, passing
        // its id and both amounts.
        orderRow(orders, "100004").findViewById(R.id.orderitem_button_pay).performClick();
        Intent next = shadowOf(orders).getNextStartedActivity();
        assertEquals(ModeOfPayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("100004 20 20", next.getStringExtra("orderId") + " " + next.getStringExtra("price") + " "
                + next.getStringExtra("actualPrice"));
    }

    @Test
    public void allOrdersPageOnceOnTwoStopsAndRefreshFromTheFirstPage() throws Exception {
        TestSupport.logIn();
        // Eleven orders with createdAt equal to their id, so 100011 is newest and the first page
        // shows 100011 down to 100002.
        for (int id = 1; id <= 11; id++) order(String.valueOf(100000 + id), 20, 20, id, task(id, id + ".pdf", 2, 1, "0", "X11"));
        FirstPageActivity.OrderActivity orders = Robolectric.buildActivity(FirstPageActivity.OrderActivity.class).setup().get();
        TestSupport.waitFor(() -> ids(orders).size() == 10);
        ListView list = orders.findViewById(R.id.order_listview);
        layOut();
        list.setSelection(9);
        layOut();
        // The paused executor holds back every AsyncTask started while it is installed, so runAll
        // can count the page requests the two stops made.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        for (int stop = 0; stop < 2; stop++) {
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // both stops' 2 s delays have run out
        assertEquals(1, requests.runAll());   // the second stop asks for no page past the last
        // Restoring the default executor lets later requests run by themselves again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        TestSupport.waitFor(() -> ids(orders).size() == 11);

        // A refresh after paging reloads only the first page: 10 rows led by 100011.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(orders.findViewById(R.id.order_refresh), "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(() -> ids(orders).size() == 10 && ids(orders).get(0).equals("100011"));
    }

    @Test
    public void unpaidAndPaidTabsPageOn() throws Exception {
        TestSupport.logIn();
        for (int id = 1; id <= 22; id++) {
            order(String.valueOf(100000 + id), 20, 20, id, task(id, id + ".pdf", 2, 1, "0", "X11"));
            // Orders 100012 to 100022 are paid and 100001 to 100011 unpaid, 11 in each tab, so
            // each tab pages once.
            if (id > 11) StubServer.markPaid(String.valueOf(100000 + id));
        }
        FirstPageActivity.OrderActivity orders = Robolectric.buildActivity(FirstPageActivity.OrderActivity.class).setup().get();
        for (int tab : new int[]{R.id.order_layout_notpay, R.id.order_layout_finish}) {
            orders.findViewById(tab).performClick();
            // The unpaid tab must not show the paid 100022 and the paid tab must not show the
            // unpaid 100011, so the wait cannot pass on the previous tab's rows. After the scroll
            // stop, the 11th order arrives.
            TestSupport.waitFor(() -> ids(orders).size() == 10 && !ids(orders).contains(tab == R.id.order_layout_notpay ? "100022" : "100011"));
            ListView list = orders.findViewById(R.id.order_listview);
            layOut();
            list.setSelection(9);
            layOut();
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            TestSupport.waitFor(() -> ids(orders).size() == 11);
        }
    }

    /**
     * Idles past the 2 s delayed reload, then waits for all 4 orders with the given one in the
     * given state.
     */
    private void reloaded(Activity orders, String id, String state) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(() -> ids(orders).size() == 4 && state.equals(text(orderRow(orders, id), R.id.orderitem_textview_orderstate)));
    }

    /**
     * Each task belongs to student 1 and uses the same text as name and file name. It is put under
     * the stub's lock and replaces any task with the same id.
     */
    private static StubServer.Task task(int id, String name, int pages, int copies, String bothside, String handouts) {
        StubServer.Task t = new StubServer.Task();
        t.id = id;
        t.studentId = 1;
        t.fileName = t.name = name;
        t.pages = pages;
        t.copies = copies;
        t.bothside = bothside;
        t.handouts = handouts;
        synchronized (StubServer.class) {
            StubServer.tasks.put(id, t);
        }
        return t;
    }

    /** An unpaid order of student 1 holding one task. */
    private static void order(String id, int price, int actualPrice, long createdAt, StubServer.Task task) {
        StubServer.Order o = new StubServer.Order();
        // task.orderId is set to the order id too, so the task points back at its order; created
        // and updated times are the same.
        o.id = task.orderId = id;
        o.studentId = o.buildingId = o.state = 1;
        o.price = price;
        o.actualPrice = actualPrice;
        o.createdAt = o.updatedAt = createdAt;
        o.tasks.add(task);
        synchronized (StubServer.class) {
            StubServer.orders.put(id, o);
        }
    }

    private void waitForSchools() {
        TestSupport.waitFor(() -> {
            // Counts the rows of the app's local school table; try-with-resources closes the
            // cursor on every check.
            try (Cursor c = DBUtils.getInstance(app).getReadableDatabase().rawQuery("select count(*) from school", null)) {
                return c.moveToFirst() && c.getInt(0) >= 3;
            }
        });
    }

    /** Clicks a view that starts a screen for a result and builds that screen from the intent it was given. */
    private <T extends Activity> T open(Activity caller, int view, Class<T> screen) {
        // The click must start a screen for a result; otherwise request is null and the next line
        // throws.
        caller.findViewById(view).performClick();
        request = shadowOf(caller).getNextStartedActivityForResult();
        return Robolectric.buildActivity(screen, request.intent).setup().get();
    }

    /** Hands the result the screen set back to the caller, as Android would. */
    private void answer(Activity caller, Activity screen) {
        // The screen must already have finished. Its result code and intent go to the caller
        // together with the intent stored in request.
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Waits until the request just made has been answered: its loading dialog closes. */
    private static void awaitReply() {
        // The loading dialog must already be showing, so this is called right after the action
        // that sends the request.
        assertTrue(loading());
        TestSupport.waitFor(() -> !loading());
    }

    private static boolean loading() {
        // NetUtils keeps its loading dialog in a private static field named dialog, read here by
        // reflection.
        android.app.Dialog dialog = ReflectionHelpers.getStaticField(NetUtils.class, "dialog");
        return dialog != null && dialog.isShowing();
    }

    private static int mark(ListView list, int position) {
        // The position minus the first visible position gives the child index, so the row must be
        // on screen.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.item_choosebuild_imageview).getVisibility();
    }

    private static void layOut() {
        // 100 ms of main looper time lets pending layout and posted work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Adapter rows(ListView list) {
        Adapter adapter = list.getAdapter();
        // With a footer, the ListView wraps its adapter in a HeaderViewListAdapter; unwrapping it
        // counts tasks without the footer row.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static String name(Adapter rows, int position) {
        // Items of the print queue adapter are PrintInfo beans, and the file name identifies the
        // row.
        return ((me.sui.arizona.model.bean.result.PrintInCartResult.PrintInfo) rows.getItem(position)).getFileName();
    }

    /** Long-presses a visible row, taps the popup's "删除", and tells whether the row left the list. */
    private boolean deleteRow(ListView list, int position) {
        int before = rows(list).getCount();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        // The popup's delete item reuses the pop_sortfiled_name id, so its text is checked to be
        // sure this is the delete popup.
        View delete = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_sortfiled_name);
        assertEquals("删除", ((TextView) delete).getText().toString());
        delete.performClick();
        // Waits for the delete request; the count then drops by one only if the stub accepted the
        // delete.
        awaitReply();
        layOut();
        return rows(list).getCount() == before - 1;
    }

    private static List<String> ids(Activity orders) {
        Adapter rows = rows(orders.findViewById(R.id.order_listview));
        List<String> ids = new ArrayList<>();
        // Rows of the orders list are Maps whose "id" entry is the order number as a string.
        for (int i = 0; i < rows.getCount(); i++) ids.add((String) ((java.util.Map<?, ?>) rows.getItem(i)).get("id"));
        return ids;
    }

    /** A bound row of the orders list, made by its adapter as the list would. */
    private static View orderRow(Activity orders, String id) {
        ListView list = orders.findViewById(R.id.order_listview);
        // getView with no convertView builds a fresh bound row. The id must be listed, since
        // indexOf gives -1 otherwise.
        return rows(list).getView(ids(orders).indexOf(id), null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window, so views anywhere on the screen can be read.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static int imageRes(View image) {
        // Compares images by the resource id their drawable was created from, as Robolectric's
        // shadow reports it.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
