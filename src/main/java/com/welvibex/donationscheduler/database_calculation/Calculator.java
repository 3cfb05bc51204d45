package com.welvibex.donationscheduler.database_calculation;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.activities.MainActivity;

import java.util.Calendar;
import java.util.Date;

//class which calculates the next donation date
public class Calculator
{
    public final static long BLOOD_MAN = 6L;
    public final static long BLOOD_WOMAN = 4L;
    /**
     * Pause lengths in days, added as calendar days by getPauseEnd.
     */
    public final static int PLASMA_NEXT = 3;
    public final static int BLOOD_BLOOD = 56;
    public final static int BLOOD_PLASMA = 7;
    public final static int BLOOD_THROMBOCYTE = 14;
    public final static int THROMBOCYTE_NEXT = 14;

    //calculating the next date for the donation
    public long setNextDonationDate(String type, long lastBlood, long lastPlasma, long lastThrombocyte, Date nthLastBloodDonation, long banEnd)
    {
        // nextBlood stays 0 when type matches none of the three donation strings, so the last
        // blood donation then sets no pause.
        long nextBlood = 0L, nextPlasma, nextThrombocyte;

        nextPlasma = getPauseEnd(lastPlasma, PLASMA_NEXT); //plasma could be donated after 3 days
        nextThrombocyte = getPauseEnd(lastThrombocyte, THROMBOCYTE_NEXT); //thrombocyte could be donated after 14 days

        //blood donation -> calculate blood donation date
        if(type.equals(MainActivity.getAppContext().getResources().getString(R.string.bloodDonation)))
        {
            nextBlood = getPauseEnd(lastBlood, BLOOD_BLOOD); //blood could be donated after 56 days
        }
        //plasma donation
        else if(type.equals(MainActivity.getAppContext().getResources().getString(R.string.plasmaDonation)))
        {
            nextBlood = getPauseEnd(lastBlood, BLOOD_PLASMA); //blood could be donated after 7 days
        }
        //thrombocyte donation
        else if(type.equals(MainActivity.getAppContext().getResources().getString(R.string.thrombocyteDonation)))
        {
            nextBlood = getPauseEnd(lastBlood, BLOOD_THROMBOCYTE); //blood could be donated after 14 days
        }

        //check who has the longest interval between the donation types -> next donation would be after this date
        long nextDonationDate = Math.max(Math.max(Math.max(nextBlood,nextPlasma), nextThrombocyte), banEnd);

        // Without that blood donation date no one-year floor is applied, and the result is only
        // the latest pause end.
        if(nthLastBloodDonation != null)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nthLastBloodDonation);
            calendar.add(Calendar.YEAR, 1);

            //if the date one year later is later, take this date
            if(calendar.getTimeInMillis() > nextDonationDate)
                nextDonationDate = calendar.getTimeInMillis();
        }

        return nextDonationDate;
    }

    //calculate the date the given number of days after the donation
    private long getPauseEnd(long lastDonation, int addDays)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastDonation);
        // Adding calendar days in the default time zone keeps the local clock time, so across a
        // daylight-saving change the result can differ from addDays * 86400000 by an hour.
        calendar.add(Calendar.DATE, addDays);
        return calendar.getTimeInMillis();
    }
}
