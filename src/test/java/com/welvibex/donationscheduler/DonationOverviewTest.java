/*
 * Checks the donation overview list against three donations written before each test. These are
 * blood donations at days -100 and -10, the later one with arm, Hb and pressure values, and a
 * plasma donation at day -5. Rows are read through laidOut so the RecyclerView has children to
 * inspect, the kind filter is switched through the spinner, and rows are deleted through their
 * confirmation dialogs. Deletions are checked against the database, the stored last-donation
 * values, and what the screen shows once the list is empty.
 */
package com.welvibex.donationscheduler;

import static com.welvibex.donationscheduler.TestSupport.clickDialogButton;
import static com.welvibex.donationscheduler.TestSupport.day;
import static com.welvibex.donationscheduler.TestSupport.donate;
import static com.welvibex.donationscheduler.TestSupport.idle;
import static com.welvibex.donationscheduler.TestSupport.laidOut;
import static com.welvibex.donationscheduler.TestSupport.stored;
import static com.welvibex.donationscheduler.TestSupport.string;
import static com.welvibex.donationscheduler.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvibex.donationscheduler.activities.DonationOverviewActivity;
import com.welvibex.donationscheduler.activities.MainActivity;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: DonationOverviewActivity with two blood donations and one plasma donation. */
@RunWith(RobolectricTestRunner.class)
public class DonationOverviewTest {

    /**
     * The overview screen and its list are opened anew in the setup for every test.
     */
    private DonationOverviewActivity activity;
    private RecyclerView list;

    @Before
    public void storeDonationsAndOpen() {
        Robolectric.setupActivity(MainActivity.class);
        // With this preference at "10", the rows expect the two blood donations to carry numbers
        // 11 and 12, continuing from this value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(string(R.string.bloodDonationKey), "10").commit();
        donate(-100, R.string.bloodDonation);
        donate(-10, R.string.bloodDonation, string(R.string.leftArm), "13.5", "120", "80");
        donate(-5, R.string.plasmaDonation);
        activity = Robolectric.setupActivity(DonationOverviewActivity.class);
        list = activity.findViewById(R.id.donationRecyclerView);
    }

    /**
     * Reads a text view in the row at a list position. The list is laid out first so the child
     * exists.
     */
    private String row(int position, int id) {
        return ((TextView) laidOut(list).getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Selects a spinner position and lets queued work run, so the adapter applies the filter
     * before the next assertion.
     */
    private void filter(int position) {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(position);
        idle();
    }

    @Test
    public void listsAllDonationsNewestFirstAndFiltersByKind() {
        // Rows run newest first: plasma at day -5, then blood at days -10 and -100.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(text(day(-5)), row(0, R.id.donation_date));
        assertEquals("P", row(0, R.id.donation_kind));
        assertEquals(text(day(-10)), row(1, R.id.donation_date));
        assertEquals("B", row(2, R.id.donation_kind));
        // The spinner has four entries. Position 1 keeps the two blood donations, position 3 keeps
        // none, and position 0 shows all three.
        assertEquals(4, ((Spinner) activity.findViewById(R.id.spinner)).getAdapter().getCount());

        filter(1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(text(day(-10)), row(0, R.id.donation_date));
        filter(3);
        assertEquals(0, list.getAdapter().getItemCount());
        filter(0);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void tappingDateOrKindTogglesTheDetails() {
        // Child 1 is the blood donation at day -10. Its details start hidden; tapping the date
        // opens them and tapping the kind closes them again.
        View newerBlood = laidOut(list).getChildAt(1);
        View body = newerBlood.findViewById(R.id.body_item);
        assertEquals(View.GONE, body.getVisibility());
        newerBlood.findViewById(R.id.donation_date).performClick();
        assertEquals(View.VISIBLE, body.getVisibility());
        // The newer blood donation carries number 12 and its entered values, with pressure shown
        // as systole / diastole.
        assertEquals("12", row(1, R.id.donation_number));
        assertEquals(string(R.string.leftArm), row(1, R.id.donation_arm));
        assertEquals("13.5", row(1, R.id.donation_hb));
        assertEquals("120 / 80", row(1, R.id.donation_blood_pressure));
        newerBlood.findViewById(R.id.donation_kind).performClick();
        assertEquals(View.GONE, body.getVisibility());

        // The older blood donation was stored without details, so each of its fields shows a dash,
        // and it carries number 11.
        assertEquals("11", row(2, R.id.donation_number));
        assertEquals("-", row(2, R.id.donation_arm));
        assertEquals("-", row(2, R.id.donation_hb));
        assertEquals("-", row(2, R.id.donation_blood_pressure));
    }

    @Test
    public void deleteAsksKeepsTheFilterAndRecalculates() {
        // Deleting keeps the blood filter active. Cancelling leaves two rows; confirming removes
        // the newer one, and the list still shows only blood.
        filter(1);
        laidOut(list).getChildAt(0).findViewById(R.id.deleteDonation).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getItemCount());

        laidOut(list).getChildAt(0).findViewById(R.id.deleteDonation).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(text(day(-100)), row(0, R.id.donation_date));
        assertEquals(2, DatabaseHelper.getInstance(activity).getDonations("a").size());
        // The stored last blood date falls back to day -100 and the counter to 11.
        assertEquals(text(day(-100)), stored(R.string.lastBloodDonationKey));
        assertEquals("11", stored(R.string.bloodDonationCounterKey));

        // Deletes the remaining blood row, then the plasma row under the all-kinds filter, which
        // empties the database. The empty text then replaces the spinner and its title, and the
        // next plasma date falls back to as of now.
        laidOut(list).getChildAt(0).findViewById(R.id.deleteDonation).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        filter(0);
        laidOut(list).getChildAt(0).findViewById(R.id.deleteDonation).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(DatabaseHelper.getInstance(activity).getDonations("a").isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDonation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.kindTitle).getVisibility());
        assertEquals(string(R.string.asOfNow), stored(R.string.nextPlasmaDonationKey));
    }

    @Test
    public void withoutDonationsTheEmptyTextShows() {
        // Deletes each stored donation by its date, then opens a new overview, which starts with
        // the empty text instead of the list.
        for (int i = 0; i < 3; i++) {
            DatabaseHelper.getInstance(activity).deleteByDate(day(new int[]{-100, -10, -5}[i]));
        }
        activity = Robolectric.setupActivity(DonationOverviewActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDonation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.donationRecyclerView).getVisibility());
    }
}
