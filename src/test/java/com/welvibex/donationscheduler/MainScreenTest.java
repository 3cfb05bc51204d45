package com.welvibex.donationscheduler;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;

import com.welvibex.donationscheduler.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsThreeTabs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Blood", tabs.getTabAt(0).getText());
        assertEquals("Plasma", tabs.getTabAt(1).getText());
        assertEquals("Thrombocytes", tabs.getTabAt(2).getText());
    }
}
