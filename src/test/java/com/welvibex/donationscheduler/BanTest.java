/*
 * Tests the screen that adds a donation ban and the screen that lists and deletes bans, with
 * MainActivity started before each test. Bans are entered through the start-date card and a
 * duration dialog with two number pickers, or written directly through DatabaseHelper. Each ban is
 * listed and deleted as text of the form "start - end". Assertions check the refusal messages, the
 * stored bans, and how a ban pushes the three stored next-donation dates out to its end and
 * releases them when it is deleted.
 */
package com.welvibex.donationscheduler;

import static com.welvibex.donationscheduler.TestSupport.clickDialogButton;
import static com.welvibex.donationscheduler.TestSupport.day;
import static com.welvibex.donationscheduler.TestSupport.dialogMessage;
import static com.welvibex.donationscheduler.TestSupport.donate;
import static com.welvibex.donationscheduler.TestSupport.find;
import static com.welvibex.donationscheduler.TestSupport.laidOut;
import static com.welvibex.donationscheduler.TestSupport.latestDialog;
import static com.welvibex.donationscheduler.TestSupport.pickDate;
import static com.welvibex.donationscheduler.TestSupport.stored;
import static com.welvibex.donationscheduler.TestSupport.string;
import static com.welvibex.donationscheduler.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welvibex.donationscheduler.activities.AddBanActivity;
import com.welvibex.donationscheduler.activities.BanOverviewActivity;
import com.welvibex.donationscheduler.activities.MainActivity;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

/** Jobs 7 and 10: AddBanActivity and BanOverviewActivity. */
@RunWith(RobolectricTestRunner.class)
public class BanTest {

    @Before
    public void startMain() {
        Robolectric.setupActivity(MainActivity.class);
    }

