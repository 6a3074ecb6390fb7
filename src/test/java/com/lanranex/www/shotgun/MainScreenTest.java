package com.lanranex.www.shotgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

public class MainScreenTest extends AppTestSupport {
    @Test
    public void launchShowsTabsLastPageAndOtherAppsOnce() {
        launch(3);
        assertNotNull(activity.getSupportActionBar());
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("ShotGun", tabs.getTabAt(0).getText());
        assertEquals("Beretta", tabs.getTabAt(4).getText());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherApps.class.getName(), opened.getComponent().getClassName());

        controller.recreate();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
