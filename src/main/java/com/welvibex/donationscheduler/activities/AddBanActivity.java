/*
 * Collects a ban's start date and duration, checks it against stored donation data, and saves it.
 * Tapping the start card shows a date picker that is built once in onCreate. Tapping the duration
 * card rebuilds a two-picker dialog, seeded from durationValue and durationUnit. Both choices live
 * only as TextView text, and a field counts as unset while it still shows its placeholder string
 * from resources; onBackPressed and validateAndSaveBan both compare against those strings. Saving
 * parses the start text, adds the duration to get the end date, and passes both through isValid
 * before DatabaseHelper writes the ban.
 */
package com.welvibex.donationscheduler.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;
import com.welvibex.donationscheduler.database_calculation.DateFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity that handles everything to add a ban.
 */

public class AddBanActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * The last confirmed duration: a count from 1 to 12, and a unit where 1 means weeks and 2
     * means months, matching the unit picker's values. They outlive each dialog, so the pickers
     * reopen on the previous choice, and validateAndSaveBan reads them to compute the end date.
     */
    private int durationValue = 1;
    private int durationUnit = 1;

    private TextView addBanStart;
    private TextView addBanDuration;
    private CardView cardview;
    private CardView cardView1;

    private AlertDialog.Builder durationBuilder;
    private AlertDialog.Builder saveBuilder;
    private DatePickerDialog datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Set style for this activity
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ban);

        //Set title of the activity to "Add Ban" and add back navigation icon (arrow)
        this.setTitle(R.string.addBan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewsAndSetListener();

        //Create the datePicker Dialog box for selecting the start of the ban
        createDateDialog();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home runs the back check first, which may only show a confirmation dialog, and still
        // returns the superclass result. Save always returns true, whether or not validation
        // passes.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return super.onOptionsItemSelected(item);
            case R.id.save:
                validateAndSaveBan();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Method finds all important views and assigns a listener to the cardviews
     */
    private void findViewsAndSetListener(){
        cardview = findViewById(R.id.cardView_start);
        cardview.setOnClickListener(this);

        cardView1 = findViewById(R.id.cardView_duration);
        cardView1.setOnClickListener(this);

        addBanStart = findViewById(R.id.addBanStart);
        addBanDuration = findViewById(R.id.addBanDuration);
    }

    /**
     * Unsaved input is detected by comparing each TextView with its placeholder string. Only when
     * both fields still show their placeholders does the activity close without asking.
     */
    @Override
    public void onBackPressed() {
        //If no data will be lost, activity closes
        if (addBanStart.getText().equals(getString(R.string.addBanStart)) &&
                addBanDuration.getText().equals(getString(R.string.addBanDuration))){
            super.onBackPressed();
            //If you don't want to lose data then enjoy a nice dialog
        }else {
            android.support.v7.app.AlertDialog.Builder backBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            backBuilder.setTitle(getString(R.string.watchout));
            backBuilder.setMessage(getString(R.string.possibleDataLose));
            backBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                dialog.dismiss();
            });
            backBuilder.setPositiveButton(getString(R.string.continu), (dialog, which) -> {
                // super here reaches the superclass back handler from inside the lambda, so the
                // unsaved-data check is not run a second time.
                super.onBackPressed();
            });
            backBuilder.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cardView_start:
                datePicker.show();
                break;
            case R.id.cardView_duration:
                createDurationDialog();
                durationBuilder.show();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save_button, menu);
        return true;
    }

    /**
     * The picker opens on today. A chosen day is written as text through DateFormatter, and
     * validateAndSaveBan later parses that text back with DateFormatter.getDateFromString, so the
     * two conversions must stay in step.
     */
    private void createDateDialog(){
        Calendar calendar = Calendar.getInstance();
        datePicker = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            Calendar calendar1 = Calendar.getInstance();
            calendar1.set(year, month, dayOfMonth);
            addBanStart.setText(DateFormatter.getDateStringFromDate(calendar1.getTime(), this));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    /**
     * The dialog is rebuilt on every tap so that both pickers start from the stored fields rather
     * than from the values of a cancelled earlier dialog.
     */
    private void createDurationDialog(){
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        final NumberPicker valuePicker = new NumberPicker(this);
        valuePicker.setMaxValue(12);
        valuePicker.setMinValue(1);
        valuePicker.setValue(durationValue);

        final NumberPicker unitPicker = new NumberPicker(this);
        unitPicker.setMaxValue(2);
        unitPicker.setMinValue(1);
        unitPicker.setDisplayedValues(new String[]{getString(R.string.weeks), getString(R.string.months)});
        unitPicker.setValue(durationUnit);
        // Blocking descendant focus keeps the picker's inner text field from being edited, so the
        // unit can only be scrolled between its two labels.
        unitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50, 50);
        layoutParams.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.weight = 1f;

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.weight = 1f;

        linearLayout.setLayoutParams(layoutParams);
        linearLayout.addView(valuePicker, params1);
        linearLayout.addView(unitPicker, params2);

        durationBuilder = new AlertDialog.Builder(this);
        durationBuilder.setView(linearLayout);

        // OK copies both picker values into the fields and shows them as text. For example, value
        // 3 with unit 2 becomes "3 " followed by the months string.
        durationBuilder.setPositiveButton(getText(R.string.okay), (dialog, which) -> {
            durationValue = valuePicker.getValue();
            durationUnit = unitPicker.getValue();
            String dur = durationValue + " ";
            switch (durationUnit){
                case 1:
                    dur += getString(R.string.weeks);
                    break;
                case 2:
                    dur += getString(R.string.months);
                    break;
                default:
                    break;
            }
            addBanDuration.setText(dur);
        });
        durationBuilder.setNegativeButton(getText(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        });
    }

    /**
     * Both fields must differ from their placeholders before any date work is done. The end date
     * is start plus durationValue weeks or months. For example, unit 1 with value 2 adds two
     * weeks, and Calendar's month add clamps to the last valid day, so January 31 plus one month
     * lands at the end of February.
     */
    private void validateAndSaveBan(){
        //Validate is all fields are filled out properly
        if (!addBanStart.getText().equals(getString(R.string.addBanStart)) && !addBanDuration.getText().equals(getString(R.string.addBanDuration))){
            Date start = DateFormatter.getDateFromString(addBanStart.getText().toString(), this);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            switch (durationUnit){
                case 1:
                    calendar.add(Calendar.WEEK_OF_YEAR, durationValue);
                    break;
                case 2:
                    calendar.add(Calendar.MONTH, durationValue);
                    break;
                default:
                    break;
            }
            // Only a ban accepted by isValid is written, followed by a toast and closing the
            // activity. Otherwise an explanatory dialog appears and the input stays in place for
            // correction.
            if (isValid(start, calendar.getTime())){
                //Get database instance and write ban in database
                DatabaseHelper db = DatabaseHelper.getInstance(this);
                db.writeBanAndSetPreferences(start, calendar.getTime());

                //Show user success
                Toast.makeText(this, getString(R.string.successfullSave), Toast.LENGTH_SHORT).show();

                //Close activity
                finish();
            }else {
                this.createSaveDialogs(getString(R.string.wrongBan));
                saveBuilder.show();
            }
        }else{
            this.createSaveDialogs(getString(R.string.missingValueBan));
            saveBuilder.show();
        }
    }

    /**
     * Each call builds a new builder holding the given message, so callers must call this before
     * saveBuilder.show().
     */
    private void createSaveDialogs(String msg){
        saveBuilder = new AlertDialog.Builder(this);
        saveBuilder.setMessage(msg);
        saveBuilder.setTitle(getString(R.string.watchout));
        saveBuilder.setPositiveButton(getString(R.string.understood), (dialog, which) -> {
            dialog.dismiss();
        });
    }

    /**
     * The first stage requires the start to be strictly after the last donation, when one exists,
     * and the database must report no existing ban for the same range. The second stage compares
     * the end date with each parsed next-donation date d. Against d, a ban counts as not
     * overlapping when it ends on or before d, or ends after d but before today. The result is
     * true only if at least one d is overlapped. With no stored dates, the ban must end after
     * today.
     */
    @SuppressLint("SimpleDateFormat")
    private boolean isValid(Date start, Date end){
        //Check if the ban starts after the last donation and no existing ban overlaps with the new planned
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        Date lastDonation = db.getLastDonation();
        boolean startsAfterLastDonation = true;
        if (lastDonation != null){
            startsAfterLastDonation = start.after(lastDonation);
        }
        boolean isNewBan = !db.isBanAlreadyExisting(start, end);
        if (!(startsAfterLastDonation &isNewBan)){
            return false;
        }

        //Get the next dates as of now from SharedPreferences
        SharedPreferences sp = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String keyB = getString(R.string.nextBloodDonationKey);
        String keyP = getString(R.string.nextPlasmaDonationKey);
        String keyT = getString(R.string.nextThrombocyteDonationKey);
        List<String> dates = new ArrayList<>();
        // Each of the three donation kinds stores its next allowed date under its own key, and the
        // asOfNow string stands in when no date is stored.
        dates.add(sp.getString(keyB, getString(R.string.asOfNow)));
        dates.add(sp.getString(keyP, getString(R.string.asOfNow)));
        dates.add(sp.getString(keyT, getString(R.string.asOfNow)));

        //Parse the next possible dates for donations to Date objects
        List<Date> nextPossibleDates = new ArrayList<>();
        // The pattern comes from resources, so it must match whatever wrote these preference
        // values. Strings equal to asOfNow, and any that fail to parse, are left out of the list.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.dateFormat));
        for (String s : dates){
            if (!s.equals(getString(R.string.asOfNow))){
                try {
                    nextPossibleDates.add(dateFormat.parse(s));
                }catch (ParseException e){

                }
            }
        }
        // Today is formatted and parsed back, so it keeps only what the date format carries, the
        // same as the dates it is compared with.
        Date currentDate = DateFormatter.getDateFromString(DateFormatter.getDateStringFromLong(System.currentTimeMillis(), this), this);
        int notOverlapping = 0;
        if (!nextPossibleDates.isEmpty()){
            for (Date d : nextPossibleDates){
                // Example: today March 1 and d March 10. An end of March 5 is before d, so it
                // counts as not overlapping; if that is the only date, the count equals the size
                // and the result is false. An end of March 20 is after d and not before today, so
                // it overlaps and the result is true.
                boolean isNotOverlapping = (end.before(d) || end.equals(d)) || (end.after(d) && end.before(currentDate));
                if (isNotOverlapping){
                    notOverlapping++;
                }
            }
            return !(notOverlapping == nextPossibleDates.size());
        }else {
            return end.after(currentDate);
        }
    }
}
