/*
 * Runs an automatic backup when its broadcast arrives. If the app holds the external-storage write
 * permission, it copies the app's SQLite database into a timestamped .monitobk file under the
 * backups folder of the app's storage root. Unwritable external storage and a false result from
 * the copy both become an exception, so every failed backup ends in the same log entry and nothing
 * is thrown out of onReceive.
 */
package com.galmetia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.solvaria.Logger;
import com.galmetia.SettingsActivity;
import com.galmetia.utils.AppHelpers;
import com.galmetia.utils.AppStorage;

import java.io.File;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class BackupDataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.log("In BackupDataReceiver");

            if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                File currentDB = new File(context.getDatabasePath("MonitoDB.sqlite").getAbsolutePath());
                File backupDB = new File(AppStorage.getRootPath() + "/backups/", AppHelpers.appendTimestamp("Backup") + ".monitobk");

                boolean backedUp;
                // Checked before the copy so that unmounted or read-only external storage counts
                // as a failed backup and never reaches backupDatabase.
                if (Environment.getExternalStorageDirectory().canWrite()) {
                    backedUp = SettingsActivity.backupDatabase(currentDB, backupDB);
                } else {
                    backedUp = false;
                }

                if (!backedUp) {
                    throw new Exception("BackupDataReceiver: fnBackupDB returned false while automatic backup");
                }
            } else {
                Logger.log("BackupDataReceiver: Backup skipped, no permission");
            }
        } catch (Exception e) {
            Logger.logException("BackupDataReceiver onReceive:", e);
        }
    }
}
