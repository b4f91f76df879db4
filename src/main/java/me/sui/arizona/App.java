/*
 * Sets up process-wide state when the application starts. If the saved first-load flag is still
 * set, it also downloads the school and major lists into local database tables. onCreate runs init
 * and then issues two requests. Each callback parses its reply on a new thread, inserts one row
 * per entry and reports to tableStored, and only when both have reported is the flag cleared. The
 * static context and the Session from getSession are shared with the rest of the program, and
 * onTerminate finishes every activity in activityList.
 */
package me.sui.arizona;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import me.sui.arizona.common.Api;
import me.sui.arizona.common.Session;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.activity.BaseActivity;
import me.sui.arizona.ui.view.VisionExceptionHandler;
import me.sui.arizona.utils.DBUtils;
import me.sui.arizona.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

    /**
     * Set to the Application itself in onCreate, so it is null before then; the parsing threads
     * use it to open the database.
     */
    public static  Context context;

    private Session session;
    /**
     * Activities held here are finished one by one in onTerminate.
     */
    public List<BaseActivity> activityList = new ArrayList<BaseActivity >();
    /** Tables stored by this launch; the first-load flag is cleared once both schools and majors are in. */
    private final AtomicInteger storedTables = new AtomicInteger();
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // init runs first, so the crash handler is installed and getSession returns a Session
        // before the downloads start.
        init();

        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo",Context.MODE_PRIVATE);
        // A missing key reads as true, so a fresh install downloads both lists; only tableStored
        // sets it to false.
        boolean isFirstLoad = sharedPreferences.getBoolean("isFirstLoad", true);

        if (isFirstLoad) {
            Map<String, String> map = new HashMap<>();
            // The school list is requested as a single page of up to 4000 entries, while the major
            // request sends no parameters.
            map.put("pageSize", "4000");
            // Both requests go out together and their callbacks may finish in either order, so
            // tableStored counts completions instead of relying on order.
            NetUtils.get(Api.ACTION.GET_SCHOOL, map, schoolCallBack, this);
            NetUtils.get(Api.ACTION.GET_MAJOR, null, majorCallBack, this);
        }
    }

    private void init() {
        L.isDebug = true;
        // Applies to any thread that sets no handler of its own, including the parsing threads
        // started below.
        Thread.setDefaultUncaughtExceptionHandler(new VisionExceptionHandler());
        // One Session per process; getSession hands out this same instance.
        session = new Session();
    }

    public Session getSession() {
        return session;
    }

    //获取状态栏高度
    public static int getStatuBarHeight(Context ctx) {
        // Reads the platform's internal dimension class by reflection. It creates an instance,
        // takes the resource id held in its status_bar_height field and resolves that id to pixels
        // with the caller's resources. If any step throws an Exception, the trace is printed and
        // -1 is returned, so callers must treat a negative result as unknown.
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, statusBarHeight = -1;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            // The field value is turned into text and parsed back into the int resource id.
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = ctx.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    NetUtils.NetCompleteCallBack schoolCallBack = new NetUtils.NetCompleteCallBack() {
        @Override
        public void onNetCompleted(int action, final ResultMsg msg) {

            // The reply is captured before the thread starts; parsing, database writes and the
            // counter update all happen off the calling thread.
            final JSONObject jsonObject = msg.jsonObject;

            /// 子线程处理数据
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The school reply nests its entries: body holds an object whose data
                        // member is the array, as in body
                        // {"data":[{"id":..,"name":..,"spell":..}]}.
                        JSONObject m = new JSONObject(jsonObject.get("body").toString());
                        JSONArray result = new JSONArray(m.get("data").toString());

                        SQLiteDatabase db = DBUtils.getInstance(context).getWritableDatabase();
                        ContentValues values = new ContentValues();
                        // get throws JSONException when an entry lacks id, name or spell. The
                        // catch then ends the run, rows already inserted remain, and tableStored
                        // is skipped.
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject object = result.getJSONObject(i);
                            String schoolName = TextUtils.equals(object.get("name").toString(), "") ? "" : object.get("name").toString();
                            String schoolId = TextUtils.equals(object.get("id").toString(), "") ? "" : object.get("id").toString();
                            String schoolSpell = TextUtils.equals(object.get("spell").toString(), "") ? "" : object.get("spell").toString();

                            if (schoolName.equals("测试学校")) {
                                Log.i("log", schoolName + "========" + schoolId + "===========" + schoolSpell);
                            }
                            // One ContentValues is reused across rows and cleared before each is
                            // filled.
                            values.clear();
                            values.put("schoolId", schoolId);
                            values.put("schoolName", schoolName);
                            values.put("schoolSpell", schoolSpell);
                            db.insert("school", "", values);

                        }

                        Log.i("log", "学校解析完成");
                        // Reached only after every entry has been inserted.
                        tableStored();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    };

    NetUtils.NetCompleteCallBack majorCallBack = new NetUtils.NetCompleteCallBack() {
        @Override
        public void onNetCompleted(int action, final ResultMsg msg) {

            final JSONObject jsonObject = msg.jsonObject;

            /// 子线程处理数据
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Unlike the school reply, body itself is the array here, as in body
                        // [{"id":..,"name":..}], giving one major row per element.
                        JSONArray result = new JSONArray(jsonObject.get("body").toString());
                        SQLiteDatabase db = DBUtils.getInstance(context).getWritableDatabase();
                        ContentValues values = new ContentValues();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject object = result.getJSONObject(i);
                            String majorId = TextUtils.equals(object.get("id").toString(), "") ? "" : object.get("id").toString();
                            String majorName = TextUtils.equals(object.get("name").toString(), "") ? "" : object.get("name").toString();
                            values.clear();
                            values.put("majorId", majorId);
                            values.put("majorName", majorName);
                            db.insert("major", "", values);
                        }
                        tableStored();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    };

    /** A failed or missing reply leaves the flag set, so the next launch asks again. */
    private void tableStored() {
        // Each successful callback adds one. Because the two run on separate threads, the atomic
        // increment lets exactly one of them see 2, whichever finishes last. For example, if
        // majors finish first the count is 1, and schools then bring it to 2 and the flag is
        // written.
        if (storedTables.incrementAndGet() == 2) {
            // commit writes synchronously, which blocks only this background thread.
            getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putBoolean("isFirstLoad", false).commit();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (BaseActivity activity : activityList) {
            activity.finish();
        }
    }

}
