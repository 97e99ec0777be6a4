/*
 * Re-arms the app's alarms once the device finishes booting, because the platform drops scheduled
 * alarms on reboot. The reminder and automatic-backup alarms are started or stopped to match their
 * preferences. The recurring-transaction alarm is started only when at least one recurrence row
 * exists.
 */
package com.galmetia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;
import com.galmetia.managers.AlarmOperator;
import com.galmetia.managers.Preferences;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot-completed action is handled; any other intent, or one with no action, is
        // ignored.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Logger.initLogFile(context);
            Logger.log("*booted*");
            try {
                if (Preferences.NotificationPrefs.isNotify(context)) {
                    AlarmOperator.startReminderAlarm(context);
                } else {
                    AlarmOperator.stopReminderAlarm(context);
                }
                // A count query returns a single row, so element 0 holds the number of recurrence
                // rows.
                if (new DatabaseHandler(context).queryIntegers("select count(recur_id) from recurrence").get(0) > 0) {
                    AlarmOperator.startRecurringAlarm(context);
                }
                if (Preferences.AutoBackupPrefs.isAutoBackup(context)) {
                    AlarmOperator.startBackupDataAlarm(context);
                } else {
                    AlarmOperator.stopBackupDataAlarm(context);
                }
            } catch (Exception e) {
                Logger.logException("BootReceiver onReceive ", e);
            }
        }
    }
}
