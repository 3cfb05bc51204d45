/*
 * Main screen: a tabbed ViewPager backed by SectionsPagerAdapter, a floating add button that
 * expands into three actions, and an options menu that opens the ban list, the donation list, an
 * about dialog and the settings. Before building any views, onCreate stores the application
 * context in a static weak reference, applies preference defaults, runs the start-up checks, and
 * sets up notifications and the alarm. The start-up checks can rewrite the stored display strings
 * and recalculate them from the database. The current tab index picks the donation kind name and
 * the stored next-donation date used by the add-donation and calendar actions. onResume reattaches
 * the pager adapter at the current tab and closes the fab menu if it is open.
 */
package com.welvibex.donationscheduler.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;
import com.welvibex.donationscheduler.database_calculation.DateFormatter;
import com.welvibex.donationscheduler.notifications.AlarmHelper;
import com.welvibex.donationscheduler.notifications.DonationNotificationManager;
import com.welvibex.donationscheduler.tabs.SectionsPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    public TabLayout tabLayout;
    /**
     * Set in onCreate; getAppContext needs onCreate to have run first, because this field is null
     * until then.
     */
    private static WeakReference<Context> mContext;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private FloatingActionButton fab, fabDonate, fabEvent, fabBan;
    /**
     * True while the three secondary buttons and the shadow overlay are showing; only animateFabs
     * changes it.
     */
    private boolean isFabOpen = false;
    private Animation fadeOut, fabRotateForward, fabRotateBackward, fadeIn;
    private View shadowView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        mContext = new WeakReference<>(getApplicationContext());
        // With readAgain false this only fills keys that have never been set; checksOnStartUp
        // repeats it with true after a version change.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Runs before notifications, the alarm and the layout are set up, so they start from
        // preference values that are already updated.
        checksOnStartUp();
        new DonationNotificationManager(this);
        new AlarmHelper(this).setAlarm();
        setContentView(R.layout.activity_main);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);

        getSupportActionBar().setElevation(0);

        shadowView = findViewById(R.id.shadowView);
        shadowView.setOnClickListener(this);
        fab = findViewById(R.id.fabAdd);
        fabDonate = findViewById(R.id.fabAddDonation);
        fabEvent = findViewById(R.id.fabAddEvent);
        fabBan = findViewById(R.id.fabAddBan);

        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fabRotateForward = AnimationUtils.loadAnimation(this, R.anim.rotate_forward);
        fabRotateBackward = AnimationUtils.loadAnimation(this, R.anim.rotate_backward);

        fab.setOnClickListener(this);
        fabDonate.setOnClickListener(this);
        fabEvent.setOnClickListener(this);
        fabBan.setOnClickListener(this);
    }


    public static Context getAppContext() {
        return mContext.get();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_optionsfragment, menu);

        // setOptionalIconsVisible exists only on the MenuBuilder implementation; calling it makes
        // the overflow menu items show their icons.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.open_ban_overview:
                startActivity(new Intent(this, BanOverviewActivity.class));
                return true;
            case R.id.open_donation_overview:
                startActivity(new Intent(this, DonationOverviewActivity.class));
                return true;
            // This case breaks instead of returning, so the method returns the result of super for
            // it.
            case R.id.open_info_dialog:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.about));
                alertDialog.setMessage(getString(R.string.infoMessage));
                alertDialog.setPositiveButton(getString(R.string.closeDialog), (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                break;
            case R.id.open_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setAdapter(mViewPager.getCurrentItem());
        // Adding a donation starts another activity without closing the fab menu, so it is closed
        // here on return; animateFabs toggles, so it is called only while the menu is open.
        if (isFabOpen) {
            animateFabs();
        }
    }

    /**
     * Setting the same adapter again makes the pager rebuild its pages; setCurrentItem then brings
     * back the tab given by position.
     */
    public void setAdapter(int position) {
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(position);
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles the fab menu. When open, it hides the secondary buttons, makes them unclickable and
     * fades out the shadow. When closed, it fades the shadow in and shows the buttons again. The
     * main button rotates either way.
     */
    private void animateFabs() {

        if (isFabOpen) {
            fab.startAnimation(fabRotateForward);
            fabEvent.setClickable(false);
            fabDonate.setClickable(false);
            fabBan.setClickable(false);
            fabEvent.hide();
            fabDonate.hide();
            fabBan.hide();
            shadowView.startAnimation(fadeOut);
            shadowView.setVisibility(View.GONE);
            isFabOpen = false;
        } else {
            shadowView.startAnimation(fadeIn);
            shadowView.setVisibility(View.VISIBLE);
            fab.startAnimation(fabRotateBackward);
            fabDonate.show();
            fabEvent.show();
            fabBan.show();
            fabDonate.setClickable(true);
            fabEvent.setClickable(true);
            fabBan.setClickable(true);
            isFabOpen = true;
        }
    }

    /**
     * Tapping the shadow closes the menu just as the main button does. Adding a donation passes
     * the current tab's kind name as the "kind" extra, and adding a ban also closes the menu.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAdd:
                animateFabs();
                break;
            case R.id.shadowView:
                animateFabs();
                break;
            case R.id.fabAddDonation:
                Intent donationIntent = new Intent(this, AddDonationActivity.class);
                donationIntent.putExtra("kind", getTabKind());
                startActivity(donationIntent);
                break;
            case R.id.fabAddEvent:
                // ACTION_INSERT on the Events URI asks a calendar app for a new event, prefilled
                // with the kind name as title and a begin time from getTabNextDonationLong.
                // resolveActivity returns null when no app can handle it, and a toast is shown
                // instead.
                Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI);
                if (calendarIntent.resolveActivity(getApplication().getPackageManager()) != null) {
                    calendarIntent.putExtra(CalendarContract.Events.TITLE, getTabKind());
                    calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, getTabNextDonationLong());
                    startActivity(calendarIntent);
                } else {
                    String text = getString(R.string.noCalenderInstalled);
                    Spannable centeredText = new SpannableString(text);
                    // The AlignmentSpan centers the message text inside the toast.
                    centeredText.setSpan(
                            new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            0,
                            text.length() - 1,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    );
                    Toast.makeText(this, centeredText, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fabAddBan:
                Intent banIntent = new Intent(this, AddBanActivity.class);
                startActivity(banIntent);
                animateFabs();
                break;
        }
    }

    /**
     * Tabs 0, 1 and 2 give the blood, plasma and thrombocyte names; any other tab index returns
     * the empty string.
     */
    private String getTabKind() {
        String kind = "";
        switch (mViewPager.getCurrentItem()) {
            case 0:
                kind = getString(R.string.bloodDonation);
                break;
            case 1:
                kind = getString(R.string.plasmaDonation);
                break;
            case 2:
                kind = getString(R.string.thrombocyteDonation);

        }
        return kind;
    }

    /**
     * Returns the event start time in milliseconds, never earlier than now. For example, a stored
     * next blood date that has already passed gives max(that date, now), which is now. An empty
     * value or the "as of now" text also gives now.
     */
    private long getTabNextDonationLong() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String nextDate = "";
        // Any other tab index keeps nextDate empty.
        switch (mViewPager.getCurrentItem()) {
            case 0:
                nextDate = sharedPreferences.getString(getString(R.string.nextBloodDonationKey), "");
                break;
            case 1:
                nextDate = sharedPreferences.getString(getString(R.string.nextPlasmaDonationKey), "");
                break;
            case 2:
                nextDate = sharedPreferences.getString(getString(R.string.nextThrombocyteDonationKey), "");
        }
        if (nextDate.isEmpty() || nextDate.equals(getString(R.string.asOfNow))) {
            return System.currentTimeMillis();
        } else {
            return Math.max(DateFormatter.getLongFromDateString(nextDate, this), System.currentTimeMillis());
        }

    }

    //Checks the last used language, last app version and calculates preference file if something changed.
    private void checksOnStartUp() {
        // Stays 0 if the package lookup fails; with no stored version that matches the default 0,
        // so no version change is seen.
        int currentVersionCode = 0;
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        //Checks language
        String lastLanguage = sharedPreferences.getString(getString(R.string.lastLanguageKey), "");
        String language = Locale.getDefault().getLanguage();
        //Checks version code
        int lastVersionCode = sharedPreferences.getInt(getString(R.string.lastVersionKey), 0);
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            currentVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // readAgain true re-reads the preference defaults after an update, so keys added since the
        // last version get their defaults; values that are already set are kept.
        if (currentVersionCode != lastVersionCode) {
            PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        }

        //If language or version has changed, the preference file has to be adjusted
        if (!language.equals(lastLanguage) || currentVersionCode != lastVersionCode) {
            rewriteUiStrings(sharedPreferences, language, currentVersionCode);
        }
    }

    //Resets the shown preference strings and recalculates them from the database
    private void rewriteUiStrings(SharedPreferences sharedPreferences, String language, int currentVersionCode) {
        // The values written are resource strings in the current locale, which is why a language
        // change needs this rewrite.
        String defaultText = getString(R.string.defaultEmpty);
        String nextDefaultText = getString(R.string.asOfNow);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.lastArmDonationKey), defaultText);
        editor.putString(getString(R.string.lastBloodDonationKey), defaultText);
        editor.putString(getString(R.string.lastPlasmaDonationKey), defaultText);
        editor.putString(getString(R.string.lastThrombocyteDonationKey), defaultText);
        editor.putString(getString(R.string.nextBloodDonationKey), nextDefaultText);
        editor.putString(getString(R.string.nextPlasmaDonationKey), nextDefaultText);
        editor.putString(getString(R.string.nextThrombocyteDonationKey), nextDefaultText);
        //Last Hb
        editor.putString(getString(R.string.lastBloodHbKey), defaultText);
        editor.putString(getString(R.string.lastPlasmaHbKey), defaultText);
        editor.putString(getString(R.string.lastThromobcyteHbKey), defaultText);
        //Last blood pressure
        editor.putString(getString(R.string.lastBloodPressureKey), defaultText);
        editor.putString(getString(R.string.lastPlasmaPressureKey), defaultText);
        editor.putString(getString(R.string.lastThromobcytePressureKey), defaultText);
        //Last Language
        editor.putString(getString(R.string.lastLanguageKey), language);
        //Last Version
        editor.putInt(getString(R.string.lastVersionKey), currentVersionCode);
        editor.apply();
        // The helper comes from killAndGetInstance instead of getInstance; it recalculates the
        // stored values from the database and is then closed. apply() above has already updated
        // the in-memory preferences it reads.
        DatabaseHelper db = DatabaseHelper.killAndGetInstance(this);
        db.recalculatePreferences();
        db.close();
    }

}
