package com.welvibex.donationscheduler.tabs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.activities.MainActivity;

/**
 * The settings fragment which is used to give the user the ability to use the settings.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Creates the settings from the given XML file -> preferences.xml
     * Checks if the user is running on an android Oreo or upper device to show the correct notification preference.
     * @param savedInstanceState Key to restore the fragment when there was no action.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The donation counts are parsed as numbers wherever they are read, so an entry that is
        // empty or not a number is not stored and the last count stays.
        Preference.OnPreferenceChangeListener numberOnly = (preference, newValue) -> newValue.toString().matches("\\d{1,9}");
        findPreference(getString(R.string.bloodDonationKey)).setOnPreferenceChangeListener(numberOnly);
        findPreference(getString(R.string.plasmaDonationKey)).setOnPreferenceChangeListener(numberOnly);
        findPreference(getString(R.string.thrombocyteDonationKey)).setOnPreferenceChangeListener(numberOnly);
        // Only one notification entry is kept per version. Both entries and the category must
        // exist in preferences.xml.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setIntentToNotificationSettings();
        }else{
            Preference pref = findPreference(getString(R.string.activeNotificationKeyOreo));
            PreferenceCategory prefCat = (PreferenceCategory) findPreference(getString(R.string.prefKeyNotificationSettings));
            prefCat.removePreference(pref);
        }
    }

    /**
     * Removes the pre-Oreo notification-list preference and replace it with the android specific intent.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setIntentToNotificationSettings(){
        Preference notificationList = findPreference(getString(R.string.activeNotificationKey));
        PreferenceCategory cat = (PreferenceCategory) findPreference(getString(R.string.prefKeyNotificationSettings));
        cat.removePreference(notificationList);

        Preference notificationSettings = findPreference(getString(R.string.activeNotificationKeyOreo));
        // This opens the system notification page for this package, where the per-kind channels
        // are switched on or off from Oreo on.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, MainActivity.getAppContext().getPackageName());
        // With an intent attached, tapping the preference launches it without a click listener.
        notificationSettings.setIntent(intent);
    }
}
