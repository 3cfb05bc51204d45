/*
 * Shows the settings screen by placing SettingsFragment in the window's content area, and reacts
 * to changes in the default shared preferences. When a donation-count entry changes, the listener
 * writes the stored database count plus that entry into the app's private preference file. A
 * gender change or an Hb unit change calls DatabaseHelper.setPreferences for donation kinds. The
 * listener is registered in onCreate and onResume and unregistered in onPause, so it only reacts
 * to changes made while the activity is running.
 */
package com.welvibex.donationscheduler.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;
import com.welvibex.donationscheduler.tabs.SettingsFragment;

public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener{


    /**
     * Preferences that the settings screen writes to; the listener watches this file.
     */
    private SharedPreferences settingsPref;
    /**
     * App-private file holding the database counters that are read here and the combined counters
     * that are written here.
     */
    private SharedPreferences dataPref;
    /**
     * Kept in a field because SharedPreferences does not keep a strong reference to its listeners,
     * so a lambda kept nowhere else could be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the views are
        // created with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        /*
         *  Set title
         */
        getSupportActionBar().setTitle(R.string.settings);

        /*
        * Sets back button
        */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Fragment fragment = new SettingsFragment();

        // The fragment's view goes into the window's root content container, the same container
        // that holds activity_settings.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

        /*
         * Load default preferences
         */
        settingsPref = PreferenceManager.getDefaultSharedPreferences(this);

        /*
         * Load application preferences
         */
        dataPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);


        // Each counter is stored as a string: the database count plus the count entered in
        // settings. For example, a database count of 3 and an entry of "2" give "5". A missing
        // entry counts as "0"; SettingsFragment stores only entries of digits.
        listener = (sharedPreferences, s) -> {
            long number;
            SharedPreferences.Editor editor;
            if(s.equals(getString(R.string.bloodDonationKey))){
                number = dataPref.getLong(getString(R.string.dataBaseBloodCounterKey), 0);
                long newCount = Long.parseLong(settingsPref.getString(getString(R.string.bloodDonationKey), "0"));
                editor = dataPref.edit();
                editor.putString(getString(R.string.bloodDonationCounterKey), String.valueOf(number + newCount));
                // apply updates the in-memory values at once and writes to disk in the background.
                editor.apply();

            }else if(s.equals(getString(R.string.plasmaDonationKey))){
                number = dataPref.getLong(getString(R.string.databasePlasmaCounterKey), 0);
                long newCount = Long.parseLong(settingsPref.getString(getString(R.string.plasmaDonationKey), "0"));
                editor = dataPref.edit();
                editor.putString(getString(R.string.plasmaDonationCounterKey), String.valueOf(number + newCount));
                editor.apply();

            } else if(s.equals(getString(R.string.thrombocyteDonationKey))){
                number = dataPref.getLong(getString(R.string.databaseThrombocyteCounterKey),0);
                long newCount = Long.parseLong(settingsPref.getString(getString(R.string.thrombocyteDonationKey), "0"));
                editor = dataPref.edit();
                editor.putString(getString(R.string.thrombocyteDonationCounterKey), String.valueOf(number + newCount));
                editor.apply();
            }else if(s.equals(getString(R.string.genderKey))) {
                // A missing database counter reads as 0.
                long bloodCounter = dataPref.getLong(getString(R.string.dataBaseBloodCounterKey), 0);
                long plasmaCounter = dataPref.getLong(getString(R.string.databasePlasmaCounterKey), 0);
                long thrombocyteCounter = dataPref.getLong(getString(R.string.databaseThrombocyteCounterKey), 0);

                // setPreferences is called only if at least one kind already has donations in the
                // database; with all three counters at 0, a gender change touches nothing.
                if(bloodCounter != 0 || plasmaCounter != 0 || thrombocyteCounter != 0){
                    DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
                    helper.setPreferences(getString(R.string.bloodDonation), false);
                    // Each branch closes the helper as soon as its calls are done.
                    helper.close();
                }

            }else if(s.equals(getString(R.string.hbUnitKey))){
                DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());

                // Any change of the Hb unit passes true for all three donation kinds, whatever the
                // new unit is.
                helper.setPreferences(getString(R.string.bloodDonation), true);
                helper.setPreferences(getString(R.string.plasmaDonation), true);
                helper.setPreferences(getString(R.string.thrombocyteDonation), true);

                helper.close();
            }
        };

        settingsPref.registerOnSharedPreferenceChangeListener(listener);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        switch (menuItem.getItemId()){
            /*
             * Sets back button to return to previous activity
             */
            case android.R.id.home:
                // Returns to the previous screen; the item is still passed on to super below, and
                // its result is returned.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again when the activity returns to the foreground after onPause removed the
        // listener.
        settingsPref.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        settingsPref.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Changes are handled by the listener field, which is the listener that gets registered; this
     * method is left empty.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    }
}
