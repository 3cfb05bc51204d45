/*
 * Robolectric tests for SettingsActivity, whose PreferenceFragment is looked up in
 * android.R.id.content after a MainActivity has been set up and one blood donation stored. Tests
 * then change preferences directly or through their dialogs. They check the effects through stored
 * preference strings, the database, and the MainActivity tabs, which are refreshed by pausing and
 * resuming the kept controller. Preferences are found by the key strings held in resources.
 */
package com.welvibex.donationscheduler;

import static com.welvibex.donationscheduler.TestSupport.clickDialogButton;
import static com.welvibex.donationscheduler.TestSupport.day;
import static com.welvibex.donationscheduler.TestSupport.donate;
import static com.welvibex.donationscheduler.TestSupport.idle;
import static com.welvibex.donationscheduler.TestSupport.stored;
import static com.welvibex.donationscheduler.TestSupport.string;
import static com.welvibex.donationscheduler.TestSupport.tabText;
import static com.welvibex.donationscheduler.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import com.welvibex.donationscheduler.activities.MainActivity;
import com.welvibex.donationscheduler.activities.SettingsActivity;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;

/** Job 11: SettingsActivity with SettingsFragment and preferences.xml. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Kept as a controller rather than an activity, so tests can pause and resume MainActivity to
     * make its tabs reread the changed settings.
     */
    private ActivityController<MainActivity> main;
    private PreferenceFragment settings;

    @Before
    public void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup donation: blood, three days ago, left arm, Hb 14.0, pressure 120/80. Several tests
        // count on it.
        donate(-3, R.string.bloodDonation, string(R.string.leftArm), "14.0", "120", "80");
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Lets the fragment transaction of SettingsActivity run, so that findFragmentById finds
        // the fragment.
        idle();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference preference(int key) {
        return settings.findPreference(string(key));
    }

    @Test
    public void showsThePreferencesAndTheSystemNotificationEntry() {
        // Counts of donations made before the app default to "0" for blood and thrombocytes.
        assertEquals("0", ((EditTextPreference) preference(R.string.bloodDonationKey)).getText());
        assertEquals("0", ((EditTextPreference) preference(R.string.thrombocyteDonationKey)).getText());
        // The gender list offers female first, then male.
        assertEquals(Arrays.asList(string(R.string.pref_female), string(R.string.pref_male)),
                Arrays.asList(((ListPreference) preference(R.string.genderKey)).getEntryValues()));
        // The Hb unit defaults to grams per decilitre.
        assertEquals(string(R.string.pref_grammPerDeziLitre), ((ListPreference) preference(R.string.hbUnitKey)).getValue());
        // The plain notification switch must be absent; only the entry with the Oreo key exists,
        // and it opens the system notification settings for this package.
        assertNull(preference(R.string.activeNotificationKey));
        Preference notifications = preference(R.string.activeNotificationKeyOreo);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getIntent().getAction());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                notifications.getIntent().getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void donationsBeforeTheAppAddToTheCounters() {
        ((EditTextPreference) preference(R.string.bloodDonationKey)).setText("5");
        // Five earlier donations plus the one stored in setup give 6 on the blood tab once it is
        // resumed.
        assertEquals("6", tabText(main.pause().resume().get(), "b", R.id.donationCounter));
        donate(-200, R.string.bloodDonation);
        assertEquals("7", stored(R.string.bloodDonationCounterKey));
        // Newest first, so index 1 is the donation from 200 days ago; it is numbered 6 because
        // numbering starts after the five earlier ones, and the setup donation becomes 7.
        assertEquals(6, DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDonations("b").get(1).getDonationNumber());
    }

    @Test
    public void aCountFieldTakesOnlyANumber() {
        EditTextPreference blood = (EditTextPreference) preference(R.string.bloodDonationKey);
        // The empty entry is submitted first and "2" second; the final value must be "2", and the
        // stored counter 3, adding the setup donation.
        for (String entry : new String[]{"", "2"}) {
            // Clicking list position 1 is expected to open the dialog of the blood count
            // preference, whose field the next line fills.
            settings.getPreferenceScreen().onItemClick(null, null, 1, 0);
            blood.getEditText().setText(entry);
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("2", blood.getText());
        assertEquals("3", stored(R.string.bloodDonationCounterKey));
    }

    @Test
    public void genderSetsHowManyBloodDonationsAYearAllow() {
        // Together with the setup donation at -3, this makes four blood donations within a year:
        // -300, -240, -180 and -3.
        for (int days : new int[]{-300, -240, -180}) {
            donate(days, R.string.bloodDonation);
        }
        Calendar yearAfter = Calendar.getInstance();
        yearAfter.setTime(day(-300));
        yearAfter.add(Calendar.YEAR, 1);
        // For female, the next date is a year after the oldest of the four, day -300, so four is
        // the yearly limit there.
        assertEquals(text(yearAfter.getTime()), stored(R.string.nextBloodDonationKey));

        ((ListPreference) preference(R.string.genderKey)).setValue(string(R.string.pref_male));
        // For male, the next date is day 53, which is 56 days after the latest donation at -3.
        assertEquals(text(day(53)), stored(R.string.nextBloodDonationKey));
        ((ListPreference) preference(R.string.genderKey)).setValue(string(R.string.pref_female));
        assertEquals(text(yearAfter.getTime()), stored(R.string.nextBloodDonationKey));
    }

    @Test
    public void hbUnitChangesTheShownHb() {
        ((ListPreference) preference(R.string.hbUnitKey)).setValue(string(R.string.pref_molPerLitre));
        // The setup Hb of 14.0 grams per decilitre shows as 8.7 in moles per litre, to one
        // decimal.
        assertEquals("8.7", tabText(main.pause().resume().get(), "b", R.id.donationHb));
        ((ListPreference) preference(R.string.hbUnitKey)).setValue(string(R.string.pref_grammPerDeziLitre));
        // Switching back restores the stored Hb to exactly 14.0, so the round trip does not drift.
        assertEquals(14.0f, Float.parseFloat(stored(R.string.lastBloodHbKey)), 0f);
    }
}
