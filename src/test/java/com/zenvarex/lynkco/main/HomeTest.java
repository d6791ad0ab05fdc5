package com.zenvarex.lynkco.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** A tab shows its page; a single Back only toasts, a second within 1 s exits. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void tabShowsItsPageAndBackTwiceWithinASecondStopsDownloadsAndExits() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        ViewPager2 pager = home.findViewById(R.id.viewPager);
        assertTrue(home.findViewById(R.id.iv_connect_device).isShown());
        assertNull(home.findViewById(R.id.rl_storage_manage));

        tabs.getTabAt(2).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(home.findViewById(R.id.rl_storage_manage).isShown());
        tabs.getTabAt(1).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(home.findViewById(R.id.vp_album).isShown());

        home.onBackPressed();
        assertEquals("再试一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // A second press more than 1 s later (HomeActivity reads the real clock) toasts again.
        Thread.sleep(1100);
        home.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(home.isFinishing());

        // A press within 1 s: System.exit(0) is turned into an exception for this one call, so the
        // test JVM lives on (JDK 17 still lets a test install a SecurityManager; a later JDK refuses
        // at setSecurityManager, before the press).
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            home.onBackPressed();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals(DownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
