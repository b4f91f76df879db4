/*
 * Checks that FirstPageActivity, started with Robolectric's fresh preferences and the stub server
 * running, goes on to start GuideActivity.
 */
package me.sui.arizona;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.sui.arizona.ui.activity.FirstPageActivity;
import me.sui.arizona.ui.activity.GuideActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @BeforeClass
    public static void startStub() {
        TestSupport.startStub();
    }

    @Test
    public void firstLaunchRoutesToGuide() {
        // setup runs create, start and resume, so the launcher has already started its next screen
        // before the intent is read.
        FirstPageActivity activity = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        Intent next = TestSupport.nextStartedActivity(activity);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
    }
}
