/*
 * Checks the settings screen end to end: reaching it from the drawer, switches that write
 * Preferences and set or cancel alarms through AlarmOperator, the reminder time picker, a screen
 * lock gated on the device having one, the currency format dialog, the language list and a manual
 * backup that can be restored. alarmTargets and resetAlarmFlags are package-visible so
 * SettingsReceiversTest reuses them. Each test first clears AlarmOperator's static flags, because
 * a flag left true by an earlier test would skip scheduling and break the alarm assertions. Alarm
 * checks go through the shadow AlarmManager of the context that set the alarms.
 */
package com.galmetia;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galmetia.managers.AlarmOperator;
import com.galmetia.managers.DatabaseRestorer;
import com.galmetia.managers.Preferences;
import com.galmetia.managers.ScreenLockManager;
import com.galmetia.receivers.BackupDataReceiver;
import com.galmetia.receivers.ReminderReceiver;
import com.galmetia.utils.AppStorage;
import com.solvaria.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /**
     * Alarm targets by receiver class name, one per alarm. Robolectric keeps the alarms apart for
     * each context's AlarmManager, so this reads those of the context that set them.
     */
    static List<String> alarmTargets(android.content.Context context) {
        List<String> targets = new ArrayList<>();
        // Each scheduled alarm's PendingIntent keeps the intent it was made from; its component
        // names the receiver that would fire.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Sorting makes the result independent of scheduling order, so
        // com.galmetia.receivers.BackupDataReceiver always comes before
        // com.galmetia.receivers.ReminderReceiver when compared with a fixed list.
        Collections.sort(targets);
        return targets;
    }

    /**
     * Clicks the views in the order given; the switch tests depend on that order.
     */
    private static void click(android.app.Activity activity, int... viewIds) {
        for (int id : viewIds) activity.findViewById(id).performClick();
    }

    /** AlarmOperator's "already set" flags are static and outlive each test's fresh app. */
    @Before
    public void resetAlarms() throws Exception {
        resetAlarmFlags();
    }

    /**
     * The field is looked up with getDeclaredField and opened with setAccessible, and setBoolean
     * gets null because the flags are static; a renamed flag throws NoSuchFieldException and fails
     * every test at setup.
     */
    static void resetAlarmFlags() throws Exception {
        for (String name : new String[]{"reminderAlarmSet", "recurrenceAlarmSet", "backupAlarmSet"}) {
            Field flag = AlarmOperator.class.getDeclaredField(name);
            flag.setAccessible(true);
            flag.setBoolean(null, false);
        }
    }

    private static String snackbarText(android.app.Activity activity) {
        // Runs the main looper so the snackbar is shown before its text view is looked up by the
        // support library's id.
        shadowOf(getMainLooper()).idle();
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private static String today() {
        // Same yyyy-MM-dd form the tests use for the date column of inserted records.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    /**
     * Besides returning the screen, asserts that the drawer item starts SettingsActivity and
     * finishes MainActivity; the settings screen is built from that same intent.
     */
    private SettingsActivity openSettingsFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.mainNavigationView)).getMenu().performIdentifierAction(R.id.navMenuItemSettings, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    @Test
    public void drawerOpensSettingsWhoseSwitchesSetPreferencesAndAlarms() {
        SettingsActivity settings = openSettingsFromDrawer();
        // Both are on (the defaults, and MainActivity set their alarms): off, on, off again
        click(settings, R.id.switchSettingsReminder, R.id.switchSettingsAutoBackup);
        // After one click each, both preferences are off.
        assertFalse(Preferences.NotificationPrefs.isNotify(app) || Preferences.AutoBackupPrefs.isAutoBackup(app));
        click(settings, R.id.switchSettingsReminder, R.id.switchSettingsAutoBackup);
        assertTrue(Preferences.NotificationPrefs.isNotify(app) && Preferences.AutoBackupPrefs.isAutoBackup(app));
        // Turning both back on schedules one alarm per receiver, listed in sorted order.
        assertEquals(Arrays.asList(BackupDataReceiver.class.getName(), ReminderReceiver.class.getName()), alarmTargets(settings));
        click(settings, R.id.switchSettingsReminder, R.id.switchSettingsAutoBackup);
        // Turning them off cancels both alarms rather than leaving them scheduled.
        assertTrue(alarmTargets(settings).isEmpty());

        // Each click flips one setting; the graphs radio selects the first screen, stored as 2
        // below.
        click(settings, R.id.switchSettingsCarryForward, R.id.switchSettingsAutoDelete, R.id.switchSettingsHideContent, R.id.radioSettingsFirstGraphs);
        assertFalse(Preferences.CarryForwardPrefs.isShowCarryForward(app));
        assertTrue(Preferences.AutoDeletePrefs.isAutoDelete(app));
        assertFalse(Preferences.SecurityPrefs.isHideContent(app));
        assertEquals(2, Preferences.StartupPrefs.getFirstScreen(app));

        // Back starts a fresh MainActivity and finishes settings; the rebuilt main screen shows
        // the effect of hide content being off.
        settings.onBackPressed();
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // Masking with FLAG_SECURE gives 0 only when the flag is absent from the window.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void newReminderTimeMovesTheRunningReminder() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AlarmOperator.startReminderAlarm(settings); // at the default 22:00
        click(settings, R.id.layoutSettingsReminderTime);
        // The click on the reminder time row shows a TimePickerDialog, the latest dialog here.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The time is stored zero-padded as hours and minutes: 7 and 5 become "07:05".
        assertEquals("07:05", Preferences.NotificationPrefs.getNotifTime(app));
        assertEquals("07:05", ((TextView) settings.findViewById(R.id.textViewSettingsReminderTime)).getText().toString());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(settings.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly one alarm means the new time replaced the 22:00 reminder instead of adding a
        // second one.
        assertEquals(1, alarms.size());
        Calendar trigger = Calendar.getInstance();
        // Read with Calendar.getInstance, so the hour and minute are checked in the default time
        // zone, the one the picker's 7:05 is meant in.
        trigger.setTimeInMillis(alarms.get(0).triggerAtTime);
        assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, trigger.get(Calendar.MINUTE));
    }

    @Test
    public void screenLockIsOnlyAskedForWhenTheDeviceHasOne() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        android.widget.Switch lock = settings.findViewById(R.id.switchSettingsScreenLock);
        // The device has no lock yet, so the switch stays off, nothing is enabled and a snackbar
        // asks the user to set a lock first.
        lock.performClick();
        assertFalse(lock.isChecked());
        assertFalse(new ScreenLockManager(settings).isScreenLockEnabled());
        assertEquals(settings.getString(R.string.settings_set_screen_lock_first), snackbarText(settings));

        // Marks the device as secured through the KeyguardManager shadow; the same click now turns
        // the lock on.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        lock.performClick();
        assertTrue(lock.isChecked());
        assertTrue(new ScreenLockManager(settings).isScreenLockEnabled());
    }

    @Test
    public void currencyDialogChangesAmountsOnTheTransactionsScreen() {
        // Building the main screen first gives the database its tables and categories, which the
        // insert below relies on.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The amount 1234.5 is stored as text under the Other expenses category, dated today so it
        // shows in the current period.
        new DatabaseHandler(app).executeNonQuery("insert into main (comment, amount, cat_id, date) values ('tea', '1234.5', "
                + "(select cat_id from category where cat_name='Other expenses'), '" + today() + "')");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.layoutSettingsCurrency);
        shadowOf(getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextCurrencySymbol)).setText("$");
        // Puts the symbol after the amount, a comma before decimals and a dot between thousands.
        for (int id : new int[]{R.id.radioButtonRightSide, R.id.radioButtonDecSepComma, R.id.radioButtonThousSepDot})
            dialog.findViewById(id).performClick();
        // The preview formats one thousand with those choices: "1.000,00 $".
        assertEquals("1.000,00 $", ((TextView) dialog.findViewById(R.id.textViewCurrPreview)).getText().toString());
        dialog.findViewById(R.id.btnSubmit).performClick();

        settings.onBackPressed();
        // Builds the main screen from the intent started on back, so it reads the format just
        // saved.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        // 1234.5 comes out as "1.234,50 $": dot after the thousands, comma before two decimals,
        // symbol last after a space.
        assertEquals("1.234,50 $", ((TextView) main.findViewById(R.id.textViewExpenseTotalLabel)).getText().toString());
    }

    @Test
    public void chosenLanguageRecreatesTheScreenInIt() {
        // Keeping the controller lets the recreated activity be fetched after the language change.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity first = controller.get();
        click(first, R.id.layoutSettingsLanguage);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the fifth entry of the language list, which the assertions below expect to be
        // French.
        dialog.getListView().performItemClick(null, 4, 4);
        // Runs the queued work so the language change and the recreation finish before the checks.
        shadowOf(getMainLooper()).idle();

        assertEquals("fr", Preferences.LanguagePrefs.getCurrentLang(app));
        SettingsActivity recreated = controller.get();
        // A different instance proves the screen was recreated, not just relabeled.
        assertNotSame(first, recreated);
        assertEquals("fr", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The label shows the chosen language's name in that language.
        assertEquals("Fran\u00e7ais", ((TextView) recreated.findViewById(R.id.textViewSettingsLanguage)).getText().toString());
    }

    @Test
    public void backupNowAsksForStorageAndWritesABackupThatRestores() {
        Robolectric.buildActivity(MainActivity.class).setup();
        DatabaseHandler db = new DatabaseHandler(app);
        db.executeNonQuery("insert into main (comment, amount, cat_id, date) values ('tea', '12', 1, '" + today() + "')");
        File backups = new File(AppStorage.getRootPath() + "/backups/");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Without storage permission the click requests it instead of writing a file.
        click(settings, R.id.textViewSettingsBackupNow);
        assertEquals(89, shadowOf(settings).getLastRequestedPermission().requestCode);
        // Answers the request with the request code checked above and a denial, which should show
        // a snackbar and write nothing.
        settings.onRequestPermissionsResult(89, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(settings.getString(R.string.please_allow_access_to_external_storage), snackbarText(settings));
        // Holds both when the backups folder was never created and when it exists but is empty.
        assertFalse(backups.exists() && backups.list().length > 0);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        click(settings, R.id.textViewSettingsBackupNow);
        assertEquals(settings.getString(R.string.settings_backup_created), snackbarText(settings));
        File[] files = backups.listFiles();
        assertEquals(1, files.length);
        // Manual backups begin with "_Backup-", unlike the "Backup-" files the backup receiver
        // writes.
        assertTrue(files[0].getName().startsWith("_Backup-") && files[0].getName().endsWith(".monitobk"));

        // Empties the table so only the restore can bring the tea row back.
        db.executeNonQuery("delete from main");
        assertTrue(new DatabaseRestorer(app).restoreFromFile(files[0]));
        // Counts the restored row through a new handler; queryIntegers returns a list, so the
        // first element holds the count.
        assertEquals(1, (int) new DatabaseHandler(app).queryIntegers("select count(*) from main where comment='tea' and amount='12'").get(0));
    }
}
