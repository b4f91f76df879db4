/*
 * Finds the app's launcher activity by asking the package manager for MAIN/LAUNCHER activities in
 * the app's own package, then runs it through its full lifecycle under Robolectric. It then reads
 * the next activity the launcher started. It polls the SQLite helper until the major table has
 * rows, and only then prints the table counts. The stub server is started once in the class setup,
 * before the launch that talks to it.
 */
package me.sui.arizona;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import me.sui.arizona.utils.DBUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stub server, then the Application and the launcher activity
 * found through the manifest, lets its splash run and prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @BeforeClass
    public static void startStub() {
        TestSupport.startStub();
    }

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Takes the first resolved entry; with no launcher declared for the package the list is
        // empty and get(0) throws.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        System.out.println("launcher: " + launcher.getName());
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        Intent next = TestSupport.nextStartedActivity(activity);
        System.out.println("screen reached: " + next.getComponent().getClassName());
        SQLiteDatabase db = DBUtils.getInstance(activity).getReadableDatabase();
        // Polls until at least one major row exists, so the counts below are not read before the
        // data is stored.
        TestSupport.waitFor(() -> DatabaseUtils.queryNumEntries(db, "major") > 0);
        System.out.println("schools in SQLite: " + DatabaseUtils.queryNumEntries(db, "school")
                + ", majors in SQLite: " + DatabaseUtils.queryNumEntries(db, "major"));
    }
}
