/*
 * Robolectric tests for the daily reminder and for upgrading an old database. The first test sets
 * up MainActivity, reads the alarm it scheduled through the shadow AlarmManager, and fires that
 * alarm's saved broadcast directly. It then checks the posted notification, the stored fire time
 * and the next trigger. The second test writes the database file by hand at schema version 1 or 2
 * with oldDatabase. It then opens it through MainActivity and DatabaseHelper, and checks that the
 * old row survives, that new columns and bans work, and that the version becomes 3.
 */
package com.welvibex.donationscheduler;

import static com.welvibex.donationscheduler.TestSupport.day;
import static com.welvibex.donationscheduler.TestSupport.donate;
import static com.welvibex.donationscheduler.TestSupport.idle;
import static com.welvibex.donationscheduler.TestSupport.string;
import static com.welvibex.donationscheduler.TestSupport.tabText;
import static com.welvibex.donationscheduler.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.welvibex.donationscheduler.activities.MainActivity;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;
import com.welvibex.donationscheduler.database_calculation.DonationItem;
import com.welvibex.donationscheduler.notifications.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Jobs 13 and 14: the daily reminder and the upgrade of an old database. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAndUpgradeTest {

    /**
     * The one application context used for alarms, preferences and the database file, so all
     * helpers see the same state.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads back, from the shadow of the system AlarmManager, the alarm that MainActivity
     * registered during setup.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /**
     * Mode 0 is MODE_PRIVATE; the file name comes from the same resource the app uses, so the test
     * reads and writes the app's own preferences.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(string(R.string.preference_file_key), 0);
    }

    @Test
    public void dailyAlarmPostsANotificationForTheKindDueToday() {
        Robolectric.setupActivity(MainActivity.class);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // With no donation stored yet, the first trigger is expected at today's midnight, exactly
        // as day(0) computes it.
        assertEquals(day(0).getTime(), alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three channels must exist once the activity is set up; the plasma notification below is
        // expected on one of them.
        assertEquals(3, manager.getNotificationChannels().size());

        // Plasma is due today and blood tomorrow, so only plasma should be notified; commit()
        // writes synchronously, so the receiver reads these values.
        prefs().edit().putString(string(R.string.nextPlasmaDonationKey), text(day(0)))
                .putString(string(R.string.nextBloodDonationKey), text(day(1))).commit();
        // Taken before the broadcast, so that the stored fire time can be checked against a lower
        // bound.
        long before = System.currentTimeMillis();
        // Sends the alarm's saved intent instead of advancing the clock; idle() then runs the main
        // looper so AlarmReceiver handles it.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        idle();

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification: blood, due tomorrow, must not produce one.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(string(R.string.plasmaDonation), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(string(R.string.plasmaChannelId), notification.getChannelId());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The receiver stores the fire time as epoch milliseconds, so it is at least the time
        // taken before sending.
        assertTrue(prefs().getLong(string(R.string.lastFireKey), 0) >= before);

        // After today's reminder has fired and lastFireKey is set, a fresh setup must move the
        // trigger to tomorrow's midnight, the date stored for blood.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(day(1).getTime(), alarm().getTriggerAtMs());
    }

    /** Writes a BlutPlasma.db as version 1 (donations without Hb and pressure) or 2 (with bans). */
    private void oldDatabase(int version) {
        // Deleting first makes openOrCreateDatabase start from an empty file, so only the old
        // schema below exists.
        app.deleteDatabase("BlutPlasma.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("BlutPlasma.db"), null);
        // The old donation table has only date, kind and arm, with no Hb or pressure columns.
        db.execSQL("create table spenden_table (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, kind STRING, arm STRING)");
        // One blood donation ("b") on the left arm ("l") 100 days ago, with its date stored as
        // epoch milliseconds.
        db.execSQL("insert into spenden_table (date, kind, arm) values (?, 'b', 'l')", new Object[]{day(-100).getTime()});
        // Only version 2 has the ban table, so for version 1 the upgrade must create it before
        // writeBanAndSetPreferences can work.
        if (version == 2) {
            db.execSQL("create table ban_table (id INTEGER PRIMARY KEY AUTOINCREMENT, banStart INTEGER, banEnd INTEGER)");
        }
        // Setting the user version makes DatabaseHelper see an old schema when it next opens the
        // file.
        db.setVersion(version);
        // Closed so that DatabaseHelper opens the file itself.
        db.close();
        // Clearing preferences makes the values shown come from the upgraded rows, not from a
        // previous pass of the loop.
        prefs().edit().clear().commit();
    }

    @Test
    public void oldDatabasesAreUpgradedAndKeepTheirRows() {
        // Both versions run in one test; each pass rewrites the file and closes the helper at the
        // end.
        for (int version = 1; version <= 2; version++) {
            oldDatabase(version);
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            // The blood tab showing the date from 100 days ago proves that the hand-written row
            // was read after the upgrade.
            assertEquals(text(day(-100)), tabText(activity, "b", R.id.lastDonationView));
            // A plasma donation two days ago with Hb and pressure, which need the columns added by
            // the upgrade.
            donate(-2, R.string.plasmaDonation, string(R.string.rightArm), "13.5", "120", "80");
            DatabaseHelper.getInstance(app).writeBanAndSetPreferences(day(-1), day(30));

            // Kind "a" returns both rows, newest first: index 0 is the new plasma row, and index 1
            // the old one, whose stored "l" must read back as the left-arm text.
            List<DonationItem> donations = DatabaseHelper.getInstance(app).getDonations("a");
            assertEquals(2, donations.size());
            assertEquals(string(R.string.leftArm), donations.get(1).getDonationArm());
            assertEquals("13.5", donations.get(0).getDonationHb());
            // Systole and diastole come back joined as "120 / 80".
            assertEquals("120 / 80", donations.get(0).getDonationBloodPressure());
            assertEquals(1, DatabaseHelper.getInstance(app).getAllBans().size());
            assertEquals(3, DatabaseHelper.getInstance(app).getReadableDatabase().getVersion());
            // Releases the shared helper's open database before the next pass deletes and rewrites
            // the file.
            DatabaseHelper.getInstance(app).close();
        }
    }
}
