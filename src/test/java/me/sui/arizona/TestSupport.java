package me.sui.arizona;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.common.Session;
import me.sui.arizona.model.bean.result.LoginResult;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.utils.MD5Util;
import me.sui.arizona.utils.PreferencesUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import stub.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Waiting helpers for the tests: requests finish on AsyncTask threads and post back to the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stub server once per JVM and brings its state back to the seed data. */
    public static void startStub() {
        StubServer.start();
        StubServer.reset();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** The next activity that the given activity's application was asked to start, waiting for it. */
    public static Intent nextStartedActivity(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the steps with every request failing as it does with no network, then goes back online. */
    public static void offline(Runnable steps) {
        OkHttpClient online = NetUtils.client;
        NetUtils.client = online.newBuilder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build();
        try {
            steps.run();
        } finally {
            NetUtils.client = online;
        }
    }

    /** Logs the seed student in through the stub and keeps the session as LoginActivity does. */
    public static void logIn() throws Exception {
        JSONObject login = new JSONObject().put("cellphone", "13800000001").put("password", MD5Util.MD5("123456"));
        Request request = new Request.Builder().url("http://api.web.campusprint.example:6129/student/login")
                .post(RequestBody.create(NetUtils.JSON, login.toString())).build();
        try (Response response = NetUtils.client.newCall(request).execute()) {
            JSONObject body = new JSONObject(response.body().string()).getJSONObject("body");
            App app = (App) RuntimeEnvironment.getApplication();
            Session session = app.getSession();
            session.token = body.getString("token");
            session.user = GsonUtils.jsonToBean(body.getString("info"), LoginResult.User.class);
            PreferencesUtils.putString(app, "token", session.token);
            PreferencesUtils.putString(app, "UserInfoJson", body.getString("info"));
            PreferencesUtils.putBoolean(app, "isSetUserInfo", true);
        }
    }
}
