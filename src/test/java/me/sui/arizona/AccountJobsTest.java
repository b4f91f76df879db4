/*
 * Robolectric tests of the account flows: splash routing, the guide pages, the first-launch
 * download of schools and majors, registration, login, password reset, the main drawer and the
 * crash handler. A stub server is started once for the class and reset before each test. Screens
 * are driven by private helpers that set text or click by view id, then idle the main looper so
 * posted work runs. Expected toasts are waited for and then cleared, and each started screen is
 * checked against the next started Intent.
 */
package me.sui.arizona;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.sui.arizona.ui.activity.EditUserInformationActivity;
import me.sui.arizona.ui.activity.FirstPageActivity;
import me.sui.arizona.ui.activity.GuideActivity;
import me.sui.arizona.ui.activity.LoginActivity;
import me.sui.arizona.ui.activity.MainActivity;
import me.sui.arizona.ui.activity.RegistActivity;
import me.sui.arizona.ui.activity.ResetPasswordActivity;
import me.sui.arizona.ui.activity.SettingsActivity;
import me.sui.arizona.ui.activity.UserInformationActivity;
import me.sui.arizona.ui.fragment.GuideFragment0;
import me.sui.arizona.ui.fragment.GuideFragment1;
import me.sui.arizona.ui.fragment.GuideFragment2;
import me.sui.arizona.ui.fragment.GuideFragment3;
import me.sui.arizona.ui.fragment.GuideFragment4;
import me.sui.arizona.ui.fragment.LibraryFragment;
import me.sui.arizona.ui.fragment.MyDocFragment;
import me.sui.arizona.ui.fragment.UserFragment;
import me.sui.arizona.ui.view.CommonDialog;
import me.sui.arizona.ui.view.VisionExceptionHandler;
import me.sui.arizona.utils.DBUtils;
import me.sui.arizona.utils.MD5Util;
import me.sui.arizona.utils.PreferencesUtils;
import stub.StubServer;

