package com.welvibex.donationscheduler.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.activities.MainActivity;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;
import com.welvibex.donationscheduler.database_calculation.DateFormatter;

import java.util.Date;

/**
 * The {@link TabFragment} class is used to show the content of the database and is used to display information give by the database {@see DatabaseHelper}.
 * It communicates with the ViewPagerAdapter.
 */
public class TabFragment extends Fragment  implements View.OnClickListener {

    //UI
    private AlertDialog.Builder deleteBuilder;
    private TextView lastDonation,nextDonation,counter,lastArm,lastHb, lastPressure;
    private ImageButton deleteButton;
    private DatabaseHelper db;
    private SharedPreferences sharedPreferences;

    //Database
    private String lastDonationKindKey, nextDonationKindKey, kindCounterDonationKey, kindSettingsCounterDonationKey, kindShortVersion, lastHbKey, lastPressureKey;

    /**
     * Creates a new tabfragment.
     * @param savedInstanceState Key to restore the fragment when there was no action.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * onDestroy method to close the database.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is obtained in onCreateView.
        db.close();
    }

    /**
     * This is the main fragment method. It sets the views, the textviews and button states for each kind of tabbed fragment (blood,plasma,thrombocyte).
     * Each fragment have different keys to get the correct values from the sharedpreferences.
     * It also checks for an active donation today, to reset the label back to the default today state.
     * @param inflater LayoutInflater for each item in the view.
     * @param container Container for the items on screen.
     * @param savedInstanceState Key to restore the fragment when there was no action.
     * @return The inflated view of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because the preference keys read below are set there.
        setCorrectKind();

        View v = inflater.inflate(R.layout.fragment_tab,container,false);

        lastDonation = v.findViewById(R.id.lastDonationView);
        lastArm = v.findViewById(R.id.lastArm);
        nextDonation = v.findViewById(R.id.nextDonation);
        counter = v.findViewById(R.id.donationCounter);
        lastHb = v.findViewById(R.id.donationHb);
        lastPressure = v.findViewById(R.id.donationPressure);

        //set information for the arm where the last donation was done.
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The arm key is shared by all kinds, so every tab shows the arm of the most recent
        // donation of any kind.
        String arm = sharedPreferences.getString(getString(R.string.lastArmDonationKey),getString(R.string.defaultEmpty));
        lastArm.setText(arm);

        String lastDonationString = sharedPreferences.getString(lastDonationKindKey, getString(R.string.defaultEmpty));
        lastDonation.setText(lastDonationString);

        // When no next date is stored, the label shows asOfNow.
        String nextDonationString = sharedPreferences.getString(nextDonationKindKey, getString(R.string.asOfNow));
        nextDonation.setText(nextDonationString);

        //set the hb and pressure labels.
        String hb = sharedPreferences.getString(lastHbKey,getString(R.string.defaultEmpty));
        lastHb.setText(hb);
        String pressure = sharedPreferences.getString(lastPressureKey, getString(R.string.defaultEmpty));
        lastPressure.setText(pressure);

        //if the next donation is today or earlier reset the label.
        if(!nextDonationString.equals(getString(R.string.asOfNow))) {
            checkForToday();
        }

        //to get counter data
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The settings counter is a string preference. It is the fallback when no counter is
        // stored for this kind. For example, a setting of 12 and no stored counter shows 12.
        String defaultValue = defaultSharedPreferences.getString(kindSettingsCounterDonationKey,"0");
        String value = sharedPreferences.getString(kindCounterDonationKey,defaultValue);

        counter.setText(value);

        //set delete button
        deleteButton = v.findViewById(R.id.donationDeleteButton);
        // Must follow filling the last-donation label, because the button state is read from that
        // text.
        setButtonStatus();
        deleteButton.setOnClickListener(this);

        db = DatabaseHelper.getInstance(getContext());
        return v;
    }

    /**
     * Called from the dialog's positive button.
     */
    private void delete(){

        deleteDonation(getActivity());
    }

