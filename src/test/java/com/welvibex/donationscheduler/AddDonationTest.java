/*
 * Drives AddDonationActivity under Robolectric, with a MainActivity started before each test.
 * Values are entered through the screen's card views and dialogs and saved through the save menu
 * item. Assertions then read the screen's fields, the latest dialog or toast, the stored
 * preference values and the database count, so each test checks both what the user sees and what a
 * save or a refusal left behind. The later tests pin down the next-date rules: the pause after
 * each kind, and the yearly blood-donation limit that depends on the gender preference and
 * survives any recalculation.
 */
package com.welvibex.donationscheduler;

import static com.welvibex.donationscheduler.TestSupport.clickDialogButton;
import static com.welvibex.donationscheduler.TestSupport.day;
import static com.welvibex.donationscheduler.TestSupport.dialogInput;
import static com.welvibex.donationscheduler.TestSupport.dialogMessage;
import static com.welvibex.donationscheduler.TestSupport.donate;
import static com.welvibex.donationscheduler.TestSupport.latestDialog;
import static com.welvibex.donationscheduler.TestSupport.pickDate;
import static com.welvibex.donationscheduler.TestSupport.stored;
import static com.welvibex.donationscheduler.TestSupport.string;
import static com.welvibex.donationscheduler.TestSupport.tabText;
import static com.welvibex.donationscheduler.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvibex.donationscheduler.activities.AddDonationActivity;
import com.welvibex.donationscheduler.activities.MainActivity;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Jobs 5 and 6: AddDonationActivity and the next-date rules behind it. */
@RunWith(RobolectricTestRunner.class)
public class AddDonationTest {