import static me.sui.arizona.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Phone of an account the stub already holds. Logging in with "123456" works and gives
     * nickname 小明, school 测试学校 and token id 1, while registering this phone is refused.
     */
    private static final String PHONE = "13800000001";
    private App app;

    @BeforeClass
    public static void startStub() {
        TestSupport.startStub();
    }

    /**
     * Reset before each test, so codes, tokens and students left by earlier tests cannot change
     * the results. app is the Application that Robolectric created.
     */
    @Before
    public void setUp() {
        StubServer.reset();
        app = (App) RuntimeEnvironment.getApplication();
    }

    /** NetUtils' loading dialog is static: its pending layout pass must not outlive the test's main looper. */
    @After
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * After the first launch (isFirstDownLoad false), the splash goes to MainActivity when
     * isLoadin is true and to LoginActivity otherwise. It also finishes itself, which the test
     * waits for.
     */
    @Test
    public void splashRoutesLaterLaunchesByLoginState() {
        PreferencesUtils.putBoolean(app, "isFirstDownLoad", false);
        PreferencesUtils.putBoolean(app, "isLoadin", true);
        FirstPageActivity splash = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        assertStarts(MainActivity.class, splash);
        waitFor(splash::isFinishing);
        PreferencesUtils.putBoolean(app, "isLoadin", false);
        assertStarts(LoginActivity.class, Robolectric.buildActivity(FirstPageActivity.class).setup().get());
    }

    /**
     * Walks every guide page, checks that each fragment is resumed and has a view, and expects the
     * order 1, 2, 3, 4, 0. The login button on the last page opens LoginActivity and finishes the
     * guide.
     */
    @Test
    public void guideShowsItsPagesInOrderAndTheLastLeadsToLogin() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        List<Class<?>> shown = new ArrayList<>();
        Fragment page = null;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            // Idling lets the pager settle on the new page before its fragment is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertTrue(page.isResumed() && page.getView() != null);
            shown.add(page.getClass());
        }
        assertEquals(Arrays.asList(GuideFragment1.class, GuideFragment2.class, GuideFragment3.class,
                GuideFragment4.class, GuideFragment0.class), shown);
        page.getView().findViewById(R.id.guide_0_login).performClick();
        assertStarts(LoginActivity.class, guide);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void firstLaunchLoadsSchoolsAndMajorsOnce() {
        // the helper is one per JVM: drop the rows earlier tests' launches left before this launch's replies land
        SQLiteDatabase db = DBUtils.getInstance(app).getWritableDatabase();
        db.delete("school", null, null);
        db.delete("major", null, null);
        // Read directly by file name, the same file PreferencesUtils uses, to check isFirstLoad.
        SharedPreferences prefs = app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Passes once 3 school rows and 4 major rows exist and isFirstLoad has been cleared.
        waitFor(() -> DatabaseUtils.queryNumEntries(db, "school") == 3 && DatabaseUtils.queryNumEntries(db, "major") == 4
                && !prefs.getBoolean("isFirstLoad", true));
        // The fuzzy search in EditUserInformationActivity must return exactly one school and one
        // major for these queries.
        assertEquals(Arrays.asList("华南理工大学"), search("学校", "hnlgdx"));
        assertEquals(Arrays.asList("软件工程"), search("专业", "软件"));

        // AsyncTask work is sent to a paused executor so the test can see whether a launch queues
        // any. With isFirstLoad false, a second App.onCreate must queue nothing.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        app.onCreate();
        assertFalse(requests.hasQueuedTasks());

        // a first launch without network keeps asking on later launches
        prefs.edit().putBoolean("isFirstLoad", true).commit();
        TestSupport.offline(() -> {
            app.onCreate();
            // runAll executes the queued load inside the offline block, so the load fails and the
            // flag must still be true afterwards.
            requests.runAll();
            expectToast("网络异常");
        });
        assertTrue(prefs.getBoolean("isFirstLoad", false));
    }

    @Test
    public void registerLandsInMainAndANewStartRebuildsTheUser() {
        String phone = "13900000002";
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(regist, R.id.et_phone, phone);
        click(regist, R.id.btn_get_code);
        stopCountdown(regist.registCodeFragment);
        expectToast("验证码已发送到您的手机，请注意查收");
        // The stub records the code it sent, so the test types the real one.
        type(regist, R.id.et_code, StubServer.lastCode(phone));
        click(regist, R.id.btn_next);
        type(regist, R.id.et_pwd, "abc123");
        type(regist, R.id.et_confirm_pwd, "abc123");
        click(regist, R.id.btn_complete_regist);
        assertStarts(MainActivity.class, regist);

        StubServer.Student student = StubServer.studentByPhone(phone);
        // The stored password must equal this fixed digest, and the token saved in preferences
        // must map to the new student's id.
        assertEquals("e9a5b934db6905019371cfe0d9a9ede8", student.password);
        assertEquals(Integer.valueOf(student.id), StubServer.tokens.get(PreferencesUtils.getString(app, "token")));
        assertEquals(phone, app.getSession().user.getCellphone());
        assertEquals(MD5Util.MD5("abc123"), PreferencesUtils.getString(app, "psw"));

        // Clearing the in-memory user makes the newly built MainActivity rebuild it. The header
        // then shows the stub's nickname and an empty school.
        app.getSession().user = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(student.nickName, headerText(main, R.id.tv_nickname));
        assertEquals("", headerText(main, R.id.tv_school));   // no school set yet
        // The header and the session user must survive a pause, stop and restart cycle.
        controller.pause().stop().restart();
        assertEquals("", headerText(main, R.id.tv_school));
        assertEquals(phone, app.getSession().user.getCellphone());
        // This new account, which has no school, is shown a CommonDialog prompt. Its right button
        // opens UserInformationActivity and closes the prompt.
        CommonDialog prompt = prompt();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.common_dialog_right).performClick();
        assertStarts(UserInformationActivity.class, main);
        assertFalse(prompt.isShowing());
    }

    @Test
    public void registerRefusesBadInputAndShowsServerErrors() {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        // An empty phone and then a 7-digit phone are each refused with their own toast.
        click(regist, R.id.btn_get_code);
        expectToast("请输入手机号");
        type(regist, R.id.et_phone, "1380000");
        click(regist, R.id.btn_get_code);
        expectToast("手机号不正确");
        type(regist, R.id.et_phone, PHONE);
        click(regist, R.id.btn_get_code);
        // The already registered PHONE gets an error toast, and the stub records no code for it.
        stopCountdown(regist.registCodeFragment);
        expectToast("该手机号已被注册");
        assertNull(StubServer.lastCode(PHONE));

        String phone = "13900000003";
        type(regist, R.id.et_phone, phone);
        // The wrong code "123" keeps the set-password fragment from being added, while "000000"
        // gets past this step.
        type(regist, R.id.et_code, "123");
        click(regist, R.id.btn_next);
        expectToast("您输入的验证码不正确");
        assertFalse(regist.registSetPwdFragment.isAdded());
        type(regist, R.id.et_code, "000000");
        click(regist, R.id.btn_next);
        type(regist, R.id.et_pwd, "abc123");
        type(regist, R.id.et_confirm_pwd, "abc124");
        click(regist, R.id.btn_complete_regist);
        expectToast("两次密码不一致");
        // No code was ever requested for this phone. Completing registration with "000000" ends in
        // the code-error toast, creates no student record and leaves the screen open.
        type(regist, R.id.et_confirm_pwd, "abc123");
        click(regist, R.id.btn_complete_regist);
        expectToast("验证码错误");
        assertNull(StubServer.studentByPhone(phone));
        assertFalse(regist.isFinishing());
    }

    /**
     * A wrong password shows the server's error and keeps the screen open. The right password
     * starts MainActivity and stores the token, the user JSON, the isSetUserInfo flag and the MD5
     * of the password.
     */
    @Test
    public void loginSendsMd5AndShowsTheServersError() {
        LoginActivity login = login(PHONE, "654321");
        expectToast("密码错误");
        assertFalse(login.isFinishing());
        type(login, R.id.et_pwd, "123456");
        click(login, R.id.btn_login);
        assertStarts(MainActivity.class, login);
        assertEquals(Integer.valueOf(1), StubServer.tokens.get(PreferencesUtils.getString(app, "token")));
        assertEquals("小明", app.getSession().user.getNickName());
        assertTrue(PreferencesUtils.getString(app, "UserInfoJson").contains("小明"));
        assertTrue(PreferencesUtils.getBoolean(app, "isSetUserInfo", false));
        assertEquals(MD5Util.MD5("123456"), PreferencesUtils.getString(app, "psw"));
    }

    @Test
    public void resetPasswordWithAnSmsCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, PHONE);
        click(login, R.id.tv_forget_pwd);
        // The forgot-password link passes the typed phone in the Intent that starts
        // ResetPasswordActivity.
        Intent forgot = TestSupport.nextStartedActivity(login);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, forgot).setup().get();
        assertEquals(PHONE, ((TextView) reset.findViewById(R.id.reset_et_phone)).getText().toString());
        // Confirming while fields are still empty is refused.
        click(reset, R.id.reset_btn_cofirm);
        expectToast("您还有内容没有填写");

        click(reset, R.id.reset_tv_getverification);
        // Here the countdown field is on the activity itself, while registration keeps it on the
        // code fragment.
        stopCountdown(reset);
        expectToast("请等待接收验证码");
        // Waits until the stub has recorded a code for this phone.
        waitFor(() -> StubServer.lastCode(PHONE) != null);
        type(reset, R.id.reset_et_verification, StubServer.lastCode(PHONE));
        type(reset, R.id.reset_et_psw, "654321");
        type(reset, R.id.reset_et_psw2, "654320");
        click(reset, R.id.reset_btn_cofirm);
        expectToast("两次密码不一致");
        type(reset, R.id.reset_et_psw2, "654321");
        click(reset, R.id.reset_btn_cofirm);
        expectToast("重置密码成功");
        assertTrue(reset.isFinishing());
        // Success finishes the screen and replaces the stored digest. After that, the old password
        // fails and the new one logs in.
        assertEquals("c3a5d5e3db1f84500ea96e43e1d80fe1", StubServer.studentByPhone(PHONE).password);

        login(PHONE, "123456");
        expectToast("密码错误");
        assertStarts(MainActivity.class, login(PHONE, "654321"));
    }

    @Test
    public void mainDrawerShowsTheSessionAndSwitchesSections() {
        // Logs in first, so the MainActivity built next starts with a full session.
        assertStarts(MainActivity.class, login(PHONE, "123456"));
        String token = PreferencesUtils.getString(app, "token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("小明", headerText(main, R.id.tv_nickname));
        assertEquals("测试学校", headerText(main, R.id.tv_school));
        // The complete account is shown no prompt, and isLoadin is stored as true.
        assertNull(prompt());
        assertTrue(PreferencesUtils.getBoolean(app, "isLoadin", false));

        NavigationView nav = main.findViewById(R.id.nav_view);
        Toolbar toolbar = main.findViewById(R.id.appbarindex_toolbar);
        select(nav, R.id.nav_library);
        assertSection(main, LibraryFragment.class, "文库", true, true, false);
        ListView categories = main.findViewById(R.id.menuList);
        // The category list is filled later, so the test waits for its adapter.
        waitFor(() -> categories.getAdapter() != null);
        select(nav, R.id.nav_user);
        assertSection(main, UserFragment.class, "我的", false, false, false);
        click(main, R.id.user_layout_order);
        assertStarts(FirstPageActivity.OrderActivity.class, main);
        // The order page and settings open new screens instead of swapping the content fragment.
        select(nav, R.id.nav_settings);
        assertStarts(SettingsActivity.class, main);
        select(nav, R.id.nav_mydoc);
        assertSection(main, MyDocFragment.class, "我的文档", false, true, true);

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Pressing Back while the drawer is open must not finish the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // Logout opens LoginActivity, sets the toolbar title, clears isLoadin and removes the
        // token on the stub.
        select(nav, R.id.nav_logout);
        assertStarts(LoginActivity.class, main);
        assertEquals("登出", toolbar.getTitle().toString());
        assertFalse(PreferencesUtils.getBoolean(app, "isLoadin", true));
        assertFalse(StubServer.tokens.containsKey(token));
    }

    @Test
    public void crashHandlerReportsAndHandsOnToTheEarlierHandler() throws Exception {
        // App.onCreate has already installed VisionExceptionHandler as the default handler.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof VisionExceptionHandler);
        PrintStream err = System.err;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        CountDownLatch handedOn = new CountDownLatch(1);
        Throwable[] caught = new Throwable[1];
        Looper[] reportLooper = new Looper[1];
        // A recording handler becomes the default before app.onCreate runs again. The newly
        // installed VisionExceptionHandler must then pass the crash on to this recorder.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            caught[0] = ex;
            reportLooper[0] = Looper.myLooper();
            handedOn.countDown();
        });
        try {
            app.onCreate();
            // The crash report is expected on System.err, so stderr is captured from this point
            // on.
            System.setErr(new PrintStream(report, true, "UTF-8"));
            IllegalStateException crash = new IllegalStateException("crash-for-report");
            // The exception is thrown on a fresh thread, so the default handler receives it rather
            // than JUnit.
            Thread crashing = new Thread(() -> {
                throw crash;
            });
            crashing.start();
            assertTrue(handedOn.await(10, TimeUnit.SECONDS));
            assertSame(crash, caught[0]);
            assertTrue(report.toString("UTF-8").contains("crash-for-report"));
            // The thread that hands the crash on is expected to have a Looper. Quitting it lets
            // that thread end.
            reportLooper[0].quit();
        } finally {
            // Restoring stderr and the original handler keeps later tests unaffected.
            System.setErr(err);
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    /**
     * Builds a fresh LoginActivity, fills both fields and taps login. The caller checks the
     * outcome.
     */
    private LoginActivity login(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pwd, password);
        click(login, R.id.btn_login);
        return login;
    }

    /**
     * Opens EditUserInformationActivity with the given title and the list extra set, types text,
     * and returns the names listed right after typing.
     */
    private List<String> search(String title, String text) {
        Intent intent = new Intent(app, EditUserInformationActivity.class)
                .putExtra("isisNeedListView", true).putExtra("title", title);
        Activity edit = Robolectric.buildActivity(EditUserInformationActivity.class, intent).setup().get();
        type(edit, R.id.editinfo_et, text);
        ListView list = edit.findViewById(R.id.editinfo_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    /**
     * Triggers a navigation item as if it were tapped, then idles so the work it posts runs.
     */
    private static void select(NavigationView nav, int item) {
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks which fragment fills the content area and the toolbar title. The flags give the
     * visibility of the search, print-list and sort items, in that order.
     */
    private static void assertSection(MainActivity main, Class<?> fragment, String title, boolean... items) {
        assertSame(fragment, main.getSupportFragmentManager().findFragmentById(R.id.appbarindex_content).getClass());
        Toolbar toolbar = main.findViewById(R.id.appbarindex_toolbar);
        assertEquals(title, toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertEquals(menu.findItem(R.id.action_search).isVisible(), items[0]);
        assertEquals(menu.findItem(R.id.action_print_list).isVisible(), items[1]);
        assertEquals(menu.findItem(R.id.action_sort).isVisible(), items[2]);
    }

    /**
     * Reads a TextView from the drawer's first header view.
     */
    private static String headerText(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        return ((TextView) nav.getHeaderView(0).findViewById(id)).getText().toString();
    }

    /**
     * Returns the first shown CommonDialog, or null when none is shown.
     */
    private static CommonDialog prompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CommonDialog) return (CommonDialog) dialog;
        }
        return null;
    }

    /**
     * Sets the text without idling; text-change listeners still run synchronously inside setText.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks, then idles the main looper so the work posted by the click runs.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resets after a match, so a later check cannot pass on the same toast.
     */
    private static void expectToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /**
     * Compares only the class name of the next Intent started from the given activity.
     */
    private static void assertStarts(Class<?> screen, Activity from) {
        assertEquals(screen.getName(), TestSupport.nextStartedActivity(from).getComponent().getClassName());
    }

    /** Ends the 60-second countdown thread that a code request starts (it stops once second is negative). */
    private static void stopCountdown(Object screen) {
        try {
            // getDeclaredField searches only the screen's own class, so the field must be declared
            // there. A missing field fails the test with an AssertionError.
            java.lang.reflect.Field second = screen.getClass().getDeclaredField("second");
            second.setAccessible(true);
            second.setInt(screen, -1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
