/*
 * Resets the per-kind display values in the app's private preferences file to placeholder strings,
 * zeroes three long counters and reseeds the display counters from the settings, then has
 * DatabaseHelper recompute the preferences from stored donations. TabFragment calls this after
 * deleting a donation and before rebuilding its tabs. Its onCreateView reads these same keys, so
 * after a reset a tab shows the placeholders until the recalculation writes new values.
 */
package com.welvibex.donationscheduler.tabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.activities.MainActivity;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;

/**
 * Utility class for methods witch e.g. the TabFragment classes need.
 */
public class TabUtility {

    /**
     * Resets all stored strings to default, sets the counters from the settings and recalculates the preferences from the database.
     */
    public static void refreshUiAndCalculation(){
        //reset the stored preferences
        SharedPreferences prefs = MainActivity.getAppContext().getSharedPreferences(MainActivity.getAppContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String asOfNow = MainActivity.getAppContext().getString(R.string.asOfNow);
        String defaultEmpty = MainActivity.getAppContext().getString(R.string.defaultEmpty);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MainActivity.getAppContext().getString(R.string.lastArmDonationKey),defaultEmpty);
        editor.putString(MainActivity.getAppContext().getString(R.string.lastBloodDonationKey),defaultEmpty);
        editor.putString(MainActivity.getAppContext().getString(R.string.lastPlasmaDonationKey),defaultEmpty);
        editor.putString(MainActivity.getAppContext().getString(R.string.lastThrombocyteDonationKey),defaultEmpty);

        // TabFragment compares the next-donation text with asOfNow to decide whether to run its
        // date check, so this exact string has to be stored when there is no date.
        editor.putString(MainActivity.getAppContext().getString(R.string.nextBloodDonationKey),asOfNow);
        editor.putString(MainActivity.getAppContext().getString(R.string.nextPlasmaDonationKey),asOfNow);
        editor.putString(MainActivity.getAppContext().getString(R.string.nextThrombocyteDonationKey),asOfNow);

        editor.putString(MainActivity.getAppContext().getString(R.string.lastBloodHbKey),defaultEmpty);
        editor.putString(MainActivity.getAppContext().getString(R.string.lastPlasmaHbKey),defaultEmpty);
        editor.putString(MainActivity.getAppContext().getString(R.string.lastThromobcyteHbKey),defaultEmpty);

        editor.putString(MainActivity.getAppContext().getString(R.string.lastBloodPressureKey),defaultEmpty);
        editor.putString(MainActivity.getAppContext().getString(R.string.lastPlasmaPressureKey),defaultEmpty);
        editor.putString(MainActivity.getAppContext().getString(R.string.lastThromobcytePressureKey),defaultEmpty);


        // These long counters are separate from the string display counters below; each starts
        // again at zero.
        editor.putLong(MainActivity.getAppContext().getString(R.string.dataBaseBloodCounterKey),0);
        editor.putLong(MainActivity.getAppContext().getString(R.string.databasePlasmaCounterKey),0);
        editor.putLong(MainActivity.getAppContext().getString(R.string.databaseThrombocyteCounterKey),0);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext());

        // Long.parseLong throws on text that is not a number. The listener in SettingsFragment
        // only stores one to nine digits, and "0" covers an unset entry. For example, a stored
        // "12" becomes 12 here and is written back as "12".
        long blood = Long.parseLong(defaultSharedPreferences.getString(MainActivity.getAppContext().getString(R.string.bloodDonationKey),"0"));
        long plasma = Long.parseLong(defaultSharedPreferences.getString(MainActivity.getAppContext().getString(R.string.plasmaDonationKey),"0"));
        long thrombocyte = Long.parseLong(defaultSharedPreferences.getString(MainActivity.getAppContext().getString(R.string.thrombocyteDonationKey),"0"));

        // Written as strings because TabFragment reads these keys with getString and shows the
        // value unchanged.
        editor.putString(MainActivity.getAppContext().getString(R.string.bloodDonationCounterKey),String.valueOf(blood));
        editor.putString(MainActivity.getAppContext().getString(R.string.plasmaDonationCounterKey),String.valueOf(plasma));
        editor.putString(MainActivity.getAppContext().getString(R.string.thrombocyteDonationCounterKey),String.valueOf(thrombocyte));

        // apply updates the in-memory preferences at once, so it must come before the
        // recalculation; if it ran afterwards, this reset would overwrite the recalculated values.
        editor.apply();

        DatabaseHelper.getInstance(MainActivity.getAppContext()).recalculatePreferences();
    }
}
