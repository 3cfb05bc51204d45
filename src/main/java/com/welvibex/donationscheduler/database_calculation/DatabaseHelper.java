/*
 * Stores blood, plasma and thrombocyte donations and donation bans in a local SQLite database, and
 * mirrors derived figures into shared preferences for display. Writes go through
 * writeDonationAndSetPreferences and writeBanAndSetPreferences, which insert a row and then call
 * setPreferences or recalculatePreferences. Those read the tables back and compute per-kind
 * counters, last values and, through Calculator, the next allowed date for each kind. Kinds and
 * arms are shown with localized long names but stored as one-letter codes, converted by the
 * getKindShort/getKindLong and getArmShort/getArmLong pairs. Haemoglobin is stored in the gram
 * unit and converted on the way in and out when the user prefers the other unit.
 */
package com.welvibex.donationscheduler.database_calculation;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.activities.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Process-wide helper handed out by getInstance; killAndGetInstance clears it so the next call
     * builds a new one.
     */
    private static DatabaseHelper mInstance = null;
    private static final String DATABASE_NAME = "BlutPlasma.db";
    private static final String DONATION_TABLE = "spenden_table";
    private static final String BAN_TABLE = "ban_table";

    private static final String ID = "id";
    private static final String DATE = "date";
    private static final String KIND = "kind";
    private static final String ARM = "arm";
    private static final String HB = "hb";
    private static final String SYSTOLE = "systole";
    private static final String DIASTOLE = "diastole";

    private static final String BAN_START = "banStart";
    private static final String BAN_END = "banEnd";

    /**
     * Localized display names of the three kinds. Public methods that take a kind expect exactly
     * one of these, since matching to the short codes is by string equality. They are resolved at
     * construction, so MainActivity.getAppContext() must already be available then.
     */
    private final String bloodKind = MainActivity.getAppContext().getResources().getString(R.string.bloodDonation);
    private final String plasmaKind = MainActivity.getAppContext().getResources().getString(R.string.plasmaDonation);
    private final String thrombocyteKind = MainActivity.getAppContext().getResources().getString(R.string.thrombocyteDonation);

    /**
     * One-letter codes actually written to the kind column; getDonations and getDonationNumber
     * compare against them directly.
     */
    private final String bloodShort = "b";
    private final String plasmaShort = "p";
    private final String thrombocyteShort = "t";

    /**
     * Preference keys under which the formatted next allowed date of each kind is stored.
     */
    private final String nextBloodKey = MainActivity.getAppContext().getResources().getString(R.string.nextBloodDonationKey);
    private final String nextPlasmaKey = MainActivity.getAppContext().getResources().getString(R.string.nextPlasmaDonationKey);
    private final String nextThrombocyteKey = MainActivity.getAppContext().getResources().getString(R.string.nextThrombocyteDonationKey);

    /**
     * Localized arm labels; getArmShort and getArmLong map them to and from the stored "l"/"r"
     * codes.
     */
    private final String leftArm = MainActivity.getAppContext().getResources().getString(R.string.leftArm);
    private final String rightArm = MainActivity.getAppContext().getResources().getString(R.string.rightArm);

    private final String leftArmShort = "l";
    private final String rightArmShort = "r";

    /**
     * Handle reassigned by nearly every method right before use; the final queries in
     * setPreferences reuse whatever handle the preceding helper calls left here.
     */
    private SQLiteDatabase db;

    /**
     * Factor between the two hb units: a stored gram value times this gives the other unit, and a
     * value in the other unit divided by it gives the stored gram value.
     */
    private final float GRAMM_TO_MOL = 0.621f;

    private DatabaseHelper(Context context){
        // Schema version 3; files created at versions 1 or 2 are brought forward by onUpgrade.
        super(context, DATABASE_NAME, null, 3);
    }

    /**
     * Wraps the application context so the singleton does not hold on to the caller's context.
     */
    public static synchronized DatabaseHelper getInstance (Context context)  {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Drops the cached instance and immediately builds a new helper, so later calls see a freshly
     * opened database.
     */
    public static synchronized DatabaseHelper killAndGetInstance (Context context) {
        mInstance = null;

        return getInstance(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
     // The column order id, date, kind, arm, hb, systole, diastole is what getDonations relies on
     // when it reads the columns by index.
     db.execSQL("create table " + DONATION_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, kind STRING, " +
             "arm STRING, hb REAL," +
             "systole INTEGER, diastole INTEGER)");
     db.execSQL("create table " + BAN_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, banStart INTEGER, banEnd INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases have no break. A version-1 file gets the ban table and then the three new
        // columns; a version-2 file gets only the columns. Added columns go at the end, matching
        // the onCreate order.
        switch (oldVersion) {
            case 1: db.execSQL("create table " + BAN_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, banStart INTEGER, banEnd INTEGER)");
            case 2:
                db.execSQL("alter table " + DONATION_TABLE + " add column " + HB + " REAL");
                db.execSQL("alter table " + DONATION_TABLE + " add column " + SYSTOLE + " INTEGER");
                db.execSQL("alter table " + DONATION_TABLE + " add column " + DIASTOLE + " INTEGER");
        }

    }

    /**
     * Inserts one donation unless one already exists with the same timestamp, then refreshes the
     * preferences for that kind. Optional inputs equal to their placeholder label are left as
     * NULL. Returns false for a duplicate date.
     */
    public boolean writeDonationAndSetPreferences(Date date, String kindLong, String armLong, String hbString, String systole, String diastole){

        ContentValues cv = new ContentValues();
        Float hb;
        db = getWritableDatabase();

        // Duplicates are detected by exact millisecond equality, so two donations on the same day
        // with different times are both accepted.
        if (!isDateExisting(date)) {

            cv.put(DATE, date.getTime());
            cv.put(KIND, getKindShort(kindLong));

            // Each placeholder label (addArm, addHb, addSystole, addDiastole) means "not entered",
            // so that column stays NULL.
            if (!armLong.equals(MainActivity.getAppContext().getString(R.string.addArm)))
                cv.put(ARM, getArmShort(armLong));

            if (!hbString.equals(MainActivity.getAppContext().getString(R.string.addHb))) {
                // Float.valueOf throws NumberFormatException for non-numeric text. In the non-gram
                // unit the value is converted and rounded to one decimal, for example 8.7 / 0.621
                // = 14.0097, which becomes 140 after ×10 and rounding, and then 14.0.
                hb = Float.valueOf(hbString);
                if (!isGramm())
                    hb = Math.round(hb / GRAMM_TO_MOL * 10f) / 10f ;
                cv.put(HB, hb);
            }

            // Integer.valueOf throws NumberFormatException on text that is not an integer; the
            // same holds for diastole below.
            if (!systole.equals(MainActivity.getAppContext().getString(R.string.addSystole)))
                cv.put(SYSTOLE, Integer.valueOf(systole));

            if (!diastole.equals(MainActivity.getAppContext().getString(R.string.addDiastole)))
                cv.put(DIASTOLE, Integer.valueOf(diastole));

            db.insert(DONATION_TABLE, null, cv);

            // The insert comes first so that setPreferences finds this donation as the newest of
            // its kind.
            return setPreferences(kindLong, true);
        } else {
            return false;
        }
    }

    /**
     * Stores the ban and then recalculates all three kinds, so every next date takes the new ban
     * end into account. It does no duplicate check itself; isBanAlreadyExisting provides one.
     */
    public void writeBanAndSetPreferences(Date banStart, Date banEnd){
        db = getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(BAN_START, banStart.getTime());
        cv.put(BAN_END, banEnd.getTime());

        db.insert(BAN_TABLE, null, cv);

        recalculatePreferences();

    }

    /**
     * Builds "start - end" strings, ordered by ban end with the newest first; deleteByBan parses
     * exactly this format back.
     */
    public List<String> getAllBans(){
        db = getReadableDatabase();
        List<String> banList = new ArrayList<String>();
        String query = "select " + BAN_START + ", " + BAN_END + " from " + BAN_TABLE + " ORDER BY " + BAN_END + " DESC";

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()){
            do{
                String ban = DateFormatter.getDateStringFromLong(cursor.getLong(0), MainActivity.getAppContext())
                        + " - " + DateFormatter.getDateStringFromLong(cursor.getLong(1), MainActivity.getAppContext());
                banList.add(ban);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return banList;
    }

    /**
     * The kind is either "a" for all donations or a stored one-letter code, not a long name,
     * because it is bound directly against the kind column. Rows come back newest first.
     */
    public List<DonationItem> getDonations(String kind){
        db = getReadableDatabase();
        Cursor cursor = null;
        String query = null;
        List<DonationItem> list = new ArrayList<>();


        if ("a" .equals(kind)){
            query = "select * from " + DONATION_TABLE + " order by " + DATE + " DESC";
            cursor = db.rawQuery(query, null);
        } else {
            query = "select *" + "from " + DONATION_TABLE + " where " + KIND + " =? order by " + DATE + " DESC";
            cursor = db.rawQuery(query, new String[]{kind});
        }

        if (cursor.moveToFirst()){
            do {
                DonationItem mDonationItem;

                // Reads by index, assuming the onCreate column order id, date, kind, arm, hb,
                // systole, diastole.
                int id = cursor.getInt(0);
                String date = DateFormatter.getDateStringFromLong(cursor.getLong(1), MainActivity.getAppContext());
                // Shows the stored code upper-cased, for example "b" becomes "B".
                String kindString = cursor.getString(2).toUpperCase();

                String armString = "-";
                if (!cursor.isNull(3))
                    armString = getArmLong(cursor.getString(3));

                String hbString = "-";
                if (!cursor.isNull(4)){
                    // The REAL column is read as text. In the non-gram unit it is converted for
                    // display, for example 14.0 × 0.621 = 8.694, which becomes 87 after ×10 and
                    // rounding, then 8.7.
                    hbString = cursor.getString(4);
                    if (!isGramm())
                        hbString = String.valueOf(Math.round(Float.valueOf(hbString) * GRAMM_TO_MOL * 10f) / 10f);
                }

                String systoleString = "-";
                // Pressure is shown only when both systole and diastole are present; otherwise the
                // row shows "-".
                if (!cursor.isNull(5) && !cursor.isNull(6))
                    systoleString = cursor.getString(5) + " / " + cursor.getString(6);

                // Running number of this donation within its kind. This costs one extra query per
                // row.
                int counter = getDonationNumber(cursor.getLong(1), cursor.getString(2));

                mDonationItem = new DonationItem(id, date, kindString, armString, systoleString, counter, hbString);

                list.add(mDonationItem);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;

    }

    /**
     * Counts the donations of this kind dated at or before the given time and adds the number of
     * donations of that kind recorded in the default preferences. For example, 2 earlier rows plus
     * this one plus a stored "5" gives 8.
     */
    private int getDonationNumber (long date, String kind){
        db = getReadableDatabase();
        String query = "select count(*) from " + DONATION_TABLE + " where " + DATE + " <=? and " + KIND + " =?";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(date), kind});
        cursor.moveToFirst();
        int donationCount = cursor.getInt(0);
        cursor.close();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext());

        String kindAlreadyCounted;

        // The switch on the short code picks the preference key that holds the extra count. The
        // count is stored as a string defaulting to "0", and Integer.valueOf below throws if it is
        // not numeric.
        switch (kind) {
            case bloodShort:
                kindAlreadyCounted = sharedPreferences.getString(MainActivity.getAppContext().getString(R.string.bloodDonationKey), "0");
                break;
            case plasmaShort:
                kindAlreadyCounted = sharedPreferences.getString(MainActivity.getAppContext().getResources().getString(R.string.plasmaDonationKey), "0");
                break;
            case thrombocyteShort:
                kindAlreadyCounted = sharedPreferences.getString(MainActivity.getAppContext().getResources().getString(R.string.thrombocyteDonationKey), "0");
                break;
            default:
                kindAlreadyCounted = sharedPreferences.getString("", "0");
                break;
        }

        donationCount += Integer.valueOf(kindAlreadyCounted);

        return donationCount;
    }

    /**
     * Returns the end of the ban that ends last, or 0 when the ban table is empty.
     */
    private long getMaxBan(){
        db = getReadableDatabase();
        String query = "select " + BAN_START + ", " + BAN_END + " from " + BAN_TABLE + " ORDER BY " + BAN_END + " DESC";
        long banEnd = 0;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()){
            banEnd = cursor.getLong(1);
        }

        cursor.close();
        return banEnd;
    }

    /**
     * Takes a long kind name and returns the newest donation date of that kind, or null when there
     * is none.
     */
    public Date getLastDonationDateKind(String kindLong){
        db = getReadableDatabase();

        String[] kind = {getKindShort(kindLong)};

        String query = "select " + DATE + ", " + KIND + " from " + DONATION_TABLE  + " where " + KIND + " =?" + " ORDER BY " + DATE + " DESC";

        Cursor cursor = db.rawQuery(query, kind);
        Date lastDonation;

        if (cursor.moveToFirst()){
            lastDonation = new Date(cursor.getLong(0));
            cursor.close();
            return lastDonation;
        }

        cursor.close();
        return null;
    }

    /**
     * Newest donation date of any kind, or null when the table is empty.
     */
    public Date getLastDonation(){
        db = getReadableDatabase();

        String query = "select " + DATE + " from " + DONATION_TABLE  + " ORDER BY " + DATE + " DESC";

        Cursor cursor = db.rawQuery(query, null);
        Date lastDonation = null;

        if (cursor.moveToFirst()){
            lastDonation = new Date(cursor.getLong(0));
        }

        cursor.close();
        return lastDonation;
    }

    /**
     * Used as the duplicate guard before inserting; it matches the exact millisecond value.
     */
    private boolean isDateExisting(Date date){
        db = getReadableDatabase();

        String query = "select " + DATE + " from " + DONATION_TABLE  + " where " + DATE + " =?" ;

        Cursor cursor = db.rawQuery(query,  new String[]{String.valueOf(date.getTime())});
        if (cursor.moveToFirst()){
            cursor.close();
            return true;
        }

        cursor.close();
        return false;
    }

    /**
     * Arm of the newest donation of any kind. Returns null when there are no donations or when
     * that newest row has no arm; older rows are not consulted.
     */
    private String getLastDonationArmString (){
        db = getReadableDatabase();

        String query = "select " + DATE + ", " + ARM + " from " + DONATION_TABLE + " ORDER BY " + DATE + " DESC";
        Cursor cursor = db.rawQuery(query, null);

        String armString;

        if (cursor.moveToFirst() && !cursor.isNull(1)){
            armString = getArmLong(cursor.getString(1));
            cursor.close();
            return armString;
        }

        cursor.close();
        return null;
    }

    /**
     * Takes a long kind name and returns the number of rows of that kind, or 0 when there are
     * none.
     */
    private long getDonationCount(String kind){
        db = getReadableDatabase();

        String query = "select " + DATE + " from " + DONATION_TABLE + " where " + KIND + " =?" ;

        Cursor cursor = db.rawQuery(query, new String[]{getKindShort(kind)});

        if (cursor.moveToFirst()){
            long donationCount = cursor.getCount();
            cursor.close();

            return donationCount;
        }

        return 0;
    }

    /**
     * Hb of the newest donation of this kind only. Returns null if that row has no hb, even when
     * older rows do. The value is converted to the other unit when selected.
     */
    private String getLastDonationHbKind(String kind){
        db = getReadableDatabase();
        String hbResult;

        String query = "select " + HB + " from " + DONATION_TABLE + " where " + KIND + " =?" + " order by " + DATE + " DESC";
        Cursor cursor = db.rawQuery(query, new String[]{getKindShort(kind)});

        if (cursor.moveToFirst() && !cursor.isNull(0)){
            hbResult = cursor.getString(0);

            if (!isGramm())
                hbResult = String.valueOf(Math.round(Float.valueOf(hbResult) * GRAMM_TO_MOL * 10f) / 10f);


            cursor.close();
            return hbResult;
        }

        cursor.close();
        return null;

    }

    /**
     * Gives "systole / diastole" of the newest donation of this kind. Returns null when either
     * value is missing on that row.
     */
    private String getLastDonationPressureKind(String kind){
        db = getReadableDatabase();
        String pressureResult;
        String systoleResult;
        String diastoleResult;

        String query = "select " + SYSTOLE + ", " + DIASTOLE + " from " + DONATION_TABLE + " where " + KIND + " =?" + " order by " + DATE + " DESC";
        Cursor cursor =  db.rawQuery(query, new String[]{getKindShort(kind)});

        if (cursor.moveToFirst() && !cursor.isNull(0) && !cursor.isNull(1)){
            systoleResult = cursor.getString(0);
            diastoleResult = cursor.getString(1);
            pressureResult = systoleResult + " / " + diastoleResult;

            cursor.close();
            return pressureResult;
        }

        cursor.close();
        return null;
    }

    /**
     * Refreshes the preference values for one kind, then recomputes the next allowed date of all
     * three kinds. The per-kind part (last date, arm, counters, hb, pressure) runs only when
     * isWritten is true. Returns false, leaving preferences unchanged, when this kind has no
     * donations but the table is not empty, or when the table and ban table are both empty.
     */
    public boolean setPreferences(String kind, boolean isWritten){
        Date lastDonationLastKind = getLastDonationDateKind(kind);

        long lastBloodDonation = 0;
        long lastPlasmaDonation = 0;
        long lastThrombocyteDonation = 0;

        String lastDonationKey = "";
        String kindKey = "";
        String donationCounterKey = "";
        String databaseCounterKey = "";
        String lastDonationHbKey = "";
        String lastDonationPressureKey = "";
        String lastArmDonationKey = MainActivity.getAppContext().getResources().getString(R.string.lastArmDonationKey);

        if (isDatabaseEmpty() || lastDonationLastKind == null){
            // With no donations at all but at least one ban, each next date is simply the latest
            // ban end.
            if(isDatabaseEmpty() && !getAllBans().isEmpty()){
                SharedPreferences.Editor editor = MainActivity.getAppContext().
                        getSharedPreferences(MainActivity.getAppContext().getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

                long banEnd = getMaxBan();

                editor.putString(nextBloodKey, DateFormatter.getDateStringFromLong(banEnd, MainActivity.getAppContext()));
                editor.putString(nextPlasmaKey, DateFormatter.getDateStringFromLong(banEnd, MainActivity.getAppContext()));
                editor.putString(nextThrombocyteKey, DateFormatter.getDateStringFromLong(banEnd, MainActivity.getAppContext()));
                editor.apply();

                return true;
            }

            return false;
        }

        // Writes go to the named preference file, while the counter offsets, gender and hb unit
        // are read from the default shared preferences.
        SharedPreferences.Editor editor = MainActivity.getAppContext().getSharedPreferences(MainActivity.getAppContext().getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

        String defaultEmptyValue = MainActivity.getAppContext().getString(R.string.defaultEmpty);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext());

        long donationCount = getDonationCount(kind);

        if (isWritten) {
            String hbString;
            String pressureString;

            // Chooses the preference keys that belong to the given long kind name.
            if (kind.equals(bloodKind)) {
                lastDonationKey = MainActivity.getAppContext().getResources().getString(R.string.lastBloodDonationKey);
                kindKey = MainActivity.getAppContext().getResources().getString(R.string.bloodDonationKey);
                donationCounterKey = MainActivity.getAppContext().getResources().getString(R.string.bloodDonationCounterKey);
                databaseCounterKey = MainActivity.getAppContext().getResources().getString(R.string.dataBaseBloodCounterKey);
                lastDonationHbKey = MainActivity.getAppContext().getString(R.string.lastBloodHbKey);
                lastDonationPressureKey = MainActivity.getAppContext().getString(R.string.lastBloodPressureKey);

            } else if (kind.equals(plasmaKind)) {
                lastDonationKey = MainActivity.getAppContext().getResources().getString(R.string.lastPlasmaDonationKey);
                kindKey = MainActivity.getAppContext().getResources().getString(R.string.plasmaDonationKey);
                donationCounterKey = MainActivity.getAppContext().getResources().getString(R.string.plasmaDonationCounterKey);
                databaseCounterKey = MainActivity.getAppContext().getResources().getString(R.string.databasePlasmaCounterKey);
                lastDonationHbKey = MainActivity.getAppContext().getString(R.string.lastPlasmaHbKey);
                lastDonationPressureKey = MainActivity.getAppContext().getString(R.string.lastPlasmaPressureKey);

            } else if (kind.equals(thrombocyteKind)) {
                lastDonationKey = MainActivity.getAppContext().getResources().getString(R.string.lastThrombocyteDonationKey);
                kindKey = MainActivity.getAppContext().getResources().getString(R.string.thrombocyteDonationKey);
                donationCounterKey = MainActivity.getAppContext().getResources().getString(R.string.thrombocyteDonationCounterKey);
                databaseCounterKey = MainActivity.getAppContext().getResources().getString(R.string.databaseThrombocyteCounterKey);
                lastDonationHbKey = MainActivity.getAppContext().getString(R.string.lastThromobcyteHbKey);
                lastDonationPressureKey = MainActivity.getAppContext().getString(R.string.lastThromobcytePressureKey);
            }

            // The last-arm value comes from the newest donation of any kind, not only of this
            // kind.
            String armString = getLastDonationArmString();
            if (armString != null)
                editor.putString(lastArmDonationKey, armString);
            else {
                editor.putString(lastArmDonationKey, defaultEmptyValue);
            }


            editor.putString(lastDonationKey, DateFormatter.getDateStringFromDate(lastDonationLastKind, MainActivity.getAppContext()));
            // Total shown = stored offset + database rows, for example "5" + 3 = "8". The database
            // count alone is also kept as a long under its own key.
            long donationCounterLong = Long.parseLong(sharedPreferences.getString(kindKey, "0"));
            editor.putLong(databaseCounterKey, donationCount);
            donationCounterLong += donationCount;
            editor.putString(donationCounterKey, String.valueOf(donationCounterLong));

            hbString = getLastDonationHbKind(kind);
            if (hbString != null)
                editor.putString(lastDonationHbKey, hbString);
            else {
                editor.putString(lastDonationHbKey, defaultEmptyValue);
            }

            pressureString = getLastDonationPressureKind(kind);
            if (pressureString != null)
                editor.putString(lastDonationPressureKey, pressureString);
            else {
                editor.putString(lastDonationPressureKey, defaultEmptyValue);
            }

        }

        // One row per stored kind, holding that kind's newest date. Kinds with no rows keep 0 in
        // the variables above.
        String query = "select max(" + DATE + "), " + KIND + " from " + DONATION_TABLE + " GROUP BY " + KIND;
        Cursor cursor = db.rawQuery(query, null);
        String kindCursor;

        if (cursor.moveToFirst()){
            do {
                kindCursor = getKindLong(cursor.getString(1));
                if (kindCursor.equals(bloodKind))
                    lastBloodDonation = cursor.getLong(0);
                else if (kindCursor.equals(plasmaKind))
                    lastPlasmaDonation = cursor.getLong(0);
                else if (kindCursor.equals(thrombocyteKind))
                    lastThrombocyteDonation = cursor.getLong(0);

            } while (cursor.moveToNext());
        }

        cursor.close();

        Calculator mCalculator = new Calculator();
        Date nthLastBloodDonation = null;
        long nextBloodDonation;
        long nextPlasmaDonation;
        long nextThrombocyteDonation;
        long maxBan = getMaxBan();

        // Whichever kind is recalculated, the blood date gets the date of the 4th newest blood
        // donation (female) or the 6th newest (otherwise). With fewer blood donations than that,
        // it gets null.
        // number of blood donations looked back on, depending on gender
        long bloodDonationsPerYear;
        // When no gender is stored, the female value is used as the default.
        if (sharedPreferences.getString(
                MainActivity.getAppContext().getResources().getString(R.string.genderKey),
                MainActivity.getAppContext().getResources().getString(R.string.pref_female))
                .equals(MainActivity.getAppContext().getResources().getString(R.string.pref_female))){
            bloodDonationsPerYear = Calculator.BLOOD_WOMAN;
        } else {
            bloodDonationsPerYear = Calculator.BLOOD_MAN;
        }

        // The nth-newest blood date is looked up only when at least that many blood donations
        // exist; otherwise null is passed to Calculator.
        if (getDonationCount(bloodKind) >= bloodDonationsPerYear){
            String query2 = "select " + DATE + " from " + DONATION_TABLE + " where " + KIND + " =? ORDER BY " + DATE + " DESC";
            Cursor cursor2 = db.rawQuery(query2, new String[]{getKindShort(bloodKind)});

            // Moving n - 1 steps from the newest row lands on the n-th newest. The check
            // blood count >= n guarantees that row exists.
            cursor2.moveToFirst();
            for (int i = 1; i < bloodDonationsPerYear; i++){
                cursor2.moveToNext();
            }

            nthLastBloodDonation = new Date(cursor2.getLong(0));
            cursor2.close();
        }

        // Each kind gets the newest date of every kind, where 0 means none, and the latest ban
        // end, where 0 means no ban. Only the blood calculation also receives the nth-newest blood
        // date.
        nextBloodDonation = mCalculator.setNextDonationDate(bloodKind, lastBloodDonation, lastPlasmaDonation, lastThrombocyteDonation, nthLastBloodDonation, maxBan);
        nextPlasmaDonation = mCalculator.setNextDonationDate(plasmaKind, lastBloodDonation, lastPlasmaDonation, lastThrombocyteDonation, null, maxBan);
        nextThrombocyteDonation = mCalculator.setNextDonationDate(thrombocyteKind, lastBloodDonation, lastPlasmaDonation, lastThrombocyteDonation, null, maxBan);

        // Next dates are stored as formatted strings; the changes are applied asynchronously by
        // editor.apply().
        editor.putString(nextBloodKey, DateFormatter.getDateStringFromLong(nextBloodDonation, MainActivity.getAppContext()));
        editor.putString(nextPlasmaKey, DateFormatter.getDateStringFromLong(nextPlasmaDonation, MainActivity.getAppContext()));
        editor.putString(nextThrombocyteKey, DateFormatter.getDateStringFromLong(nextThrombocyteDonation, MainActivity.getAppContext()));

        editor.apply();

        return true;
    }

    /**
     * Deletes every donation with exactly this timestamp and returns whether any row went.
     * Preferences are not recalculated here.
     */
    public boolean deleteByDate (Date date){
        db = getReadableDatabase();
        long dateLong = date.getTime();
        boolean successful = db.delete(DONATION_TABLE, "date = " + dateLong, null) > 0;

        return successful;
    }

    /**
     * Long name of the newest donation's kind, or an empty string when there are no donations.
     */
    public String getLastDateKind(){
        db = getReadableDatabase();
        String kind;

        String query = "select kind from " + DONATION_TABLE + " ORDER BY date DESC";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()){
            kind = getKindLong(cursor.getString(0));
        } else
            kind = "";

        cursor.close();
        return kind;
    }

    /**
     * True when the donation table has no rows; bans are not considered.
     */
    private boolean isDatabaseEmpty(){
        db = getReadableDatabase();
        String query = "select date from " + DONATION_TABLE;
        Cursor cursor = db.rawQuery(query, null);
        boolean result = !cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * Returns an empty string for a name that matches none of the three kinds.
     */
    private String getKindShort(String kindString){
        String result = "";

        if (kindString.equals(bloodKind))
            result = bloodShort;
        else if (kindString.equals(plasmaKind))
            result = plasmaShort;
        else if (kindString.equals(thrombocyteKind))
            result = thrombocyteShort;

        return result;
    }

    /**
     * Returns an empty string for an unknown code.
     */
    private String getKindLong(String kindString){
        String result = "";


        switch (kindString) {
            case bloodShort:
                result = bloodKind;
                break;
            case plasmaShort:
                result = plasmaKind;
                break;
            case thrombocyteShort:
                result = thrombocyteKind;
                break;
        }

        return result;
    }

    /**
     * Any label other than the left arm, including an unknown one, is stored as "r".
     */
    private String getArmShort(String arm){
        String result = "";

        if (arm.equals(leftArm))
            result = leftArmShort;
        else
            result = rightArmShort;

        return result;
    }

    /**
     * Returns an empty string for a code other than "l" or "r".
     */
    private String getArmLong(String arm){
        String result = "";

        switch (arm) {
            case leftArmShort:
                result = leftArm;
                break;
            case rightArmShort:
                result = rightArm;
                break;
        }

        return result;
    }

    /**
     * Each call passes true, so all three kinds get their stored values refreshed; the next dates
     * are recomputed on each of the three calls.
     */
    public void recalculatePreferences(){
        setPreferences(bloodKind, true);
        setPreferences(plasmaKind, true);
        setPreferences(thrombocyteKind, true);
    }

    /**
     * Expects a string as produced by getAllBans. For example, "start - end" splits on spaces into
     * start, "-" and end, which requires dates formatted without spaces.
     */
    public boolean deleteByBan (String banString) {
        db = getWritableDatabase();
        String[] banStrings = banString.split(" ");
        long banStart;
        long banEnd;
        boolean successful = false;

        banStart = DateFormatter.getLongFromDateString(banStrings[0], MainActivity.getAppContext());
        banEnd = DateFormatter.getLongFromDateString(banStrings[2], MainActivity.getAppContext());

        // Deletion happens only when exactly three tokens were found and a ban with both matching
        // times exists.
        if (banStrings.length == 3)
            successful = db.delete(BAN_TABLE, BAN_START + " = ? and " + BAN_END + " = ?", new String[] {"" + banStart, "" + banEnd}) > 0;

        return successful;
    }

    /**
     * Reports whether a ban with exactly these start and end timestamps is already stored.
     */
    public boolean isBanAlreadyExisting(Date banStartDate, Date banEndDate){
        db = getReadableDatabase();
        String query = "select " + BAN_START + ", " + BAN_END + " from " + BAN_TABLE + " where " + BAN_START + " = ? and " + BAN_END + " = ?";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(banStartDate.getTime()), String.valueOf(banEndDate.getTime())});

        boolean isExisting = cursor.moveToFirst();
        cursor.close();
        return isExisting;
    }

    /**
     * True when the unit preference is unset or set to grams per decilitre.
     */
    private boolean isGramm(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext());
        if (preferences.getString(MainActivity.getAppContext().getString(R.string.hbUnitKey),
                MainActivity.getAppContext().getString(R.string.pref_grammPerDeziLitre))
                .equals(MainActivity.getAppContext().getString(R.string.pref_grammPerDeziLitre)))
            return true;
        else
            return false;
    }
}
