package com.welvibex.donationscheduler;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welvibex.donationscheduler.activities.MainActivity;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;
import com.welvibex.donationscheduler.database_calculation.DateFormatter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

/** Shared steps of the tests: dates, stored donations, tab texts and dialogs. */
final class TestSupport {

    private TestSupport() {
    }

    /** Midnight of today plus the given number of days, as the add screens store dates. */
    static Date day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, offset);
        return calendar.getTime();
    }

    static String text(Date date) {
        return DateFormatter.getDateStringFromDate(date, RuntimeEnvironment.getApplication());
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Stores a donation as AddDonationActivity does, with no arm, Hb or pressure. */
    static void donate(int daysFromToday, int kind) {
        donate(daysFromToday, kind, string(R.string.addArm), string(R.string.addHb),
                string(R.string.addSystole), string(R.string.addDiastole));
    }

    static void donate(int daysFromToday, int kind, String arm, String hb, String systole, String diastole) {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .writeDonationAndSetPreferences(day(daysFromToday), string(kind), arm, hb, systole, diastole);
    }

    static String stored(int key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(string(R.string.preference_file_key), 0)
                .getString(string(key), null);
    }

    /** The view of the tab of the given kind letter: b, p or t. */
    static View tab(MainActivity activity, String kind) {
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && kind.equals(fragment.getArguments().getString("kind"))) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + kind);
    }

    static String tabText(MainActivity activity, String kind, int id) {
        return ((TextView) tab(activity, kind).findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the latest dialog, of either AlertDialog class. */
    static void clickDialogButton(int which) {
        Dialog dialog = latestDialog();
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** The text field of the latest dialog, as the Hb and pressure dialogs hold one. */
    static EditText dialogInput() {
        return find(latestDialog().getWindow().getDecorView(), EditText.class);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the list out, so that its rows are views, and returns it. */
    static RecyclerView laidOut(RecyclerView list) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Opens the date picker behind the card and sets the given day. */
    static void pickDate(View card, Date date) {
        card.performClick();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        ((DatePickerDialog) latestDialog()).updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
