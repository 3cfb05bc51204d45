package com.welvibex.donationscheduler.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.database_calculation.DateFormatter;

import java.util.Calendar;
import java.util.Date;

public class AlarmHelper {

    private Context context;

    public AlarmHelper(Context context) {
        this.context = context;
    }


    /**
     * Sets the recurring daily notification alarm starting at 12:00 am.
     * If the alarm already fired today, it starts the next day to prevent repeated notifications on the same day.
     */
    public void setAlarm(){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Request code 0 and no flags give the same PendingIntent on every call, so setting the
        // alarm again replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);


        // Set the alarm to start at 12:00 a.m.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The last fire time defaults to 0 when the alarm has never fired. Formatting it to a date
        // string and parsing it back drops the time of day, so it can be compared with today by
        // calendar day.
        Date lastFiredDate = DateFormatter.getDateFromString(DateFormatter.getDateStringFromLong(context.getSharedPreferences(context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE).getLong(context.getString(R.string.lastFireKey),0),context), context);
        Date today = DateFormatter.getDateFromString(DateFormatter.getDateStringFromLong(System.currentTimeMillis(),context), context);

        // If the alarm already fired today, the start moves to tomorrow's midnight. Otherwise
        // today's midnight, which is already past, lets the first alarm fire soon.
        if(today != null && today.equals(lastFiredDate)){
            calendar.add(Calendar.DATE,1);
        }

        // Repeats the alarm daily, starting at 0 am.
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }
}
