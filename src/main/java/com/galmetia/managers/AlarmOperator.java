/*
 * Schedules three repeating broadcasts through AlarmManager, each aimed at its own receiver: a
 * daily reminder at the user's saved notification time, a recurrence tick about every 15 minutes,
 * and a daily data backup at 23:50. Static flags record which alarms this process has scheduled,
 * so repeated start calls do nothing until the matching stop call clears the flag. Each
 * PendingIntent is identified by its receiver class plus a fixed request code (3, 4 or 5), and a
 * stop method must rebuild exactly that pair for cancel to hit the scheduled alarm. Failures are
 * logged and leave the flag unchanged.
 */
package com.galmetia.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solvaria.Logger;
import com.galmetia.receivers.BackupDataReceiver;
import com.galmetia.receivers.RecurrenceReceiver;
import com.galmetia.receivers.ReminderReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmOperator {

    /**
     * Process-wide guard flags. Each becomes true only after its scheduling call returns without
     * an exception, and is cleared by the matching stop method.
     */
    private static boolean reminderAlarmSet;
    private static boolean recurrenceAlarmSet;
    private static boolean backupAlarmSet;

    //Starts the alarm for reminders. Only if it is not already on
    public static void startReminderAlarm(Context context) {
        if(!reminderAlarmSet) {
            try {
                Intent notifyIntent = new Intent(context, ReminderReceiver.class);
                PendingIntent reminderReceiverIntent = PendingIntent.getBroadcast(context, 3, notifyIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                String notifTime = Preferences.NotificationPrefs.getNotifTime(context); //gets notification time previously set
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                // The saved time is a 24-hour "HH:mm" string. Parsing gives a date on the epoch
                // day, so only its hour and minute are copied onto a calendar holding today's
                // date.
                Date reminderDate = timeFormat.parse(notifTime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(reminderDate);

                Calendar calendarNow = Calendar.getInstance();
                calendarNow.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                calendarNow.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                calendarNow.set(Calendar.SECOND, 0);

                // Example: with a saved time of "08:30" and a current time of 10:00, today at
                // 08:30 has passed, so the first trigger moves to 08:30 tomorrow. At 07:00 it
                // stays today.
                if(calendarNow.getTimeInMillis() < System.currentTimeMillis()) {//if the alarm time has passed
                    calendarNow.add(Calendar.DAY_OF_WEEK, 1); //adds 1 day
                }

                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendarNow.getTimeInMillis(), AlarmManager.INTERVAL_DAY, reminderReceiverIntent);
                reminderAlarmSet = true;
            } catch (Exception ex) {
                // A missing or unparseable time ends up here; the flag stays false, so a later
                // call tries again.
                Logger.logException("AlarmOperator fnStartReminderAlarm()", ex);
            }
        }
    }

    public static void stopReminderAlarm(Context context) {
        try {
            // Building the intent again with ReminderReceiver and request code 3 matches the
            // PendingIntent scheduled at start, which lets cancel find it.
            if(reminderAlarmSet) {
                Intent notifyIntent = new Intent(context, ReminderReceiver.class);
                PendingIntent reminderReceiverIntent = PendingIntent.getBroadcast(context, 3, notifyIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(reminderReceiverIntent);
                reminderAlarmSet = false;
            }
        } catch (Exception ex) {
            Logger.logException("AlarmOperator fnStopReminderAlarm()", ex);
        }
    }

    public static void startRecurringAlarm(Context context) {
        try {
            if(!recurrenceAlarmSet) {
                Intent notifyIntent = new Intent(context, RecurrenceReceiver.class);
                PendingIntent recurringReceiverIntent = PendingIntent.getBroadcast(context, 4, notifyIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The trigger is measured as elapsed time since boot, so it means 15 minutes after
                // boot. On a device that has been up longer, the first tick is already due, and it
                // then repeats about every 15 minutes.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, recurringReceiverIntent);
                recurrenceAlarmSet = true;
            }
        } catch(Exception ex) {
            Logger.logException("AlarmOperator fnStartRecurringAlarm()", ex);
        }
    }


    public static void startBackupDataAlarm(Context context) {
        try {
            if(!backupAlarmSet) {
                Intent notifyIntent = new Intent(context, BackupDataReceiver.class);
                PendingIntent backupIntent = PendingIntent.getBroadcast(context, 5, notifyIntent, 0);
                AlarmManager backupAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                //Setting up the backup to start at 23:50
                Calendar calendar = Calendar.getInstance();
                // The calendar keeps today's date, so the first trigger is 23:50 today, followed
                // by one about every 24 hours.
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 50);
                calendar.set(Calendar.SECOND, 0);
                //Setting up the repeating time to be every 24 hours
                backupAlarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, backupIntent);
                backupAlarmSet = true;
            }
        } catch (Exception ex) {
            Logger.logException("AlarmOperator fnStartBackupDataAlarm()", ex);
        }
    }

    public static void stopBackupDataAlarm(Context context) {
        try {
            if(backupAlarmSet) {
                Intent notifyIntent = new Intent(context, BackupDataReceiver.class);
                PendingIntent backupIntent = PendingIntent.getBroadcast(context, 5, notifyIntent, 0);
                AlarmManager backupAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                backupAlarm.cancel(backupIntent);
                backupAlarmSet = false;
            }
        } catch (Exception ex) {
            Logger.logException("AlarmOperator fnStopBackupDataAlarm()", ex);
        }
    }

}
