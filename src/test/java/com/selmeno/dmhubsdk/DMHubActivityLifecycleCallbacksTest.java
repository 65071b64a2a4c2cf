/*
 * Tests what activity lifecycle changes report. Leaving the foreground after the minimum active
 * time gives one mobile_app_resign_active with its duration. Returning after the maximum
 * background time gives a second open_mobile_app. Pausing one activity while another starts gives
 * no resign event.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DMHubActivityLifecycleCallbacksTest extends AppTestBase {

    @Test
    public void goingToBackgroundReportsTheActiveTimeAndComingBackLateReopens() throws Exception {
        DMHubSDK.init(app);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(1100); // MinimumActiveDuration is 1000 ms in the example's manifest
        activity.pause();
        passTime(600);

        assertEquals(1, events("mobile_app_resign_active").size());
        assertTrue((Double) events("mobile_app_resign_active").get(0).get("activeDuration") >= 1100);

        Thread.sleep(2100); // MaximumBackgroundDuration is 2000 ms
        activity.resume();
        deliver();
        assertEquals(2, events("open_mobile_app").size());
    }

    @Test
    public void movingBetweenActivitiesIsNotGoingToBackground() throws Exception {
        DMHubSDK.init(app);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(1100);
        first.pause();
        // The second activity is set up right after the first pauses, before any clock moves, so
        // the app is never counted as in the background.
        Robolectric.buildActivity(Activity.class).setup();
        deliver();

        assertTrue(events("mobile_app_resign_active").isEmpty());
    }
}
