/*
 * Calls the backup, boot and reminder receivers directly with the application context, without
 * building any activity, and checks their effects through Robolectric shadows. Because no screen
 * runs, each test creates the few tables its receiver reads. The boot test reads scheduled alarms
 * with SettingsActivityTest.alarmTargets, and every test starts by clearing AlarmOperator's static
 * flags through SettingsActivityTest.resetAlarmFlags so alarms set by earlier tests cannot make
 * scheduling look already done.
 */
package com.galmetia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.galmetia.managers.Preferences;
import com.galmetia.receivers.BackupDataReceiver;
import com.galmetia.receivers.BootReceiver;
import com.galmetia.receivers.RecurrenceReceiver;
import com.galmetia.receivers.ReminderReceiver;
import com.galmetia.utils.AppStorage;
import com.solvaria.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsReceiversTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetAlarms() throws Exception {
        SettingsActivityTest.resetAlarmFlags();
    }

    @Test
    public void backupReceiverWritesABackupOnlyWithStoragePermission() {
        // No activity sets up the database here, so a minimal main table is created before any
        // backup is taken.
        new DatabaseHandler(app).executeNonQuery("create table main (comment text)");
        File backups = new File(AppStorage.getRootPath() + "/backups/");
        // Without the storage permission no backup file appears.
        new BackupDataReceiver().onReceive(app, new Intent());
        assertFalse(backups.exists() && backups.list().length > 0);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        new BackupDataReceiver().onReceive(app, new Intent());
        File[] files = backups.listFiles();
        assertEquals(1, files.length);
        // Receiver backups begin with "Backup-", unlike the "_Backup-" files made from the
        // settings screen.
        assertTrue(files[0].getName().startsWith("Backup-") && files[0].getName().endsWith(".monitobk"));
    }

    @Test
    public void bootReceiverSetsTheAlarmsThePreferencesAskFor() {
        DatabaseHandler db = new DatabaseHandler(app);
        // One recurrence row exists when the boot actions are received.
        db.executeNonQuery("create table recurrence (recur_id integer primary key)");
        db.executeNonQuery("insert into recurrence (recur_id) values (1)");
        // With notifications off, booting should set no reminder alarm.
        Preferences.NotificationPrefs.setNotify(app, false);

        // A time change sets no alarm at all; only the boot action is expected to schedule.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(SettingsActivityTest.alarmTargets(app).isEmpty());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // On boot, the backup alarm and the recurrence alarm are set, while the reminder is left
        // out because notifications are off.
        assertEquals(Arrays.asList(BackupDataReceiver.class.getName(), RecurrenceReceiver.class.getName()),
                SettingsActivityTest.alarmTargets(app));
    }

    @Test
    public void reminderReceiverPostsTheReminderWithItsAddAction() {
        new ReminderReceiver().onReceive(app, new Intent());
        // Collects what the receiver posted through the NotificationManager shadow.
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification reminder = posted.get(0);
        assertEquals(app.getString(R.string.reminder), reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification itself opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        Notification.Action add = reminder.actions[0];
        assertEquals(app.getString(R.string.add_transaction), add.title.toString());
        // The add action's PendingIntent holds a stack of intents: the main screen first, so back
        // from the add screen leads there.
        Intent[] stack = shadowOf(add.actionIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent addRecord = stack[stack.length - 1];
        assertEquals(AddRecordActivity.class.getName(), addRecord.getComponent().getClassName());
        // The add screen is told it was opened as if from the widget.
        assertTrue(addRecord.getBooleanExtra("IsCalledFromWidget", false));
    }
}
