/*
 * SQLite helper that owns the school and major tables. One shared instance creates both tables
 * from the bean classes' SQL. When DB_VERSION rises, it drops and recreates them and sets
 * isFirstLoad again.
 */
package me.sui.arizona.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.sui.arizona.App;
import me.sui.arizona.model.bean.request.MajorDB;
import me.sui.arizona.model.bean.request.SchoolDB;

/**
 * 本地数据库：学校表和专业表。首次启动时App把服务器上的学校、专业写入，
 * EditUserInformationActivity在这里做模糊查询。
 */
public class DBUtils extends SQLiteOpenHelper {

    private static final String DB_NAME = "arizona.db";
    /**
     * Raising this number is what makes SQLiteOpenHelper call onUpgrade on devices that hold an
     * older database file.
     */
    private static final int DB_VERSION = 1;

    private static DBUtils instance;

    private DBUtils(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * 单例，持有Application的Context，多个线程可同时调用
     */
    public static synchronized DBUtils getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the shared helper never holds on to the
            // Activity that first asked for it.
            instance = new DBUtils(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SchoolDB.SCHOOLSQL);
        db.execSQL(MajorDB.MAJORSQL);
    }

    /**
     * 表结构变化时重建两张表，并让下次启动重新下载学校和专业
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SchoolDB.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + MajorDB.TABLE_NAME);
        onCreate(db);
        // isFirstLoad在App.onCreate里读，与PreferencesUtils同一个文件
        PreferencesUtils.putBoolean(App.context, "isFirstLoad", true);
    }
}
