/*
 * Starts from the launch intent the package manager builds from the manifest, builds that activity
 * under Robolectric and moves the main looper's clock: nothing is started at 1.9 s, and by 2.1 s
 * HomeActivity is started and the launcher is finishing, so the delay falls between. HomeActivity
 * is then built from the very intent the launcher sent and must show three tabs. A Dashcam server
 * runs around the test.
 */
package com.zenvarex.lynkco.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import dashcam.Dashcam;

/** The README's start command: the launcher as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Dashcam dashcam;

    @Before
    public void setUp() throws Exception {
        dashcam = TestDevice.start();
    }

    @After
    public void tearDown() {
        dashcam.stop();
    }

    @Test
    public void launcherOpensHomeAfterTwoSecondsAndHomeShowsThreeTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Looked up by name from the intent, so the launcher class is not named in the test.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        // idleFor runs only tasks due within the advanced time: 1900 ms, then 200 more, bracketing
        // a 2 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        // Printed to standard output as a record of the run.
        System.out.println("Started " + launcher.getSimpleName() + ", reached " + home.getClass().getSimpleName()
                + " with " + tabs.getTabCount() + " tabs");
    }
}