    private DatabaseHelper db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Adds whole calendar months to a date; this is how the tests compute a ban's expected end for
     * a duration in months.
     */
    private static Date monthsAfter(Date start, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /** Picks the start and the duration through the screen's dialogs, then saves. */
    private AddBanActivity addBan(Date start, int value, int unit) {
        AddBanActivity activity = Robolectric.setupActivity(AddBanActivity.class);
        pickDate(activity.findViewById(R.id.cardView_start), start);
        setDuration(activity, value, unit);
        // Saves through the menu callback and lets queued work run, so a refusal dialog or a
        // finish is visible to the caller.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        TestSupport.idle();
        return activity;
    }

    /**
     * Opens the duration dialog and returns its value picker and unit picker. The first
     * NumberPicker found in the dialog is the value, and the unit is taken as child 1 of that
     * picker's parent, so this depends on the dialog's layout order.
     */
    private NumberPicker[] openDuration(AddBanActivity activity) {
        activity.findViewById(R.id.cardView_duration).performClick();
        NumberPicker value = find(latestDialog().getWindow().getDecorView(), NumberPicker.class);
        return new NumberPicker[]{value, (NumberPicker) ((ViewGroup) value.getParent()).getChildAt(1)};
    }

    /**
     * In this class's assertions, unit 1 is shown as weeks and unit 2 as months. The chosen values
     * take effect only when OK is pressed.
     */
    private void setDuration(AddBanActivity activity, int value, int unit) {
        NumberPicker[] pickers = openDuration(activity);
        pickers[0].setValue(value);
        pickers[1].setValue(unit);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void validBanIsStoredAndMovesEveryNextDate() {
        donate(-3, R.string.bloodDonation);
        // Adds a two-month ban from today, after a blood donation three days back.
        AddBanActivity activity = addBan(day(0), 2, 2);
        assertEquals("2 " + string(R.string.months), ((TextView) activity.findViewById(R.id.addBanDuration)).getText().toString());
        assertTrue(activity.isFinishing());
        assertEquals(string(R.string.successfullSave), ShadowToast.getTextOfLatestToast());
        // The expected end is today plus two calendar months, and the stored ban text joins start
        // and end with " - ". All three next dates move to that end because it lies past every
        // pause.
        String end = text(monthsAfter(day(0), 2));
        assertEquals(text(day(0)) + " - " + end, db().getAllBans().get(0));
        assertEquals(end, stored(R.string.nextBloodDonationKey));
        assertEquals(end, stored(R.string.nextPlasmaDonationKey));
        assertEquals(end, stored(R.string.nextThrombocyteDonationKey));
    }

    @Test
    public void aFreshHelperChecksAndDeletesBans() {
        // The ban is written through the shared helper. The check and the delete then each run on
        // a helper obtained from killAndGetInstance, and both must find the stored ban.
        db().writeBanAndSetPreferences(day(1), day(8));
        assertTrue(DatabaseHelper.killAndGetInstance(RuntimeEnvironment.getApplication()).isBanAlreadyExisting(day(1), day(8)));
        assertTrue(DatabaseHelper.killAndGetInstance(RuntimeEnvironment.getApplication()).deleteByBan(text(day(1)) + " - " + text(day(8))));
        assertTrue(db().getAllBans().isEmpty());
    }

    @Test
    public void withNoDonationABanEndingAfterTodaySetsTheNextDates() {
        // With no donation stored, a three-week ban from seven days back ends at day 14. That end
        // becomes the next blood and thrombocyte date.
        addBan(day(-7), 3, 1);
        assertEquals(text(day(14)), stored(R.string.nextBloodDonationKey));
        assertEquals(text(day(14)), stored(R.string.nextThrombocyteDonationKey));
    }

    @Test
    public void durationDialogReopensOnTheConfirmedValues() {
        // After 3 weeks are confirmed, the dialog reopens on value 3 and unit 1. The value picker
        // allows up to 12.
        AddBanActivity activity = Robolectric.setupActivity(AddBanActivity.class);
        setDuration(activity, 3, 1);
        assertEquals("3 " + string(R.string.weeks), ((TextView) activity.findViewById(R.id.addBanDuration)).getText().toString());
        NumberPicker[] pickers = openDuration(activity);
        assertEquals(3, pickers[0].getValue());
        assertEquals(1, pickers[1].getValue());
        assertEquals(12, pickers[0].getMaxValue());
    }

    @Test
    public void saveRejectsMissingValuesEarlyStartsDuplicatesAndBansThatMoveNothing() {
        // Saving with neither a start nor a duration shows the missing-value message.
        AddBanActivity activity = Robolectric.setupActivity(AddBanActivity.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertEquals(string(R.string.missingValueBan), dialogMessage());

        // After a thrombocyte donation three days back, a ban starting on that same day is refused
        // and the screen stays open.
        donate(-3, R.string.thrombocyteDonation);
        activity = addBan(day(-3), 2, 2);
        assertEquals(string(R.string.wrongBan), dialogMessage());
        assertFalse(activity.isFinishing());

        // A one-week ban from day -2 ends at day 5, before the next thrombocyte date of day 11 (-3
        // + 14). It would move nothing, so it is refused and not stored.
        activity = addBan(day(-2), 1, 1);
        assertEquals(string(R.string.wrongBan), dialogMessage());
        assertTrue(db().getAllBans().isEmpty());

        // The same two-month ban from today is stored once. Saving it again is refused, leaving a
        // single ban.
        addBan(day(0), 2, 2);
        activity = addBan(day(0), 2, 2);
        assertEquals(string(R.string.wrongBan), dialogMessage());
        assertEquals(1, db().getAllBans().size());
    }

    @Test
    public void overviewListsBansNewestEndFirstAndDeletesAfterAsking() {
        // Stores a plasma donation at day -30 and two bans: one that ended at day -6 and one
        // running to day 20.
        donate(-30, R.string.plasmaDonation);
        db().writeBanAndSetPreferences(day(-20), day(-6));
        db().writeBanAndSetPreferences(day(-10), day(20));
        BanOverviewActivity activity = Robolectric.setupActivity(BanOverviewActivity.class);
        RecyclerView list = laidOut(activity.findViewById(R.id.banRecyclerView));
        assertEquals(2, list.getAdapter().getItemCount());
        // The ban with the later end is listed first.
        View first = list.getChildAt(0);
        assertEquals(text(day(-10)) + " - " + text(day(20)), ((TextView) first.findViewById(R.id.ban_text)).getText().toString());

        // Cancelling the confirmation keeps both bans.
        first.findViewById(R.id.deleteBan).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, db().getAllBans().size());

        // Confirming deletes the first ban and the list shrinks. The remaining ban's end, day -6,
        // is later than the plasma pause, so it stays the next plasma date.
        first.findViewById(R.id.deleteBan).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(text(day(-20)) + " - " + text(day(-6)), db().getAllBans().get(0));
        assertEquals(text(day(-6)), stored(R.string.nextPlasmaDonationKey));

        // laidOut is called again so the child is read from the updated list.
        laidOut(list).getChildAt(0).findViewById(R.id.deleteBan).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(db().getAllBans().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noBan).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // With no ban left, the empty text replaces the list and the next plasma date falls back
        // to the pause after the donation: -30 + 3 = -27.
        assertEquals(text(day(-27)), stored(R.string.nextPlasmaDonationKey));
    }

    @Test
    public void overviewWithoutBansShowsTheEmptyText() {
        // A fresh start with no bans shows the empty text.
        BanOverviewActivity activity = Robolectric.setupActivity(BanOverviewActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noBan).getVisibility());
    }
}
