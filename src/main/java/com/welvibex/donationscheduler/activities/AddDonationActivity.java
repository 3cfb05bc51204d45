/*
 * Collects one donation record (kind, date, arm, haemoglobin, and systolic and diastolic pressure)
 * through dialogs opened from six cards, holding each value as TextView text. A field counts as
 * unset while it still shows its placeholder string. The kind, date and arm dialogs are built once
 * in onCreate. The Hb and pressure dialogs are rebuilt on each tap so they can prefill the current
 * value and enable OK only while the input matches a pattern. save requires kind and date,
 * requires either both pressures or neither, checks the date against the next allowed date stored
 * for that kind, and writes through DatabaseHelper.
 */
package com.welvibex.donationscheduler.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;
import com.welvibex.donationscheduler.database_calculation.DateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Activity that handles everything to add new donation values.
 */

public class AddDonationActivity extends AppCompatActivity implements View.OnClickListener {

    private static final double GRAMM_TO_MOL = 0.621;

    private TextView addKind;
    private TextView addDate;
    private TextView addArm;
    private TextView addHb;
    private TextView addSystole;
    private TextView addDiastole;

    private CardView cardview;
    private CardView cardView1;
    private CardView cardView2;
    private CardView cardView3;
    private CardView cardView4;
    private CardView cardView5;

    private AlertDialog.Builder kindBuilder;
    private AlertDialog.Builder armBuilder;
    private AlertDialog.Builder hbBuilder;
    private AlertDialog.Builder pressureBuilder;
    private AlertDialog.Builder backBuilder;
    private AlertDialog.Builder saveBuilder;

    private DatePickerDialog datePicker;

