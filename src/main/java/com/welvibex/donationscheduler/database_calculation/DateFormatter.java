/*
 * Converts between epoch milliseconds, Date objects and display strings, always using the pattern
 * from the dateFormat string resource. A new SimpleDateFormat is built on every call, and it uses
 * the default locale and time zone.
 */
package com.welvibex.donationscheduler.database_calculation;

import android.content.Context;

import com.welvibex.donationscheduler.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    public static long getLongFromDateString (String dateString, Context context) {
        Date date = null;

        try {
             date = new SimpleDateFormat(context.getString(R.string.dateFormat)).parse(dateString);
        } catch (ParseException e) {

            // Unparseable text yields 0, the epoch, instead of an exception.
            return 0;
        }

        return date.getTime();
    }



    public static String getDateStringFromLong (long dateInLong, Context context) {
        Date date = new Date(dateInLong);
        return new SimpleDateFormat(context.getString(R.string.dateFormat)).format(date);
    }

    public static String getDateStringFromDate(Date date, Context context) {
        return new SimpleDateFormat(context.getString(R.string.dateFormat)).format(date);
    }

    public static Date getDateFromString(String date, Context context) {
        Date result = null;

        try {
            result = new SimpleDateFormat(context.getString(R.string.dateFormat)).parse(date);
        } catch (ParseException e) {
            // Unparseable text yields null instead of an exception.
            return null;
        }

        return result;
    }
}