    /**
     * Sets the button status for updates
     */
    private void setButtonStatus(){

        // With nothing stored as the last donation, there is nothing to delete, so the button is
        // disabled.
        if(lastDonation.getText().equals(getString(R.string.defaultEmpty))){
            deleteButton.setEnabled(false);
            deleteButton.setClickable(false);
        }else{
            deleteButton.setEnabled(true);
            deleteButton.setClickable(true);
        }
    }

    /**
     * This method checks whether the next displayed date is today or earlier, so it has to be changed to {@code R.string.asOfNow}.
     */
    private void checkForToday(){
        // Formatting and parsing today drops the time of day, so it compares with the parsed label
        // by calendar day. For example, a next date equal to today gives today >= next, and the
        // label becomes asOfNow.
        long today = DateFormatter.getLongFromDateString(DateFormatter.getDateStringFromDate(new Date(System.currentTimeMillis()),getContext()),getContext());
        long nextDateLong = DateFormatter.getLongFromDateString(nextDonation.getText().toString(),getContext());
        if(today >= nextDateLong){
            nextDonation.setText(getString(R.string.asOfNow));
        }
    }

    /**
     * Shows a confirmation dialog to delete the last donation when the delete button is clicked.
     * @param view The on click view element.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.donationDeleteButton:{
                //Dialog
                deleteBuilder = new AlertDialog.Builder(getContext());
                deleteBuilder.setTitle(getString(R.string.deleteDonation));
                deleteBuilder.setMessage(getString(R.string.confirmDeleteDonation));
                // A new dialog is built on every click.
                deleteBuilder.setPositiveButton(getString(R.string.yes),(dialog, which) -> {
                    delete();
                    dialog.dismiss();
                });
                deleteBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                deleteBuilder.show();
            }break;
        }
    }

    /**
     * Gets the correct string resources for the context given by each fragment type.
     */
    private void setCorrectKind(){
        // The "kind" argument comes from SectionsPagerAdapter. A value other than b, p or t leaves
        // all keys null.
        kindShortVersion = getArguments().getString("kind");
        switch (kindShortVersion){
            case "b":
                lastDonationKindKey = getString(R.string.lastBloodDonationKey);
                nextDonationKindKey = getString(R.string.nextBloodDonationKey);
                kindSettingsCounterDonationKey = getString(R.string.bloodDonationKey);
                kindCounterDonationKey = getString(R.string.bloodDonationCounterKey);
                lastHbKey = getString(R.string.lastBloodHbKey);
                lastPressureKey = getString(R.string.lastBloodPressureKey);
                break;
            case "p":
                lastDonationKindKey = getString(R.string.lastPlasmaDonationKey);
                nextDonationKindKey = getString(R.string.nextPlasmaDonationKey);
                kindSettingsCounterDonationKey = getString(R.string.plasmaDonationKey);
                kindCounterDonationKey = getString(R.string.plasmaDonationCounterKey);
                lastHbKey = getString(R.string.lastPlasmaHbKey);
                lastPressureKey = getString(R.string.lastPlasmaPressureKey);
                break;
            case "t":
                lastDonationKindKey = getString(R.string.lastThrombocyteDonationKey);
                nextDonationKindKey = getString(R.string.nextThrombocyteDonationKey);
                kindSettingsCounterDonationKey = getString(R.string.thrombocyteDonationKey);
                kindCounterDonationKey = getString(R.string.thrombocyteDonationCounterKey);
                lastHbKey = getString(R.string.lastThromobcyteHbKey);
                lastPressureKey = getString(R.string.lastThromobcytePressureKey);
                break;
        }
    }

    /**
     * Method delete the last donation of given Fragment type.
     * @param activity The Mainactivity.
     */
    private void deleteDonation(Activity activity){
        // Deletes by the date shown in the label, so the label must hold a date in DateFormatter's
        // format.
        db.deleteByDate(DateFormatter.getDateFromString(lastDonation.getText().toString(),getContext()));
        // Preferences are reset and recalculated before the adapter is rebuilt, so the new tabs
        // read the updated values.
        TabUtility.refreshUiAndCalculation();
        MainActivity mainActivity = (MainActivity) activity;
        // Rebuilding at the selected position keeps the user on the same tab after the delete.
        mainActivity.setAdapter(mainActivity.tabLayout.getSelectedTabPosition());
    }
}