    private DatabaseHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_donation);

        //Set title of the activity to "Last Donation" and add back navigation icon (arrow)
        setTitle(R.string.LastDonation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewsAndSetListener();
        //Create the datePicker Dialog box for selecting the date
        createDateDialog();
        //Create dialog to select the donation type
        createKindDialog();
        //Create dialog to select the arm, the donation has been given by
        createArmDialog();

        //Preselect the donation kind passed with the intent, if there is one
        Intent i = getIntent();
        // The caller supplies the kind as an intent extra. An empty string leaves the placeholder
        // in place, so the user must then choose from the kind dialog.
        String kindIntent = i.getStringExtra("kind");
        if (!kindIntent.isEmpty()){
            addKind.setText(kindIntent);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.save:
                save();
                break;
            case android.R.id.home:
                onBackPressed();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Each card opens the editor for one field. The Hb and pressure dialogs are created
            // and shown inside their create methods, while the other three dialogs were built
            // ahead of time.
            case R.id.cardView:
                kindBuilder.show();
                break;
            case R.id.cardView1:
                datePicker.show();
                break;
            case R.id.cardView2:
                armBuilder.show();
                break;
            case R.id.cardView3:
                createHbDialog();
                break;
            case R.id.cardView4:
                createPressureDialog("systole");
                break;
            case R.id.cardView5:
                createPressureDialog("diastole");
                break;
            default:
                break;
        }
    }

    /**
     * The kind field is not part of this check, so a kind preselected from the intent does not by
     * itself trigger the data-loss warning.
     */
    @Override
    public void onBackPressed() {
        //If no data will be lost, activity closes
        if (addDate.getText().equals(getString(R.string.addDate)) &&
                addArm.getText().equals(getString(R.string.addArm)) &&
                addHb.getText().equals(getString(R.string.addHb)) &&
                addSystole.getText().equals(getString(R.string.addSystole)) &&
                addDiastole.getText().equals(getString(R.string.addDiastole))){
            super.onBackPressed();
            //If you don't want to lose data then enjoy a nice dialog
        }else {
            backBuilder = new AlertDialog.Builder(this);
            backBuilder.setTitle(getString(R.string.watchout));
            backBuilder.setMessage(getString(R.string.possibleDataLose));
            backBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                dialog.dismiss();
            });
            backBuilder.setPositiveButton(getString(R.string.continu), (dialog, which) -> {
                // super reaches the superclass back handler from inside the lambda, so the
                // unsaved-data check is not repeated.
                super.onBackPressed();
            });
            backBuilder.show();
        }
    }

    private void findViewsAndSetListener(){
        //Find the cards by ID
        cardview = findViewById(R.id.cardView);
        cardView1 = findViewById(R.id.cardView1);
        cardView2 = findViewById(R.id.cardView2);
        cardView3 = findViewById(R.id.cardView3);
        cardView4 = findViewById(R.id.cardView4);
        cardView5 = findViewById(R.id.cardView5);

        //Set OnClickListener to cards
        cardview.setOnClickListener(this);
        cardView1.setOnClickListener(this);
        cardView2.setOnClickListener(this);
        cardView3.setOnClickListener(this);
        cardView4.setOnClickListener(this);
        cardView5.setOnClickListener(this);

        //Find important TextViews by ID
        addKind = findViewById(R.id.addDonationKind);
        addDate = findViewById(R.id.addDonationDate);
        addArm = findViewById(R.id.addDonationArm);
        addHb = findViewById(R.id.addDonationHb);
        addSystole = findViewById(R.id.addDonationSystole);
        addDiastole = findViewById(R.id.addDonationDiastole);
    }

    /**
     * The picker opens on today. The chosen day becomes text through DateFormatter, and save
     * parses it back with getDateFromString.
     */
    private void createDateDialog(){
        Calendar calendar = Calendar.getInstance();
        datePicker = new DatePickerDialog(this, (view, year, month, dayOfMonth) ->{
            Calendar calendar1 = Calendar.getInstance();
            calendar1.set(year, month, dayOfMonth);
            addDate.setText(DateFormatter.getDateStringFromDate(calendar1.getTime(), this));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The unit comes from the default shared preferences under hbUnitKey, with grams per decilitre
     * as the fallback, and it selects both the hint and the accepted pattern. In grams, 10 to 19
     * with at most one decimal digit is accepted: "14" and "14.5" pass, while "9.5" and "14.55"
     * fail. In mol, 6 to 12 is accepted the same way: "7.2" and "12.9" pass, while "13" fails.
     */
    private void createHbDialog(){
        boolean isGramm = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.hbUnitKey),
                getString(R.string.pref_grammPerDeziLitre)).equals(getString(R.string.pref_grammPerDeziLitre));

        hbBuilder = new AlertDialog.Builder(this);
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setRawInputType(Configuration.KEYBOARD_12KEY);
        String regex;
        if (isGramm){
            editText.setHint(10 +"(.0) - " + 19 + "(.9) " + getString(R.string.pref_grammPerDeziLitre));
            regex = "1\\d(\\.\\d)?";
        }else {
            editText.setHint(6 + "(.0) - " + 12 + "(.9) " + getString(R.string.pref_molPerLitre));
            regex = "([6-9]|(1[0-2]))(\\.\\d)?";
        }
        hbBuilder.setView(editText);
        hbBuilder.setTitle(getString(R.string.hbDonationTitleLong));
        hbBuilder.setPositiveButton(getString(R.string.okay), (dialog, which) -> {
            addHb.setText(editText.getText());
            dialog.dismiss();
        });
        hbBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        // The dialog must be shown before getButton is called, because an AlertDialog's buttons
        // exist only after show().
        AlertDialog alertDialog = hbBuilder.create();
        alertDialog.show();

        // An earlier value is prefilled before the watcher is attached, so OK stays enabled for
        // it. With no earlier value, OK starts disabled until the text matches.
        if (!addHb.getText().equals(getString(R.string.addHb))){
            editText.setText(addHb.getText());
        }else {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Pattern.matches tests the entire text, so a partial match such as "14." keeps OK
                // disabled.
                if (!Pattern.matches(regex, editText.getText())){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    /**
     * One dialog serves both pressures. The string "systole" selects the systolic TextView,
     * placeholder and title, and any other value selects the diastolic ones.
     */
    private void createPressureDialog(String pressureType){
        pressureBuilder = new AlertDialog.Builder(this);
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        pressureBuilder.setView(editText);
        TextView tv;
        String pressureString;
        if ("systole".equals(pressureType)){
            tv = addSystole;
            pressureString = getString(R.string.addSystole);
            pressureBuilder.setTitle(getString(R.string.systoleTitle));
        }else {
            tv = addDiastole;
            pressureString = getString(R.string.addDiastole);
            pressureBuilder.setTitle(getString(R.string.diastoleTitle));
        }
        pressureBuilder.setPositiveButton(getString(R.string.okay), (dialog, which) -> {
            tv.setText(editText.getText());
            dialog.dismiss();
        });
        pressureBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog alertDialog = pressureBuilder.create();
        alertDialog.show();

        // When the field still holds its placeholder, OK starts disabled. Otherwise the earlier
        // value is prefilled before the watcher is attached.
        if (pressureString.contentEquals(tv.getText())){
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }else {
            editText.setText(tv.getText());
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Two or three digits are accepted, from 10 to 99 or from 100 to 299. For example,
                // "85" and "120" pass, while "9", "05" and "300" fail.
                if (!Pattern.matches("[1-9]\\d", editText.getText()) && !Pattern.matches("[1-2]\\d\\d", editText.getText())){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    /**
     * The selected string is written to addKind as it is, and isValid compares it with these same
     * three strings to choose the preferences key.
     */
    private void createKindDialog(){
        kindBuilder = new AlertDialog.Builder(this);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        adapter.add(getString(R.string.bloodDonation));
        adapter.add(getString(R.string.plasmaDonation));
        adapter.add(getString(R.string.thrombocyteDonation));

        kindBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        kindBuilder.setAdapter(adapter, (dialog, which) -> {
            String string = adapter.getItem(which);
            addKind.setText(string);
            dialog.dismiss();
        });
    }

    private void createArmDialog(){
        armBuilder = new AlertDialog.Builder(this);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        adapter.add(getString(R.string.leftArm));
        adapter.add(getString(R.string.rightArm));

        armBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        armBuilder.setAdapter(adapter, (dialog, which) -> {
            String string = adapter.getItem(which);
            addArm.setText(string);
            dialog.dismiss();
        });
    }

    /**
     * Kind and date are mandatory. The XOR is true when exactly one pressure still shows its
     * placeholder; for example, systole "120" with no diastole gives the warning, while both set
     * or both unset pass.
     */
    private void save(){
        //Validate, if all necessary text fields are filled out
        if (!addKind.getText().equals(getString(R.string.addKind)) && !addDate.getText().equals(getString(R.string.addDate))){
            //Validate, if the pressure fields are filled out correctly (either both filled out or neither)
            boolean systole = addSystole.getText().equals(getString(R.string.addSystole));
            boolean diastole = addDiastole.getText().equals(getString(R.string.addDiastole));
            boolean conditionPressure = systole ^ diastole;
            if (conditionPressure){
                createSaveDialogs(getString(R.string.allPressureValuesWarning));
                saveBuilder.show();
            }else{
                //Get values from TextViews
                String kind = (String) addKind.getText();
                // If the date text cannot be parsed, getDateFromString yields null. The null date
                // skips isValid and is passed on to the write.
                Date date = DateFormatter.getDateFromString((String) addDate.getText(), this);
                //Verify if you are able to donate on this date (according to your other donations)
                if (date == null || isValid(date)){
                    // Arm, Hb and pressure fields that were never set are passed on with their
                    // placeholder text.
                    String arm = (String) addArm.getText();
                    String hb = addHb.getText().toString();
                    String sy = addSystole.getText().toString();
                    String di = addDiastole.getText().toString();
                    //Save data
                    db = DatabaseHelper.getInstance(this);
                    // The toast appears only when the write reports success. The database is
                    // closed and the activity finishes in either case.
                    if( db.writeDonationAndSetPreferences(date, kind, arm, hb, sy, di)){

                        //Tell the user that all worked well
                        Toast.makeText(this, getString(R.string.successfullSave), Toast.LENGTH_SHORT).show();
                    }
                    //close the database
                    db.close();
                    // Close Activity
                    this.finish();
                }else{
                    createSaveDialogs(getString(R.string.wrongDate));
                    saveBuilder.show();
                }
            }
        }else{
            createSaveDialogs(getString(R.string.missingValueDonation));
            saveBuilder.show();
        }
    }

    private void createSaveDialogs(String msg){
        saveBuilder = new AlertDialog.Builder(this);
        saveBuilder.setMessage(msg);
        saveBuilder.setTitle(getString(R.string.watchout));
        saveBuilder.setPositiveButton(getString(R.string.understood), (dialog, which) -> {
            dialog.dismiss();
        });
    }

    /**
     * The kind text chooses which next-date key to read, and any unrecognised kind uses an empty
     * key. The check passes when no date is stored (asOfNow) or when the stored text does not
     * parse. Otherwise the donation date must be on or after the stored date: with a next date of
     * March 10, March 10 passes and March 9 fails.
     */
    private boolean isValid(Date date){
        //Check donation type
        String s = (String) addKind.getText();
        String key;
        if (s.equals(getString(R.string.bloodDonation))){
            key = getString(R.string.nextBloodDonationKey);
        }else if(s.equals(getString(R.string.plasmaDonation))){
            key = getString(R.string.nextPlasmaDonationKey);
        }else if (s.equals(getString(R.string.thrombocyteDonation))){
            key = getString(R.string.nextThrombocyteDonationKey);
        }else {
            key = "";
        }
        //get the date you can give the next donation at (from SharedPreferences)
        SharedPreferences sp = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String nextDonDate = sp.getString(key, getString(R.string.asOfNow));
        if (nextDonDate.equals(getString(R.string.asOfNow))){
            return true;
        }
        Date nextDonationDate = DateFormatter.getDateFromString(nextDonDate, this);
        if (nextDonationDate != null){
            return (date.getTime() >= nextDonationDate.getTime());
        }else {
            return true;
        }
    }
}
