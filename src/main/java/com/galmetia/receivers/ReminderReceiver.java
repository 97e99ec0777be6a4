/*
 * Shows the daily reminder notification when its alarm fires. Tapping it brings MainActivity
 * forward. Its one action opens AddRecordActivity through a task stack built from that activity's
 * declared parents, with the extra that marks the call as coming from a widget. The notification
 * is posted under id 0, so a new reminder replaces one still showing, and any failure is logged
 * instead of thrown.
 */
package com.galmetia.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.solvaria.Logger;
import com.galmetia.AddRecordActivity;
import com.galmetia.MainActivity;
import com.galmetia.R;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ReminderNotifChannelId")
                    .setSmallIcon(R.drawable.ic_remind_notif)
                    .setContentTitle(context.getString(R.string.reminder))
                    .setContentText(context.getString(R.string.its_time_to_add_today_expenses))
                    .setColor(ContextCompat.getColor(context, R.color.red_A700))
                    .setAutoCancel(true);

            // From Android O on, lights, vibration, sound and importance belong to the
            // notification channel, so they are set here only for older releases. The light
            // flashes 500 ms on and 3000 ms off. The vibration waits 0 ms, vibrates 100 ms, pauses
            // 100 ms and vibrates 100 ms again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setLights(Color.WHITE, 500, 3000)
                        .setVibrate(new long[]{0L, 100L, 100L, 100L})
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setPriority(Notification.PRIORITY_HIGH);
            }

            Intent tapIntent = new Intent(context, MainActivity.class);
            // With both flags, an existing MainActivity in the task takes the tap instead of a new
            // copy being stacked, and activities above it are closed.
            tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent tapPendingIntent = PendingIntent.getActivity(context, 1, tapIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(tapPendingIntent);

            Intent addTransactionIntent = new Intent(context, AddRecordActivity.class);
            addTransactionIntent.putExtra("IsCalledFromWidget", true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(AddRecordActivity.class);
            stackBuilder.addNextIntent(addTransactionIntent);
            PendingIntent addPendingIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(0, context.getString(R.string.add_transaction), addPendingIntent);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());
        } catch (Exception ex) {
            Logger.logException("ReminderReceiver onReceive", ex);
        }
    }
}
