/*
 * Prints the first screen of a real MainActivity, hosted by Robolectric, as text and asserts
 * nothing. It prints the title, the tab names with the selected one in brackets, six values from
 * the first fragment's view, and whether the delete button is enabled.
 */
package com.welvibex.donationscheduler;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.welvibex.donationscheduler.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: Robolectric hosts the real MainActivity, and this prints what its first
 * screen shows. Run with: mvn -q test -Dtest=StartApp (surefire's default includes skip it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        StringBuilder screen = new StringBuilder(activity.getTitle() + "\nTabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Brackets mark the selected tab; the other tabs get two spaces, so the names line up.
            screen.append(i == tabs.getSelectedTabPosition() ? " [" : "  ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        // The first fragment in the support manager is taken as the shown tab, and its view is
        // assumed to exist after setup.
        Fragment first = activity.getSupportFragmentManager().getFragments().get(0);
        View tab = first.getView();
        // ids and labels are paired by index and must keep the same length and order.
        int[] ids = {R.id.lastDonationView, R.id.nextDonation, R.id.donationCounter, R.id.lastArm, R.id.donationHb, R.id.donationPressure};
        String[] labels = {"Last donation", "Next donation", "Donations", "Last arm", "Last Hb", "Last blood pressure"};
        for (int i = 0; i < ids.length; i++) {
            screen.append('\n').append(labels[i]).append(": ").append(((TextView) tab.findViewById(ids[i])).getText());
        }
        screen.append("\nDelete button: ").append(tab.findViewById(R.id.donationDeleteButton).isEnabled() ? "enabled" : "disabled");
        System.out.println(screen);
    }
}
