/*
 * Installs as an uncaught-exception handler that builds a crash report, then hands the exception
 * on to whichever default handler existed when it was constructed. uncaughtException starts a
 * fresh thread with its own Looper. There, sendError formats the time, device model, manufacturer,
 * app version and stack trace into one string and passes it to feedBack, after which the earlier
 * handler runs.
 */
package me.sui.arizona.ui.view;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.sui.arizona.App;

public class VisionExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Captured in the constructor, so it holds the default handler that was in place before this
     * one was installed; null means nothing is chained.
     */
    Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
    // 构造函数
    public VisionExceptionHandler() {
        // 获得缺省的异常处理者
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        new Thread() {
            @Override
            public void run() {
                // Gives the worker thread a Looper before reporting, and Looper.loop below keeps
                // that thread running once the chained handler returns.
                Looper.prepare();
                sendError(ex);
                // Reporting runs before delegation, so the report is built even if the chained
                // handler never returns.
                if (mUncaughtExceptionHandler != null) {
                    mUncaughtExceptionHandler.uncaughtException(thread, ex);
                }
                Looper.loop();
            }
        }.start();
    }

    /*
     * 发送异常信息
     */
    private void sendError(Throwable ex) {
        ex.printStackTrace();


        // 获取当期异常的发生时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-  HH:mm");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);



        //获取型号
        String PHONE_MODEL = Build.MODEL;
        //获取生产商
        String PHONE_MANUFACTURER = Build.MANUFACTURER;
        //获取错误详情
        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        String error = writer.toString();
        PackageManager pm = App.context.getPackageManager();
        String versionName = "";
        int versionCode = 0;
        PackageInfo pi;
        // If the package lookup fails, the version stays empty with code 0, so the report line
        // reads --(0).
        try {
            pi = pm.getPackageInfo(App.context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringBuffer sb = new StringBuffer("---Error:---");
        sb.append("错误发生日期：").append(time).append("\n");
        sb.append("==手机型号：").append(PHONE_MODEL).append("\n");
        sb.append("==手机生产厂家：").append(PHONE_MANUFACTURER).append("\n");
        sb.append("==APP版本：").append("--" + versionName + "(" +versionCode+ ")").append("\n");
        sb.append("==错误详情：").append("\n").append(error);


        String errorMSG = sb.toString();

        // 反馈错误信息
        feedBack(errorMSG);
    }

    // 错误反馈，目前为空实现
    private void feedBack(String errorMSG) {

    }

}
