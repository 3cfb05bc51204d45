/*
 * Tests MainActivity: its three kind tabs, the add button with its small buttons, the calendar
 * event it starts, its options menu, and its reset of stored texts after a language change.
 * Donations are written outside the screen. Tests that need the tabs to show them therefore build
 * the activity first, then pause and resume it so the tabs re-read the stored values. Tabs are
 * read by their key string through tabText and tab, and the ViewPager is moved to a page before
 * any tab other than the first is read or used.
 */
package com.welvibex.donationscheduler;

import static com.welvibex.donationscheduler.TestSupport.clickDialogButton;
import static com.welvibex.donationscheduler.TestSupport.day;
import static com.welvibex.donationscheduler.TestSupport.donate;
import static com.welvibex.donationscheduler.TestSupport.idle;
import static com.welvibex.donationscheduler.TestSupport.latestDialog;
import static com.welvibex.donationscheduler.TestSupport.string;
import static com.welvibex.donationscheduler.TestSupport.tab;
import static com.welvibex.donationscheduler.TestSupport.tabText;
import static com.welvibex.donationscheduler.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.welvibex.donationscheduler.activities.AddBanActivity;
import com.welvibex.donationscheduler.activities.AddDonationActivity;
import com.welvibex.donationscheduler.activities.BanOverviewActivity;
import com.welvibex.donationscheduler.activities.DonationOverviewActivity;
import com.welvibex.donationscheduler.activities.MainActivity;
import com.welvibex.donationscheduler.activities.SettingsActivity;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;


