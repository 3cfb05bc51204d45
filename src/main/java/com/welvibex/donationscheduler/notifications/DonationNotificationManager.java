package com.welvibex.donationscheduler.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.activities.MainActivity;

import java.util.Set;

/**
 * This Manager helps to create and build notifications.
 */
public class DonationNotificationManager {

    private Context context;

    /**
     * Strings used to identify the notificaton channels from the system.
     */
    public final String BLOOD_CHANNEL;
    public final String PLASMA_CHANNEL;
    public final String THROMBOCYTE_CHANNEL;

    /**
     * Constructor. Creates a new notifiation manage for a specific context and creates notification channels.
     * @param context Context of the app.
     */
    public DonationNotificationManager(Context context){
        this.context = context;
        // The channel ids come from resources. The same fields are compared in
        // isUnderOreoAndActive, so one id per kind must stay distinct.
        BLOOD_CHANNEL = context.getString(R.string.bloodChannelId);
        PLASMA_CHANNEL = context.getString(R.string.plasmaChannelId);
        THROMBOCYTE_CHANNEL = context.getString(R.string.thrombocyteChannelId);
        // This runs on every construction. Creating a channel whose id already exists does not add
        // a duplicate.
        createNotificationChannels();
    }

    /**
     * This method creates a new notification channel for the app.
     * This method only creates the channel if the system is running on Oreo or above.
     * It creates a notification channel for each donation type.
     */
    private void createNotificationChannels(){
        //creates the channel if the system is high enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //create notification channel for each donation type.
            buildNotificationChannel(context.getString(R.string.blood),BLOOD_CHANNEL,context.getString(R.string.bloodChannelDescription));
            buildNotificationChannel(context.getString(R.string.plasma),PLASMA_CHANNEL,context.getString(R.string.plasmaChannelDescription));
            buildNotificationChannel(context.getString(R.string.thrombozytes),THROMBOCYTE_CHANNEL,context.getString(R.string.thrombocyteChannelDescription));
        }
    }

    /**
     * Generic channel builder method.
     * @param name Name of the channel. What the user sees.
     * @param id The id from the channel - what the system needs.
     * @param description The description of the channel for the user.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void buildNotificationChannel(String name, String id, String description){
        // Once a channel exists, the user's own importance setting for it takes precedence over
        // this value.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
        notificationChannel.setDescription(description);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Creates a notfication for the system user. Below Oreo the notification is only shown if it is activated in the settings.
     * It adds the notification to the system with the specific id.
     * @param title Title of the notification.
     * @param notificationId The notification id to identify the noficiation in the systems channels.
     */
    public void createNotification(String title, int notificationId, String channel_id){
        //only starts on Oreo or above, or if the notification is active below Oreo.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || isUnderOreoAndActive(channel_id)){
            Intent intent = new Intent (context,MainActivity.class);
            // These flags clear the current task, so tapping the notification opens MainActivity
            // on a fresh stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,0);

            // Below Oreo the channel id is ignored and the priority set here applies instead.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,channel_id)
                    .setSmallIcon(R.drawable.ic_blood_red)
                    .setContentTitle(title)
                    .setContentText(context.getText(R.string.notificationText))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // Posting again with the same id replaces the shown notification of that kind instead
            // of stacking a new one.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            //notificationId is a unique int each notification that you must define
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }


    /**
     * Checks if the user is running on a version under Oreo and if he's shown a notification, if the settings for this here request is activ.
     * @param channel_id The id of the channel. It must be the same as in the settings.
     * @return true if the notification is valid for preference and version.
     */
    private boolean isUnderOreoAndActive(String channel_id){
        // This guard keeps the method correct even if it is called without the caller's version
        // check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return false;
        }

        // This is the multi-select set of enabled kinds. It is null until the user has saved the
        // setting, and then nothing is shown below Oreo.
        Set<String> activeNotifications = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(context.getString(R.string.activeNotificationKey),null);

        if(activeNotifications != null){
            if (channel_id.equals(BLOOD_CHANNEL)){
                return activeNotifications.contains(context.getString(R.string.notificationBlood));
            } else if(channel_id.equals(PLASMA_CHANNEL)){
                return activeNotifications.contains(context.getString(R.string.notificationPlasma));
            }else if(channel_id.equals(THROMBOCYTE_CHANNEL)){
                return activeNotifications.contains(context.getString(R.string.notificationThrombocyte));
            }
        }

        // A missing preference set or an unrecognised channel id means no notification.
        return false;
    }
}
