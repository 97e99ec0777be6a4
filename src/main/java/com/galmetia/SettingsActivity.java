/*
 * Builds a settings screen where each control reads its current value from Preferences or
 * ScreenLockManager and writes back on change. The reminder and auto backup switches also start or
 * stop the matching AlarmOperator alarm. Backup now checks the storage permission first; both that
 * path and onRequestPermissionsResult end in backupNow, which encrypts a copy of MonitoDB.sqlite
 * into the backups folder through backupDatabase. Changing the language recreates the screen, and
 * back or up start MainActivity before this screen finishes.
 */
package com.galmetia;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.galmetia.managers.AlarmOperator;
import com.galmetia.managers.LanguageManager;
import com.galmetia.managers.Preferences;
import com.galmetia.managers.ScreenLockManager;
import com.galmetia.utils.AppHelpers;
import com.galmetia.utils.AppStorage;
import com.solvaria.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Lets the user change the settings kept in Preferences. Back returns to MainActivity, which is
 * started again because it finished when this screen opened.
 */
public class SettingsActivity extends CustomActivity {

    // Request code for the storage permission that "back up now" needs
    private static final int BACKUP_PERMISSION_REQUEST = 89;

    /**
     * Built in onCreate before the screen lock switch, whose initial state and listener both use
     * it.
     */
    private ScreenLockManager lockManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.toolbarSettings));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.settings);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        lockManager = new ScreenLockManager(this);

        // The label shows the name found at the saved language code's index in the manager's name
        // list.
        LanguageManager languageManager = new LanguageManager();
        ((TextView) findViewById(R.id.textViewSettingsLanguage)).setText(languageManager.getLanguageNames()
                .get(languageManager.getLanguageIndex(LanguageManager.getSavedLanguage(this))));
        findViewById(R.id.layoutSettingsLanguage).setOnClickListener(v -> chooseLanguage());
        findViewById(R.id.layoutSettingsCurrency).setOnClickListener(v ->
                new NumberPickerDialog().show(getFragmentManager(), "NumberPickerDialog"));

        // First screen: 1 is the transactions tab, 2 the graphs tab (see MainActivity)
        RadioGroup firstScreen = findViewById(R.id.radioGroupSettingsFirstScreen);
        // Any stored value other than 2 checks the transactions button.
        firstScreen.check(Preferences.StartupPrefs.getFirstScreen(this) == 2 ? R.id.radioSettingsFirstGraphs : R.id.radioSettingsFirstTransactions);
        firstScreen.setOnCheckedChangeListener((group, checkedId) ->
                Preferences.StartupPrefs.setFirstScreen(this, checkedId == R.id.radioSettingsFirstGraphs ? 2 : 1));

        bindSwitch(R.id.switchSettingsCarryForward, Preferences.CarryForwardPrefs.isShowCarryForward(this),
                (button, on) -> Preferences.CarryForwardPrefs.setShowCarryForward(this, on));
        // Turning the reminder on saves the flag and schedules the alarm; turning it off saves the
        // flag and cancels the alarm.
        bindSwitch(R.id.switchSettingsReminder, Preferences.NotificationPrefs.isNotify(this), (button, on) -> {
            Preferences.NotificationPrefs.setNotify(this, on);
            if (on) AlarmOperator.startReminderAlarm(this);
            else AlarmOperator.stopReminderAlarm(this);
        });
        ((TextView) findViewById(R.id.textViewSettingsReminderTime)).setText(Preferences.NotificationPrefs.getNotifTime(this));
        findViewById(R.id.layoutSettingsReminderTime).setOnClickListener(v -> chooseReminderTime());
        bindSwitch(R.id.switchSettingsAutoBackup, Preferences.AutoBackupPrefs.isAutoBackup(this), (button, on) -> {
            Preferences.AutoBackupPrefs.setAutoBackup(this, on);
            if (on) AlarmOperator.startBackupDataAlarm(this);
            else AlarmOperator.stopBackupDataAlarm(this);
        });
        findViewById(R.id.textViewSettingsBackupNow).setOnClickListener(v -> {
            // Without the storage permission the request goes out, and backupNow then runs from
            // onRequestPermissionsResult once it is granted.
            if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                backupNow();
            else
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, BACKUP_PERMISSION_REQUEST);
        });
        bindSwitch(R.id.switchSettingsAutoDelete, Preferences.AutoDeletePrefs.isAutoDelete(this),
                (button, on) -> Preferences.AutoDeletePrefs.setAutoDelete(this, on));
        // CustomActivity adds FLAG_SECURE to each screen created after this
        bindSwitch(R.id.switchSettingsHideContent, Preferences.SecurityPrefs.isHideContent(this),
                (button, on) -> Preferences.SecurityPrefs.setHideContent(this, on));
        bindSwitch(R.id.switchSettingsScreenLock, lockManager.isScreenLockEnabled(), (button, on) -> {
            // The lock can only be asked for when the device has one
            if (!on || lockManager.getLockStatus() == ScreenLockManager.LockStatus.PROTECTED) {
                lockManager.setScreenLockEnabled(on);
            } else {
                // Reverting with setChecked(false) fires this listener again with on false, so the
                // first branch then runs setScreenLockEnabled(false) before the message shows.
                button.setChecked(false);
                showMessage(R.string.settings_set_screen_lock_first);
            }
        });
    }

    /**
     * Setting the checked state before attaching the listener keeps the initial value from firing
     * it, which would rewrite the preference and start or stop an alarm on every opening.
     */
    private void bindSwitch(int switchId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        Switch settingSwitch = findViewById(switchId);
        settingSwitch.setChecked(checked);
        settingSwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Messages go through a Snackbar anchored on the layout's root view.
     */
    private void showMessage(int textId) {
        Snackbar.make(findViewById(R.id.rootViewSettings), textId, Snackbar.LENGTH_LONG).show();
    }

    private void chooseLanguage() {
        LanguageManager languageManager = new LanguageManager();
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_language)
                .setSingleChoiceItems(languageManager.getLanguageNames().toArray(new String[0]),
                        languageManager.getLanguageIndex(LanguageManager.getSavedLanguage(this)), (dialog, which) -> {
                            // The dialog is closed before recreate() rebuilds the activity around
                            // it.
                            dialog.dismiss();
                            Preferences.LanguagePrefs.setCurrentLang(this, languageManager.getLanguageCodeAt(which));
                            // The new screen takes the language in CustomActivity.attachBaseContext
                            recreate();
                        })
                .show();
    }

    private void chooseReminderTime() {
        // The stored time is read as "HH:mm", e.g. "21:05" splits to 21 and 5 as the picker's
        // starting values.
        String[] time = Preferences.NotificationPrefs.getNotifTime(this).split(":");
        new TimePickerDialog(this, (picker, hour, minute) -> {
            // Two-digit ASCII formatting keeps the shape the next split expects, e.g. hour 9 and
            // minute 5 become "09:05".
            String notifTime = String.format(Locale.ENGLISH, "%02d:%02d", hour, minute);
            Preferences.NotificationPrefs.setNotifTime(this, notifTime);
            ((TextView) findViewById(R.id.textViewSettingsReminderTime)).setText(notifTime);
            // A running reminder keeps its old time until it is set again
            if (Preferences.NotificationPrefs.isNotify(this)) {
                // Only a reminder that is on is rescheduled; when it is off, just the stored time
                // and the label change.
                AlarmOperator.stopReminderAlarm(this);
                AlarmOperator.startReminderAlarm(this);
            }
        }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), DateFormat.is24HourFormat(this)).show();
    }

    private void backupNow() {
        File currentDb = getDatabasePath("MonitoDB.sqlite");
        // A name starting with "_" marks a backup the user made (see RestoreBackupRecyclerAdapter)
        File backupFile = new File(AppStorage.getRootPath() + "/backups/", "_" + AppHelpers.appendTimestamp("Backup") + ".monitobk");
        // Success or failure shows as a Snackbar; the details of a failure go to the log from
        // backupDatabase.
        showMessage(backupDatabase(currentDb, backupFile) ? R.string.settings_backup_created : R.string.settings_backup_failed);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BACKUP_PERMISSION_REQUEST) {
            // An interrupted request gives an empty result array, which counts as a refusal here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                backupNow();
            else
                showMessage(R.string.please_allow_access_to_external_storage);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so both paths restart MainActivity.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        // MainActivity is started first; super then finishes this screen.
        super.onBackPressed();
    }

    /**
     * Writes an encrypted copy of the database that DatabaseRestorer can restore. Returns whether
     * the copy was written.
     */
    public static boolean backupDatabase(File currentDb, File backupFile) {
        try {
            // The buffer is sized from the file length cast to int, e.g. a 20480-byte file gives a
            // 20480-byte array.
            byte[] plain = new byte[(int) currentDb.length()];
            try (FileInputStream in = new FileInputStream(currentDb)) {
                int read = 0;
                while (read < plain.length) {
                    // read may return fewer bytes than asked, so the loop keeps filling from the
                    // offset reached. At end of stream (-1) it stops, and any unfilled tail stays
                    // zero.
                    int n = in.read(plain, read, plain.length - read);
                    if (n < 0) break;
                    read += n;
                }
            }
            // The key string is reversed before being handed to encryptAes along with the whole
            // database.
            byte[] encrypted = AppHelpers.encryptAes(new StringBuilder("BACKUP_ENCRYPTION_KEY_PLACEHOLDER").reverse().toString(), plain);
            File folder = backupFile.getParentFile();
            // A missing backups folder is created; if that fails, nothing is written and false is
            // returned.
            if (folder != null && !folder.exists() && !folder.mkdirs()) return false;
            // FileOutputStream replaces any file of the same name.
            try (FileOutputStream out = new FileOutputStream(backupFile)) {
                out.write(encrypted);
            }
            return true;
        } catch (Exception e) {
            // Any read, encryption or write failure is logged and reported as false.
            Logger.logException("SettingsActivity backupDatabase", e);
            return false;
        }
    }
}