/** Jobs 1-4, 8 and 12: the main screen, its tabs, add-button menu, calendar event and menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Creates, starts and resumes a new main screen.
     */
    private MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startAppliesDefaultsAndShowsThreeEmptyTabs() {
        // Starting applies the default gender preference, female. The blood tab shows
        // placeholders, a next date of as of now, a counter of 0 and a disabled delete button.
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(string(R.string.blood), tabs.getTabAt(0).getText());
        assertEquals(string(R.string.plasma), tabs.getTabAt(1).getText());
        assertEquals(string(R.string.thrombozytes), tabs.getTabAt(2).getText());
        assertEquals(string(R.string.pref_female), PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(string(R.string.genderKey), null));

        assertEquals(string(R.string.defaultEmpty), tabText(activity, "b", R.id.lastDonationView));
        assertEquals(string(R.string.asOfNow), tabText(activity, "b", R.id.nextDonation));
        assertEquals("0", tabText(activity, "b", R.id.donationCounter));
        assertEquals(string(R.string.defaultEmpty), tabText(activity, "b", R.id.lastArm));
        assertEquals(string(R.string.defaultEmpty), tabText(activity, "b", R.id.donationHb));
        assertEquals(string(R.string.defaultEmpty), tabText(activity, "b", R.id.donationPressure));
        assertFalse(tab(activity, "b").findViewById(R.id.donationDeleteButton).isEnabled());
    }

    @Test
    public void tabShowsTheLastDonationOfItsKind() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Stores a blood donation three days back with arm, Hb and pressure. It is written after
        // the screen was set up and picked up by the resume.
        donate(-3, R.string.bloodDonation, string(R.string.leftArm), "13.5", "120", "80");
        MainActivity activity = controller.pause().resume().get();

        assertEquals(text(day(-3)), tabText(activity, "b", R.id.lastDonationView));
        // The next blood date is the donation plus 56 days: -3 + 56 = 53.
        assertEquals(text(day(53)), tabText(activity, "b", R.id.nextDonation));
        assertEquals("1", tabText(activity, "b", R.id.donationCounter));
        assertEquals(string(R.string.leftArm), tabText(activity, "b", R.id.lastArm));
        assertEquals("13.5", tabText(activity, "b", R.id.donationHb));
        assertEquals("120 / 80", tabText(activity, "b", R.id.donationPressure));
        assertTrue(tab(activity, "b").findViewById(R.id.donationDeleteButton).isEnabled());

        // The plasma tab shows the pause after blood, day 4 (-3 + 7). Its delete button stays
        // disabled because it has no plasma donation of its own.
        assertEquals(text(day(4)), tabText(activity, "p", R.id.nextDonation));
        assertFalse(tab(activity, "p").findViewById(R.id.donationDeleteButton).isEnabled());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // The pager was switched to the third page first. With the default offscreen limit, a
        // ViewPager keeps only the pages next to the current one, so from page 0 the thrombocyte
        // tab would not exist. It shows day 11 (-3 + 14).
        assertEquals(text(day(11)), tabText(activity, "t", R.id.nextDonation));
    }

    @Test
    public void nextDateOfTodayOrEarlierShowsAsOfNow() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A blood donation at day -56 makes the stored next blood date today, and a plasma
        // donation far back puts its date in the past. Both tabs show as of now instead of a date.
        donate(-56, R.string.bloodDonation);
        donate(-200, R.string.plasmaDonation);
        MainActivity activity = controller.pause().resume().get();
        assertEquals(text(day(0)), TestSupport.stored(R.string.nextBloodDonationKey));
        assertEquals(string(R.string.asOfNow), tabText(activity, "b", R.id.nextDonation));
        assertEquals(string(R.string.asOfNow), tabText(activity, "p", R.id.nextDonation));
    }

    @Test
    public void deleteLastDonationAsksThenRecalculatesOnTheSameTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Stores two plasma donations. The pager is then moved to the plasma tab so the delete
        // buttons on that tab are the ones used.
        donate(-20, R.string.plasmaDonation);
        donate(-10, R.string.plasmaDonation);
        MainActivity activity = controller.pause().resume().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);

        // Cancelling keeps both donations.
        tab(activity, "p").findViewById(R.id.donationDeleteButton).performClick();
        clickDialogButton(android.app.AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, DatabaseHelper.getInstance(activity).getDonations("a").size());

        // Confirming deletes only the newest donation. The pager stays on the plasma tab, which
        // now shows the donation at day -20 with a counter of 1.
        tab(activity, "p").findViewById(R.id.donationDeleteButton).performClick();
        clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, DatabaseHelper.getInstance(activity).getDonations("a").size());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(text(day(-20)), tabText(activity, "p", R.id.lastDonationView));
        assertEquals("1", tabText(activity, "p", R.id.donationCounter));

        // Deleting the last plasma donation resets that tab to placeholders, a counter of 0 and a
        // disabled delete button. It also sets the blood tab's next date back to as of now.
        tab(activity, "p").findViewById(R.id.donationDeleteButton).performClick();
        clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(DatabaseHelper.getInstance(activity).getDonations("a").isEmpty());
        assertEquals(string(R.string.defaultEmpty), tabText(activity, "p", R.id.lastDonationView));
        assertEquals(string(R.string.asOfNow), tabText(activity, "b", R.id.nextDonation));
        assertEquals("0", tabText(activity, "p", R.id.donationCounter));
        assertFalse(tab(activity, "p").findViewById(R.id.donationDeleteButton).isEnabled());
    }

    @Test
    public void addButtonOpensAndClosesTheMenu() {
        MainActivity activity = start();
        View shadow = activity.findViewById(R.id.shadowView);
        View donation = activity.findViewById(R.id.fabAddDonation);

        // The first tap opens the menu, making the shadow overlay and all three small buttons
        // visible. idle lets the animations finish before the checks.
        activity.findViewById(R.id.fabAdd).performClick();
        idle();
        assertEquals(View.VISIBLE, shadow.getVisibility());
        assertEquals(View.VISIBLE, donation.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabAddEvent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabAddBan).getVisibility());

        // A second tap closes the menu. The small buttons are checked with isShown, which is false
        // once the view or any of its parents is hidden.
        activity.findViewById(R.id.fabAdd).performClick();
        idle();
        assertEquals(View.GONE, shadow.getVisibility());
        assertFalse(donation.isShown());

        // Tapping the shadow overlay also closes an open menu.
        activity.findViewById(R.id.fabAdd).performClick();
        shadow.performClick();
        idle();
        assertEquals(View.GONE, shadow.getVisibility());
        assertFalse(activity.findViewById(R.id.fabAddBan).isShown());
    }

    @Test
    public void smallButtonsOpenTheAddScreensWithTheTabsKind() {
        MainActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // On the plasma tab, the donation button passes the plasma kind as the "kind" extra to
        // AddDonationActivity, and the ban button opens AddBanActivity.
        activity.findViewById(R.id.fabAdd).performClick();
        activity.findViewById(R.id.fabAddDonation).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddDonationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(string(R.string.plasmaDonation), intent.getStringExtra("kind"));

        activity.findViewById(R.id.fabAddBan).performClick();
        assertEquals(AddBanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void calendarButtonWithoutACalendarAppShowsAToast() {
        // With no app registered for the calendar insert intent, nothing is started and a toast
        // reports that no calendar app is installed.
        MainActivity activity = start();
        activity.findViewById(R.id.fabAdd).performClick();
        activity.findViewById(R.id.fabAddEvent).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(string(R.string.noCalenderInstalled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarButtonInsertsAnEventAtTheTabsNextDate() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Registers an activity for ACTION_INSERT on content URIs of the calendar provider's
        // authority, so the package manager can resolve the insert intent the screen sends.
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSERT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataAuthority(CalendarContract.AUTHORITY, null);
        ComponentName calendar = new ComponentName("com.example.calendar", "com.example.calendar.EditEvent");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(calendar);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(calendar, filter);
        // With no donation stored, the next date is as of now. The event's begin time is therefore
        // expected no earlier than the moment before the tap.
        long before = System.currentTimeMillis();
        controller.get().findViewById(R.id.fabAdd).performClick();
        controller.get().findViewById(R.id.fabAddEvent).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(string(R.string.bloodDonation), intent.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) >= before);

        // After a blood donation three days back, the plasma tab's event begins exactly at day 4's
        // time, which is the next plasma date.
        donate(-3, R.string.bloodDonation);
        MainActivity activity = controller.pause().resume().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        activity.findViewById(R.id.fabAdd).performClick();
        activity.findViewById(R.id.fabAddEvent).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(string(R.string.plasmaDonation), intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(day(4).getTime(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void menuOpensTheOtherScreensAndTheAboutDialog() {
        MainActivity activity = start();
        // Each of the three menu items starts its screen in order, and the inflated menu holds
        // four items.
        Class<?>[] screens = {DonationOverviewActivity.class, BanOverviewActivity.class, SettingsActivity.class};
        int[] items = {R.id.open_donation_overview, R.id.open_ban_overview, R.id.open_settings};
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());

        // The fourth item shows the about dialog with the info message, and its positive button
        // dismisses the dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.open_info_dialog));
        android.support.v7.app.AlertDialog about = (android.support.v7.app.AlertDialog) latestDialog();
        assertTrue(about.isShowing());
        assertEquals(string(R.string.infoMessage), ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        assertFalse(about.isShowing());
    }

    @Test
    public void languageChangeResetsTheStoredTextsFromTheDatabase() {
        Robolectric.setupActivity(MainActivity.class);
        // Stores a donation with the right arm in the database, which later serves as the source
        // for the rebuilt texts.
        donate(-3, R.string.bloodDonation, string(R.string.rightArm), "14.0", "120", "80");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(string(R.string.preference_file_key), 0);
        // Writes a last language that differs from the current one into the named preference file,
        // along with stale values for the next plasma date and the last arm.
        prefs.edit().putString(string(R.string.lastLanguageKey), "xx")
                .putString(string(R.string.nextPlasmaDonationKey), "stale")
                .putString(string(R.string.lastArmDonationKey), "stale").commit();

        // A new start is expected to rebuild these texts from the database, giving a next plasma
        // date of day 4 and the right arm. It also records the current language.
        MainActivity activity = start();
        assertEquals(text(day(4)), tabText(activity, "p", R.id.nextDonation));
        assertEquals(string(R.string.rightArm), tabText(activity, "b", R.id.lastArm));
        assertEquals(java.util.Locale.getDefault().getLanguage(), prefs.getString(string(R.string.lastLanguageKey), null));
    }
}
