/*
 * Robolectric tests for the profile screens: the user information screen, its edit and
 * building-choice screens, and settings, all run against a stub server. Most tests click a row,
 * take the intent the caller started for a result from its shadow, build the child activity from
 * that intent, act on it, and hand its result code and intent back to the caller through answer.
 * The stub server's static maps, the app database's school and major tables, the shared
 * preferences and the app session are state that the tests and screens share. The stub starts once
 * per class and is reset before each test, and school or major picks wait for the tables to fill.
 */
package me.sui.arizona;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.LoginResult;
import me.sui.arizona.ui.activity.ChooseBuildingActivity;
import me.sui.arizona.ui.activity.DocDetailsActivity;
import me.sui.arizona.ui.activity.EditUserInformationActivity;
import me.sui.arizona.ui.activity.MainActivity;
import me.sui.arizona.ui.activity.ResetPasswordActivity;
import me.sui.arizona.ui.activity.SettingsActivity;
import me.sui.arizona.ui.activity.UserInformationActivity;
import me.sui.arizona.ui.activity.WebActivity;
import me.sui.arizona.utils.DBUtils;
import me.sui.arizona.utils.PreferencesUtils;
import stub.StubFiles;
import stub.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Application instance, re-read in setUp for each test; used for preferences, the database
     * helper and the session user.
     */
    private App app;

    /**
     * Runs once before any test, so it must be static; the stub is then reused by every test in
     * the class.
     */
    @BeforeClass
    public static void startStub() {
        TestSupport.startStub();
    }

    @Before
    public void setUp() {
        // Puts the stub's students, tokens and files back to their starting data so edits saved by
        // one test, such as a new nickname, do not leak into the next.
        StubServer.reset();
        app = (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Edits every field, crops and uploads an avatar, saves on back, then checks the server
     * record, the stored user JSON, the session and the main screen header.
     */
    @Test
    public void userInformationEditsAvatarSaveAndHeader() throws Exception {
        TestSupport.logIn();
        // setup() takes the activity through create, start and resume so its views are laid out
        // and clickable.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.iv_header).performClick();
        // Builds the information screen from the intent the header click started, so it opens
        // exactly as the app would open it.
        UserInformationActivity info = Robolectric.buildActivity(UserInformationActivity.class,
                TestSupport.nextStartedActivity(main.get())).setup().get();
        // Values follow the order of ids in shown: phone, nickname, school, major, year, building,
        // room.
        assertEquals(Arrays.asList("13800000001", "小明", "测试学校", "计算机科学与技术", "2015", "1号楼", "301"), shown(info));

        // School and major picks list rows from the database tables, so those tables must be
        // filled first.
        waitForTables();
        edit(info, R.id.userinfo_layout_nikename, e -> type(e, "小红"));
        edit(info, R.id.userinfo_layout_school, e -> pick(e, "华南", "华南理工大学"));
        edit(info, R.id.userinfo_layout_major, e -> pick(e, "软件", "软件工程"));
        // The year screen has no text box, so nothing is typed and the row is picked directly.
        edit(info, R.id.userinfo_layout_year, e -> pick(e, null, "2013"));
        edit(info, R.id.userinfo_layout_roomnum, e -> type(e, "502"));
        info.findViewById(R.id.userinfo_layout_building).performClick();
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        // The building screen receives the id of the school just picked, here 2, before anything
        // has been saved.
        assertEquals("2", request.intent.getStringExtra("schoolId"));
        ChooseBuildingActivity choose = Robolectric.buildActivity(ChooseBuildingActivity.class, request.intent).setup().get();
        ListView buildings = choose.findViewById(R.id.choosebuild_listview);
        // The building list fills in the background; school 2 has exactly one building in the
        // stub, so the wait ends at one row.
        TestSupport.waitFor(() -> buildings.getChildCount() == 1);
        buildings.performItemClick(buildings.getChildAt(0), 0, 0);
        choose.findViewById(R.id.choosebuild_back).performClick();
        // The chooser must already be finishing after the back click, because answer asserts it.
        answer(info, request, choose);
        assertEquals(Arrays.asList("13800000001", "小红", "华南理工大学", "软件工程", "2013", "西一宿舍", "502"), shown(info));
        // Choosing a building stores a print shop id in preferences right away, without waiting
        // for the save.
        assertEquals("21", PreferencesUtils.getString(app, "printShopId"));

        byte[] picture = StubFiles.png(24, 24, 0x00ff00);
        // Leaves the 24 by 24 PNG as the crop output, so the width checked below proves the
        // cropped file was decoded and shown.
        cropAvatar(info, picture);
        ImageView head = info.findViewById(R.id.userinfo_imageview_headimage);
        assertEquals(24, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
        // The upload runs in the background and sets the private visitUrl when it finishes;
        // imageKey is the key the stub stored the bytes under.
        TestSupport.waitFor(() -> field(info, "visitUrl") != null);
        String key = (String) field(info, "imageKey");
        assertArrayEquals(picture, StubServer.files.get(key));

        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The right button of the save prompt saves; the screen finishes only after the server
        // accepts the save.
        dialogButton(R.id.common_dialog_right, "是否要保存修改信息");
        TestSupport.waitFor(info::isFinishing);
        StubServer.Student s = StubServer.students.get(1);
        // The server keeps ids rather than names (school 2, major group 2, building 4), the year
        // as an int, and the avatar as the stub's file address plus /f/ and the key.
        assertEquals(Arrays.asList("小红", 2, 2, 4, 2013, "502", StubServer.FILES + "/f/" + key),
                Arrays.asList(s.nickName, s.schoolId, s.majorGroupId, s.buildingId, s.startYear, s.room, s.avatar));
        LoginResult.User saved = GsonUtils.jsonToBean(PreferencesUtils.getString(app, "UserInfoJson"), LoginResult.User.class);
        assertEquals("华南理工大学", saved.getSchool().getName());
        assertEquals("小红", app.getSession().user.getNickName());

        // Cycling main through stop and restart makes it draw its header again from the updated
        // session.
        main.pause().stop().restart().start().resume();
        assertEquals("小红", ((TextView) main.get().findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("华南理工大学", ((TextView) main.get().findViewById(R.id.tv_school)).getText().toString());
    }

    /**
     * Cancelled camera, album and crop steps, rejected names, a building screen left empty, a save
     * the server refuses, and finally a discard.
     */
    @Test
    public void userInformationCancelAndMistakes() throws Exception {
        TestSupport.logIn();
        UserInformationActivity info = Robolectric.buildActivity(UserInformationActivity.class).setup().get();
        // the album closed without a picture starts no crop
        info.findViewById(R.id.userinfo_layout_headimage).performClick();
        // The right button opens the album with ACTION_PICK; the left one opens the camera.
        dialogButton(R.id.common_dialog_right, "请选择相机或者相册");
        ShadowActivity.IntentForResult album = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(info).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(info).getNextStartedActivityForResult());
        // nor does a camera closed without a photo, and a crop closed uploads nothing
        info.findViewById(R.id.userinfo_layout_headimage).performClick();
        dialogButton(R.id.common_dialog_left, "请选择相机或者相册");
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(info).getNextStartedActivityForResult());
        // A camera result of OK with no data intent still goes on to the crop screen.
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // no request's loading dialog
        // a blank nickname and a building screen left without a pick keep what was there
        edit(info, R.id.userinfo_layout_nikename, e -> type(e, "  "));
        // so do a school and a major that the picker refuses
        waitForTables();
        // A typed school not in the table is refused by the edit screen, so the school and the
        // schoolId sent below stay those of the original school.
        edit(info, R.id.userinfo_layout_school, e -> type(e, "武汉理工大学"));
        edit(info, R.id.userinfo_layout_major, e -> type(e, "不存在的专业"));
        info.findViewById(R.id.userinfo_layout_building).performClick();
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        // Still school 1, which shows that the refused school name did not replace the current
        // one.
        assertEquals("1", request.intent.getStringExtra("schoolId"));
        ChooseBuildingActivity choose = Robolectric.buildActivity(ChooseBuildingActivity.class, request.intent).setup().get();
        choose.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(info, request, choose);
        edit(info, R.id.userinfo_layout_roomnum, e -> type(e, "999"));
        // Only the room changed; the blank nickname, the refused names and the empty building
        // return all left their rows as they were.
        assertEquals(Arrays.asList("13800000001", "小明", "测试学校", "计算机科学与技术", "2015", "1号楼", "999"), shown(info));

        // a save the server turns down (the session ran out) keeps the screen open
        Map<String, Integer> tokens = new HashMap<>(StubServer.tokens);
        StubServer.tokens.clear();
        info.findViewById(R.id.userinfo_imagebutton_back).performClick();
        Dialog confirm = dialogButton(R.id.common_dialog_right, "是否要保存修改信息");
        Dialog loading = ShadowDialog.getLatestDialog();
        // The save opens a loading dialog that is separate from the confirm dialog, and the test
        // waits for it to close as the refused save ends.
        assertNotSame(confirm, loading);
        TestSupport.waitFor(() -> !loading.isShowing());
        assertFalse(info.isFinishing());
        // A refused save leaves the session user unchanged, so the screen can try again.
        assertEquals("301", app.getSession().user.getRoom());

        StubServer.tokens.putAll(tokens);
        info.findViewById(R.id.userinfo_imagebutton_back).performClick();
        // The left button discards: the screen finishes at once with no new dialog, nothing
        // reaches the server, and no print shop id is stored because no building was chosen.
        confirm = dialogButton(R.id.common_dialog_left, "是否要保存修改信息");
        assertTrue(info.isFinishing());
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertEquals("301", StubServer.students.get(1).room);
        assertNull(PreferencesUtils.getString(app, "printShopId"));
    }

    /**
     * With no building, the building row is empty but the other values still show; with no school
     * as well, the building row refuses to open.
     */
    @Test
    public void userInformationWithoutSchoolAsksForOne() throws Exception {
        StubServer.Student s = StubServer.students.get(1);
        s.buildingId = null;
        TestSupport.logIn();
        // with no building the rest still shows, so a save keeps it
        assertEquals(Arrays.asList("13800000001", "小明", "测试学校", "计算机科学与技术", "2015", "", "301"),
                shown(Robolectric.buildActivity(UserInformationActivity.class).setup().get()));
        s.schoolId = null;
        s.majorGroupId = null;
        // Logging in again reloads the session from the changed stub record.
        TestSupport.logIn();
        UserInformationActivity info = Robolectric.buildActivity(UserInformationActivity.class).setup().get();
        info.findViewById(R.id.userinfo_layout_building).performClick();
        // A toast appears and no activity is started for a result.
        assertEquals("请先选择学校", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).getNextStartedActivityForResult());
    }

    /**
     * Drives the edit screen directly for each kind of field: filtered school and major lists, the
     * fixed year list, and free text for the room.
     */
    @Test
    public void editUserInformationFindsSchoolsMajorsAndYears() {
        waitForTables();
        EditUserInformationActivity school = open("学校", true);
        EditText input = school.findViewById(R.id.editinfo_et);
        // Matching is not only by substring of the name: the Latin-letter query whdx finds one
        // school.
        input.setText("whdx");
        assertEquals(Arrays.asList("武汉大学"), rows(school));
        input.setText("大学");
        assertEquals(Arrays.asList("华南理工大学", "武汉大学"), rows(school));
        // An empty query shows no rows, not the whole table.
        input.setText("");
        assertEquals(0, rows(school).size());
        input.setText("北京大学");
        school.findViewById(R.id.editinfo_imagebutton).performClick();
        assertEquals("请选择正确的名称", ShadowToast.getTextOfLatestToast());
        // A name not in the table still sets a result, with empty information and no chooseId, as
        // well as showing a toast.
        assertEquals("", shadowOf(school).getResultIntent().getStringExtra("information"));
        assertNull(shadowOf(school).getResultIntent().getStringExtra("chooseId"));

        EditUserInformationActivity major = open("专业", true);
        pick(major, "工程", "软件工程");
        // The result carries the chosen row's database id as a string as well as its name.
        assertEquals("2", shadowOf(major).getResultIntent().getStringExtra("chooseId"));

        EditUserInformationActivity year = open("入学年份", true);
        // The year screen hides the text input and lists 9 years.
        assertEquals(View.GONE, year.findViewById(R.id.editinfo_layout).getVisibility());
        assertEquals(9, rows(year).size());
        ListView list = year.findViewById(R.id.editinfo_listview);
        list.performItemClick(list.getChildAt(2), 2, 2);
        list.performItemClick(list.getChildAt(5), 5, 5);
        // The list keeps one selection: picking row 5 after row 2 moves the check mark, and back
        // returns the year in row 5.
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.item_imageview).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(5).findViewById(R.id.item_imageview).getVisibility());
        year.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("2012", shadowOf(year).getResultIntent().getStringExtra("information"));

        EditUserInformationActivity room = open("寝室号", false);
        type(room, " A-502 ");
        // Free text is returned as typed, spaces included, and the result code is the request code
        // passed in as an extra.
        assertEquals(" A-502 ", shadowOf(room).getResultIntent().getStringExtra("information"));
        assertEquals(9996, shadowOf(room).getResultCode());
    }

    /**
     * Checks each settings row: the wifi toggle, clearing the cache, password reset, the web
     * pages, calling, editing the profile, and closing.
     */
    @Test
    public void settingsRows() throws Exception {
        TestSupport.logIn();
        LoginResult.User user = GsonUtils.jsonToBean(PreferencesUtils.getString(app, "UserInfoJson"), LoginResult.User.class);
        // The session user is set from the stored JSON, which is where the phone number sent to
        // password reset comes from.
        app.getSession().user = user;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ImageView wifi = settings.findViewById(R.id.settings_iamgeview_ifwifi);
        settings.findViewById(R.id.settings_layout_wifi).performClick();
        // The first click switches the icon to the open picture and the second switches it back,
        // so the toggle is checked in both directions.
        assertEquals(R.mipmap.ic_btn_open, shadowOf(wifi.getDrawable()).getCreatedFromResId());
        settings.findViewById(R.id.settings_layout_wifi).performClick();
        assertEquals(R.mipmap.ic_btn_close, shadowOf(wifi.getDrawable()).getCreatedFromResId());

        // The cached file sits in a subfolder, so the check below shows that clearing removes the
        // whole cache folder and not only the files directly inside it.
        File cached = new File(DocDetailsActivity.path, "sub/doc.pdf");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(StubFiles.pdf("cached", 1));
        }
        settings.findViewById(R.id.settings_textview_clear).performClick();
        assertFalse(new File(DocDetailsActivity.path).exists());
        // Clearing again once the folder is gone still reports success.
        settings.findViewById(R.id.settings_textview_clear).performClick();
        assertEquals("缓存清理完成", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.settings_textview_editpassword).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
        // The phone number is passed under the extra key telphone, spelled as the screen reads it.
        assertEquals("13800000001", next.getStringExtra("telphone"));
        int[] rows = {R.id.settings_textview_notice, R.id.settings_textview_help, R.id.settings_textview_private,
                R.id.settings_textview_suggest};
        List<String> pages = new ArrayList<>();
        // Each of the four rows opens WebActivity; its title and address are gathered in click
        // order and compared at once.
        for (int row : rows) {
            settings.findViewById(row).performClick();
            next = shadowOf(settings).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
            pages.add(next.getStringExtra("title") + " " + next.getStringExtra("url"));
        }
        assertEquals(Arrays.asList("通知 http://app.example/notification", "帮助 http://app.example/help",
                "隐私与条款 http://app.example/privacy", "意见与反馈 https://jinshuju.net/f/PuOWVQ"), pages);
        settings.findViewById(R.id.settings_textview_contactus).performClick();
        next = shadowOf(settings).getNextStartedActivity();
        // Contact opens ACTION_CALL with a tel: address rather than a dialer screen.
        assertEquals(Intent.ACTION_CALL, next.getAction());
        assertEquals("tel:4000-000-000", next.getDataString());
        settings.findViewById(R.id.settings_textview_edituser).performClick();
        assertEquals(UserInformationActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.settings_imageview_X).performClick();
        assertTrue(settings.isFinishing());
    }

    /** The first launch fills the school and major tables from the stub in the background. */
    private void waitForTables() {
        // The tables count as ready once they hold at least 3 schools and 4 majors; the tests pick
        // rows from among these.
        TestSupport.waitFor(() -> count("school") >= 3 && count("major") >= 4);
    }

    private int count(String table) {
        // The table name is joined into the SQL and only the fixed names school and major are
        // passed; try-with-resources closes the cursor.
        try (Cursor c = DBUtils.getInstance(app).getReadableDatabase().rawQuery("select count(*) from " + table, null)) {
            // count(*) always returns exactly one row, so moving to it always succeeds.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Opens the edit screen without a caller; the list flag uses the extra key isisNeedListView as
     * spelled, and 9996 comes back as the result code.
     */
    private EditUserInformationActivity open(String title, boolean list) {
        Intent intent = new Intent(app, EditUserInformationActivity.class).putExtra("title", title)
                .putExtra("isisNeedListView", list).putExtra("requestCode", 9996);
        return Robolectric.buildActivity(EditUserInformationActivity.class, intent).setup().get();
    }

    /** Clicks a row of the information screen, lets the edit screen it opens answer, and hands the answer back. */
    private void edit(UserInformationActivity info, int row, Consumer<EditUserInformationActivity> user) {
        info.findViewById(row).performClick();
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        EditUserInformationActivity edit = Robolectric.buildActivity(EditUserInformationActivity.class, request.intent).setup().get();
        user.accept(edit);
        answer(info, request, edit);
    }

    /**
     * Takes over the framework's part in returning a result: the screen must be finishing, then
     * its result code and intent are delivered to the caller for the original request.
     */
    private void answer(Activity caller, ShadowActivity.IntentForResult request, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Sets the text and clicks confirm, which finishes the edit screen with the text as its
     * result.
     */
    private void type(EditUserInformationActivity edit, String text) {
        ((EditText) edit.findViewById(R.id.editinfo_et)).setText(text);
        edit.findViewById(R.id.editinfo_imagebutton).performClick();
    }

    /** Types a part of a name (none for the year list), clicks the row showing the name, and confirms. */
    private void pick(EditUserInformationActivity edit, String part, String name) {
        // Typing a part filters the list; for the year list part is null and the full list is
        // used.
        if (part != null) ((EditText) edit.findViewById(R.id.editinfo_et)).setText(part);
        ListView list = edit.findViewById(R.id.editinfo_listview);
        // Runs the pending main-thread work so the filtered rows are in the adapter before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The name must be among the rows shown.
        int position = rows(edit).indexOf(name);
        list.performItemClick(list.getChildAt(position), position, position);
        edit.findViewById(R.id.editinfo_imagebutton).performClick();
    }

    private List<String> rows(EditUserInformationActivity edit) {
        ListView list = edit.findViewById(R.id.editinfo_listview);
        List<String> rows = new ArrayList<>();
        // Reads items from the adapter, not from child views, so rows that are not laid out on
        // screen are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    /** Picks an album picture and answers the crop screen with it as the cropped avatar. */
    private void cropAvatar(UserInformationActivity info, byte[] picture) throws Exception {
        info.findViewById(R.id.userinfo_layout_headimage).performClick();
        dialogButton(R.id.common_dialog_right, "请选择相机或者相册");
        ShadowActivity.IntentForResult album = shadowOf(info).getNextStartedActivityForResult();
        // Returns a content address from the album as if a picture had been chosen; the screen
        // answers it by starting the crop.
        shadowOf(info).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        // The crop screen's output address is taken from the request, and the picture is written
        // there the way a real crop would write it.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(output.getPath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture);
        }
        // Reporting OK with the same output address makes the screen load that file as the avatar
        // and upload it.
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    private Dialog dialogButton(int button, String content) {
        // Checks the newest dialog's message before clicking, so a click never lands on the wrong
        // dialog; the dialog is returned for identity checks.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(content, ((TextView) dialog.findViewById(R.id.common_dialog_content)).getText().toString());
        dialog.findViewById(button).performClick();
        return dialog;
    }

    private List<String> shown(UserInformationActivity info) {
        int[] ids = {R.id.userinfo_tv_telphone, R.id.userinfo_tv_nikename, R.id.userinfo_tv_school, R.id.userinfo_tv_major,
                R.id.userinfo_tv_year, R.id.userinfo_tv_building, R.id.userinfo_tv_roomnum};
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) info.findViewById(id)).getText().toString());
        return texts;
    }

    /**
     * Reads a private field by reflection so tests can watch state the screen does not show.
     */
    private static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so the field must be
            // declared there and not in a superclass.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an AssertionError, so the test fails instead of
            // needing checked exception handling.
            throw new AssertionError(e);
        }
    }
}