    /**
     * Controller of the main screen started in startMain. It is kept so a test can pause and
     * resume the same instance and read its tabs after a save.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Starts AddDonationActivity with a "kind" extra. Kind 0 sends an empty string, which the kind
     * field shows as the addKind placeholder. Any other value is resolved as a string resource id,
     * so callers pass R.string ids.
     */
    private AddDonationActivity open(int kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDonationActivity.class)
                .putExtra("kind", kind == 0 ? "" : string(kind));
        return Robolectric.buildActivity(AddDonationActivity.class, intent).setup().get();
    }

    private String field(AddDonationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Types the input into the latest dialog's input field and reports whether that dialog's
     * positive button is enabled. This only works while a dialog with an input field is showing,
     * and it expects the dialog to recheck the text on each change.
     */
    private boolean okEnabledFor(String input) {
        EditText editText = dialogInput();
        editText.setText(input);
        return ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    /**
     * Saves through the same menu callback the toolbar uses, then lets queued main-thread work
     * run. This makes dialogs, toasts and finish calls visible to the assertions that follow.
     */
    private void save(AddDonationActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        TestSupport.idle();
    }

    /**
     * Counts the stored donations through the "a" argument. Tests use it to confirm that a refused
     * save or discarded input left the database unchanged.
     */
    private int donations() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDonations("a").size();
    }

    @Test
    public void savingADonationStoresItAndUpdatesItsTab() {
        AddDonationActivity activity = open(R.string.bloodDonation);
        assertEquals(string(R.string.bloodDonation), field(activity, R.id.addDonationKind));
        pickDate(activity.findViewById(R.id.cardView1), day(-2));
        assertEquals(text(day(-2)), field(activity, R.id.addDonationDate));

        save(activity);
        assertTrue(activity.isFinishing());
        assertEquals(string(R.string.successfullSave), ShadowToast.getTextOfLatestToast());
        // The main screen was built before the save, so it is paused and resumed to read the new
        // values. Its tab then shows the date two days back and a counter of 1.
        MainActivity mainActivity = main.pause().resume().get();
        assertEquals(text(day(-2)), tabText(mainActivity, "b", R.id.lastDonationView));
        assertEquals("1", tabText(mainActivity, "b", R.id.donationCounter));
    }

    @Test
    public void dialogsSetKindArmHbAndPressure() {
        AddDonationActivity activity = open(0);
        assertEquals(string(R.string.addKind), field(activity, R.id.addDonationKind));
        activity.findViewById(R.id.cardView).performClick();
        ListView kinds = ((AlertDialog) latestDialog()).getListView();
        // The kind picker offers exactly three entries, and index 2 is expected to be the
        // thrombocyte donation.
        assertEquals(3, kinds.getAdapter().getCount());
        kinds.performItemClick(null, 2, 2);
        assertEquals(string(R.string.thrombocyteDonation), field(activity, R.id.addDonationKind));

        activity.findViewById(R.id.cardView2).performClick();
        ListView arms = ((AlertDialog) latestDialog()).getListView();
        assertEquals(string(R.string.leftArm), arms.getAdapter().getItem(0));
        arms.performItemClick(null, 1, 1);
        assertEquals(string(R.string.rightArm), field(activity, R.id.addDonationArm));

        activity.findViewById(R.id.cardView3).performClick();
        // With the input still empty, the Hb dialog's OK button starts disabled.
        assertFalse(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // In the default unit, each of these three entries must keep OK disabled, while 13.5 must
        // enable it.
        for (String wrong : new String[]{"9.9", "20", "13.55"}) {
            assertFalse(wrong, okEnabledFor(wrong));
        }
        assertTrue(okEnabledFor("13.5"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("13.5", field(activity, R.id.addDonationHb));
        // Reopening the Hb dialog must prefill the confirmed value. Cancelling then leaves the
        // field unchanged.
        activity.findViewById(R.id.cardView3).performClick();
        assertEquals("13.5", dialogInput().getText().toString());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        activity.findViewById(R.id.cardView4).performClick();
        // Systole rejects a one-digit value, a leading zero and 300, and accepts 120.
        for (String wrong : new String[]{"9", "05", "300"}) {
            assertFalse(wrong, okEnabledFor(wrong));
        }
        assertTrue(okEnabledFor("120"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Diastole has its own dialog. Both pressure values reach their fields only after their
        // own OK.
        activity.findViewById(R.id.cardView5).performClick();
        assertTrue(okEnabledFor("80"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("120", field(activity, R.id.addDonationSystole));
        assertEquals("80", field(activity, R.id.addDonationDiastole));
        activity.findViewById(R.id.cardView4).performClick();
        assertEquals("120", dialogInput().getText().toString());
    }

    @Test
    public void hbInMmolIsCheckedStoredInGramAndShownInMmol() {
        // Switches the Hb unit preference to mmol per litre before the screen opens, so the dialog
        // validates in that unit.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(string(R.string.hbUnitKey), string(R.string.pref_molPerLitre)).commit();
        AddDonationActivity activity = open(R.string.plasmaDonation);
        pickDate(activity.findViewById(R.id.cardView1), day(-1));
        activity.findViewById(R.id.cardView3).performClick();
        // In mmol, 13 is rejected while 7.8 and 8.7 pass. The last entry, 8.7, is the one
        // confirmed.
        assertFalse(okEnabledFor("13"));
        assertTrue(okEnabledFor("7.8"));
        assertTrue(okEnabledFor("8.7"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        save(activity);

        // Under the mmol preference, both the stored last Hb and the database row read 8.7.
        assertEquals("8.7", stored(R.string.lastPlasmaHbKey));
        assertEquals("8.7", DatabaseHelper.getInstance(activity).getDonations("p").get(0).getDonationHb());
        // After the preference is switched to g/dl, the same row reads 14.0. The getter therefore
        // converts by the current unit: 8.7 mmol/l is shown as 14.0 g/dl.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(string(R.string.hbUnitKey), string(R.string.pref_grammPerDeziLitre)).commit();
        assertEquals(14.0f, Float.parseFloat(DatabaseHelper.getInstance(activity).getDonations("p").get(0).getDonationHb()), 0f);
    }

    @Test
    public void saveChecksMissingValuesPressurePairAndTheNextDate() {
        AddDonationActivity activity = open(R.string.bloodDonation);
        // A save without a date is refused with the missing-value message.
        save(activity);
        assertEquals(string(R.string.missingValueDonation), dialogMessage());

        pickDate(activity.findViewById(R.id.cardView1), day(-1));
        // Giving only the systole is refused as well, because the pressure values must come as a
        // pair. The screen stays open.
        activity.findViewById(R.id.cardView4).performClick();
        // The result is ignored here; the call is used only to type 120 into the systole dialog.
        okEnabledFor("120");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        save(activity);
        assertEquals(string(R.string.allPressureValuesWarning), dialogMessage());
        assertFalse(activity.isFinishing());

        // After a blood donation ten days back, a new blood donation one day back is too early.
        // That save is refused, and only the earlier donation remains in the database.
        donate(-10, R.string.bloodDonation);
        activity = open(R.string.bloodDonation);
        pickDate(activity.findViewById(R.id.cardView1), day(-1));
        save(activity);
        assertEquals(string(R.string.wrongDate), dialogMessage());
        assertFalse(activity.isFinishing());
        assertEquals(1, donations());
    }

    @Test
    public void backWarnsOnlyWhenInputWouldBeLost() {
        // Back on an untouched screen finishes at once without asking.
        AddDonationActivity untouched = open(R.string.bloodDonation);
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());

        // Once a date is picked, back asks first. Confirming then finishes the screen without
        // storing anything.
        AddDonationActivity activity = open(R.string.bloodDonation);
        pickDate(activity.findViewById(R.id.cardView1), day(-1));
        activity.onBackPressed();
        assertEquals(string(R.string.possibleDataLose), dialogMessage());
        assertFalse(activity.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, donations());
    }

    @Test
    public void pausesBetweenKinds() {
        // A plasma donation one day back sets all three next dates to two days ahead, so the pause
        // after plasma applies to every kind.
        donate(-1, R.string.plasmaDonation);
        assertEquals(text(day(2)), stored(R.string.nextBloodDonationKey));
        assertEquals(text(day(2)), stored(R.string.nextPlasmaDonationKey));
        assertEquals(text(day(2)), stored(R.string.nextThrombocyteDonationKey));

        // A thrombocyte donation today moves all three next dates fourteen days ahead.
        donate(0, R.string.thrombocyteDonation);
        assertEquals(text(day(14)), stored(R.string.nextBloodDonationKey));
        assertEquals(text(day(14)), stored(R.string.nextPlasmaDonationKey));
        assertEquals(text(day(14)), stored(R.string.nextThrombocyteDonationKey));
    }

    /**
     * Returns the formatted date one calendar year after the given day offset. This is the
     * expected next blood date once the yearly limit is reached.
     */
    private String yearAfter(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day(daysFromToday));
        calendar.add(Calendar.YEAR, 1);
        return text(calendar.getTime());
    }

    @Test
    public void fourBloodDonationsAYearForWomenSixForMen() {
        // Under the default female gender, four blood donations within the last year reach the
        // limit. The next blood date therefore becomes one year after the oldest of them, day
        // -300.
        for (int days : new int[]{-300, -240, -180, -120}) {
            donate(days, R.string.bloodDonation);
        }
        assertEquals(yearAfter(-300), stored(R.string.nextBloodDonationKey));

        // With the male preference, five donations stay below the limit, so the next date is the
        // usual gap after the newest: -120 + 56 = -64. A sixth donation, at day -360, reaches the
        // limit and moves the date to one year after day -360.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(string(R.string.genderKey), string(R.string.pref_male)).commit();
        donate(-350, R.string.bloodDonation);
        assertEquals(text(day(-64)), stored(R.string.nextBloodDonationKey));
        donate(-360, R.string.bloodDonation);
        assertEquals(yearAfter(-360), stored(R.string.nextBloodDonationKey));
    }

    @Test
    public void yearlyRuleHoldsWhicheverKindIsRecalculated() {
        for (int days : new int[]{-300, -240, -180, -120}) {
            donate(days, R.string.bloodDonation);
        }
        // A plasma donation recalculates the next dates, but the blood date stays at the yearly
        // limit rather than the shorter pause after plasma. A full recalculation keeps it there as
        // well.
        donate(-1, R.string.plasmaDonation);
        assertEquals(yearAfter(-300), stored(R.string.nextBloodDonationKey));

        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).recalculatePreferences();
        assertEquals(yearAfter(-300), stored(R.string.nextBloodDonationKey));

        AddDonationActivity activity = open(R.string.bloodDonation);
        // A blood donation today is refused while the limit holds, which leaves the four blood
        // donations and the one plasma donation.
        pickDate(activity.findViewById(R.id.cardView1), day(0));
        save(activity);
        assertEquals(string(R.string.wrongDate), dialogMessage());
        assertEquals(5, donations());
    }
}
