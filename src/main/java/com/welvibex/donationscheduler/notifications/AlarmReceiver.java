package com.welvibex.donationscheduler.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.database_calculation.DateFormatter;

import java.util.Date;

/**
 * Receiver which sets the notification when it receives a call.
 * The call is from the alarm manager in background.
 * This is the noficiation builder core.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Creates a new notification manager to build a notification.
     * After that it checks for each donation type if it's time, to be notified.
     * @param context Context of the app.
     * @param intent Intent of this class.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        DonationNotificationManager manager = new DonationNotificationManager(context);
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The fire time is saved before anything else, so AlarmHelper.setAlarm pushes the start to
        // the next day if it runs again today.
        editor.putLong(context.getString(R.string.lastFireKey), System.currentTimeMillis()).apply();

        String nextBloodDonationString = prefs.getString(context.getString(R.string.nextBloodDonationKey), null);
        String nextPlasmaDonationString = prefs.getString(context.getString(R.string.nextPlasmaDonationKey), null);
        String nextThrombocyteDonationString = prefs.getString(context.getString(R.string.nextThrombocyteDonationKey), null);

        // The string round trip strips the time of day. That lets today match a parsed
        // next-donation date of the same day.
        Date today = DateFormatter.getDateFromString(DateFormatter.getDateStringFromLong(System.currentTimeMillis(),context), context);

        // Each kind has its own notification id (3, 2, 1), so the three notifications can be shown
        // together without replacing each other.
        checkTodayAndCreateNotifications(manager,today, nextThrombocyteDonationString, context.getString(R.string.thrombocyteDonation),3,manager.THROMBOCYTE_CHANNEL, context);
        checkTodayAndCreateNotifications(manager,today, nextPlasmaDonationString,context.getString(R.string.plasmaDonation),2, manager.PLASMA_CHANNEL, context);
        checkTodayAndCreateNotifications(manager,today,nextBloodDonationString,context.getString(R.string.bloodDonation), 1, manager.BLOOD_CHANNEL, context);
    }

    /**
     * Checks whether the nextdonation is today. If it is today a notificaton gets created.
     * @param manager Instance of the DonationNotificationManager.
     * @param today Today this moment the system has clock.
     * @param nextDonationString The next donations date as String.
     * @param donationName The kind of the donation formated as a string.
     * @param id Notification ID.
     * @param channel_id The channel id to identify the notification channel.
     * @param context Context of the app.
     */
    private void checkTodayAndCreateNotifications(DonationNotificationManager manager, Date today, String nextDonationString, String donationName, int id, String channel_id, Context context){
         // Null means no next date is stored for this kind.
         if(nextDonationString != null){
            Date nextDonationDate = DateFormatter.getDateFromString(nextDonationString, context);

            // This is an exact millisecond match, so it notifies only on the due day itself. A due
            // date that has already passed never notifies later.
            if(nextDonationDate != null && today.getTime() == nextDonationDate.getTime()){
                manager.createNotification(donationName,id,channel_id);
            }
        }
    }
}
