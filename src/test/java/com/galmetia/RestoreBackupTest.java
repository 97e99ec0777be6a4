/*
 * Tests restoring backups from the phone and from a drive folder, and the scheduled upload that
 * syncs the local backup and image folders with that drive, under Robolectric. The drive is a
 * directory in the app's files dir, so tests seed and check it with plain file calls, while local
 * backups are real database copies made by backup. Sign-in is done by storing an account in the
 * sign-in library's store; tearDown clears that store and the task executor that setUp sets.
 * Upload progress is read from the app's log file: runScheduledUpload and logCount count lines
 * ending in given markers.
 */
package com.galmetia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetia.managers.GDriveBackupManager;
import com.galmetia.managers.Preferences;
import com.galmetia.services.UpdateCheckerService;
import com.galmetia.utils.AppStorage;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.solvaria.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreBackupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Local folders under the app's storage root; setUp creates both, and the upload test deletes
     * them again.
     */
    private final File backups = new File(AppStorage.getRootPath(), "backups");
    private final File images = new File(AppStorage.getRootPath(), "monito_images");
    /**
     * Directory the tests treat as the drive's contents: paths such as Monito/backups under it are
     * seeded and listed directly.
     */
    private final File drive = new File(app.getFilesDir(), "drive");

    @Before
    public void setUp() {
        // Grants the storage permission the app checks before touching the local folders.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backups.mkdirs();
        images.mkdirs();
        // Runnable::run makes task service work run at once on the calling thread.
        GcmTaskService.setTaskExecutor(Runnable::run);
        // Starts the log that logCount later reads.
        com.solvaria.Logger.initLogFile(app);
    }

    @After
    public void tearDown() {
        // Resets the executor and clears the stored account so the next test starts signed out.
        GcmTaskService.setTaskExecutor(null);
        zzp.zzd(app).clear();
    }

    @Test
    public void phoneTabListsNewestFirstDeletesOneAndRestoresTheOther() {
        // MainActivity is started before the backups exist; its restore button is then used to
        // open the restore screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        backup("old.monitobk", "Alpha", 1_500_000_000_000L);
        // The later timestamp makes this file the newest; the leading underscore is not part of
        // the name shown.
        File newer = backup("_newer.monitobk", "Beta", 1_600_000_000_000L);
        main.findViewById(R.id.buttonRestore).performClick();
        Intent restore = shadowOf(main).getNextStartedActivity();
        RestoreBackupActivity activity = Robolectric.buildActivity(RestoreBackupActivity.class, restore).setup().get();
        RecyclerView list = activity.findViewById(R.id.listBackups);
        // Rows are shown newest first by last-modified time, without the extension.
        assertEquals(Arrays.asList("newer", "old"), names(list));

        chooseAction(list, 0, R.string.delete_backup);
        assertFalse(newer.exists());
        assertEquals(Arrays.asList("old"), names(list));

        // backup emptied the note table after copying it, so "Alpha" only reappears if the restore
        // replaced the database.
        chooseAction(list, 0, R.string.restore_backup);
        assertEquals(Arrays.asList("Alpha"), notes());
        assertReturnedToMain(activity);
    }

    @Test
    public void withoutAccountDriveTabShowsLinkButtonAndPhoneTabItsEmptyView() {
        // No account is stored and the backups folder is empty.
        RestoreBackupActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDriveNotLinked).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listDriveBackups).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutNoBackupOnPhone).getVisibility());

        activity.findViewById(R.id.buttonLinkDrive).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The link button starts the sign-in library's hub activity for a result.
        assertTrue(signIn.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        // A cancelled sign-in links nothing and schedules nothing.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // Idling two hours covers the hourly upload interval, yet no service is started.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDriveNotLinked).getVisibility());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    @Config(shadows = PlayServicesAvailable.class)
    public void signInSchedulesUploadThenDriveTabListsAndRestoresTheBackup() throws Exception {
        backup("auto.monitobk", "Alpha", 1_500_000_000_000L);
        write(new File(images, "photo.jpg"), "local");
        // A folder in either local folder cannot be read: it fails its upload, so it is neither
        // put on the drive empty nor deleted.
        assertTrue(new File(backups, "old").mkdir() && new File(images, "album").mkdir());

        RestoreBackupActivity activity = start();
        activity.findViewById(R.id.buttonLinkDrive).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Both drive scopes are granted, the same ones the upload task checks for in the last
        // test.
        GoogleSignInAccount account = signInWith(Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER);
        // The signed-in account comes back under the extra name used here.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        shadowOf(getMainLooper()).idle();
        // The drive starts empty, so its empty view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutNoFilesOnDrive).getVisibility());

        runScheduledUpload();
        assertEquals(Arrays.asList("auto.monitobk"), driveItems("Monito/backups"));
        assertEquals(Arrays.asList("photo.jpg"), driveItems("Monito/monito_images"));
        assertEquals("local", read(new File(drive, "Monito/monito_images/photo.jpg")));
        // An uploaded backup is removed from the phone; the unreadable folder stays.
        assertFalse(new File(backups, "auto.monitobk").exists());
        assertTrue(new File(backups, "old").exists());
        // The second run uploads nothing twice and fetches the photo the phone lacks.
        write(new File(drive, "Monito/monito_images/remote.jpg"), "remote");
        // The second upload runs again after another hour of idling.
        runScheduledUpload();
        assertEquals(Arrays.asList("auto.monitobk"), driveItems("Monito/backups"));
        assertEquals(Arrays.asList("photo.jpg", "remote.jpg"), driveItems("Monito/monito_images"));
        // The photo found only on the drive is written to the local images folder.
        assertEquals("remote", read(new File(images, "remote.jpg")));

        // A new activity is started so the drive tab is loaded again after the uploads.
        activity = start();
        RecyclerView list = activity.findViewById(R.id.listDriveBackups);
        assertEquals(Arrays.asList("auto"), names(list));
        chooseAction(list, 0, R.string.restore_backup);
        assertEquals(Arrays.asList("Alpha"), notes());
        Intent back = assertReturnedToMain(activity);
        // The intent handed back is given to MainActivity, which shows the success text in a
        // snackbar.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        shadowOf(getMainLooper()).idle();
        TextView snack = main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.backup_restored_successfully), snack.getText().toString());
    }

    @Test
    public void driveTabDeletesABackupAndKeepsTheScreenOnAFailedRestore() throws Exception {
        // The last-modified times order the list broken, good, notes; a file without the .monitobk
        // extension is listed too.
        write(new File(drive, "Monito/backups/broken.monitobk"), "not a backup").setLastModified(1_600_000_000_000L);
        write(new File(drive, "Monito/backups/good.monitobk"), "x").setLastModified(1_500_000_000_000L);
        write(new File(drive, "Monito/backups/notes"), "x").setLastModified(1_400_000_000_000L);
        signInWith(Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER);
        RestoreBackupActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.listDriveBackups);
        assertEquals(Arrays.asList("broken", "good", "notes"), names(list));

        chooseAction(list, 0, R.string.restore_backup);
        // The failed restore keeps the screen open and reports the failure in a snackbar.
        assertFalse(activity.isFinishing());
        TextView snack = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.error_restore_failed), snack.getText().toString());

        chooseAction(list, 1, R.string.delete_backup);
        // Deleting row 1 removes good.monitobk from the drive and from the list.
        assertEquals(Arrays.asList("broken.monitobk", "notes"), driveItems("Monito/backups"));
        assertEquals(Arrays.asList("broken", "notes"), names(list));

        // A backup that left the drive after the list was shown ends its restore as failed.
        assertTrue(new File(drive, "Monito/backups/broken.monitobk").delete());
        chooseAction(list, 0, R.string.restore_backup);
        // The latest dialog is closed after the restore of the missing file.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(shadows = PlayServicesAvailable.class)
    public void uploadWithoutLocalFoldersEndsAndCountsTheImageItCannotStore() throws Exception {
        // Both local folders are empty at this point, so deleting them succeeds.
        assertTrue(backups.delete() && images.delete());
        write(new File(drive, "Monito/monito_images/remote.jpg"), "remote");
        signInWith(Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER);
        // Returns true here, with Play services shadowed as available and an account signed in.
        assertTrue(GDriveBackupManager.schedulePeriodicUpload(app));
        runScheduledUpload();
        // The marker is counted over the whole log, so exactly one such line is expected for this
        // run.
        assertEquals(1, logCount("dis:0 dif:1"));
    }

    @Test
    public void uploadTaskNeedsBothDriveScopesAndAutoBackup() throws Exception {
        // The service is driven directly with a task carrying the upload tag, without scheduling.
        UpdateCheckerService service = Robolectric.setupService(UpdateCheckerService.class);
        TaskParams upload = new TaskParams("TagTaskUploadBackups");
        // Without an account the task asks to be rescheduled, and with only one of the two scopes
        // as well.
        assertEquals(GcmNetworkManager.RESULT_RESCHEDULE, service.onRunTask(upload));
        signInWith(Drive.SCOPE_FILE);
        assertEquals(GcmNetworkManager.RESULT_RESCHEDULE, service.onRunTask(upload));

        signInWith(Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER);
        Preferences.AutoBackupPrefs.setAutoBackup(app, false);
        // With both scopes and auto backup switched off the task ends as a success.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, service.onRunTask(upload));
        assertEquals(2, logCount("AutoSync"));
    }

    private RestoreBackupActivity start() {
        RestoreBackupActivity activity = Robolectric.buildActivity(RestoreBackupActivity.class).setup().get();
        // Idles so the tabs' posted loading finishes before the test reads them.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Stores an account with the given scopes in the sign-in library's store, as its sign-in screen
     * does (zzp is that store, zzc its save; zaa reads an account from the store's JSON form).
     */
    private GoogleSignInAccount signInWith(Scope... scopes) throws Exception {
        StringBuilder granted = new StringBuilder();
        // Builds the quoted, comma separated scope list for the JSON array; two scopes give
        // "a","b".
        for (Scope scope : scopes) granted.append(granted.length() == 0 ? "\"" : ",\"").append(scope.getScopeUri()).append('"');
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"email\":\"user@example.com\","
                + "\"obfuscatedIdentifier\":\"user\",\"expirationTime\":4000000000,\"grantedScopes\":[" + granted + "]}");
        // Saved under the default sign-in options, where the app's account lookup finds it.
        zzp.zzd(app).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        return account;
    }

    /** Lets the hourly upload fall due, runs the started service and waits for its sync to end. */
    private void runScheduledUpload() throws Exception {
        // Takes a baseline so only the marker written by this run counts.
        int done = logCount("--SyncDone--");
        // Advancing an hour lets the scheduled task fall due and start UpdateCheckerService.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(1));
        Intent task = shadowOf(app).getNextStartedService();
        assertEquals("TagTaskUploadBackups", task.getStringExtra("tag"));
        // startCommand hands the task intent to the service, which starts the sync.
        Robolectric.buildService(UpdateCheckerService.class, task).create().startCommand(0, 1);
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper so work
        // posted back to it can run.
        for (int i = 0; i < 1000 && logCount("--SyncDone--") == done; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Exactly one more sync end must be logged.
        assertEquals(done + 1, logCount("--SyncDone--"));
    }

    private int logCount(String line) throws Exception {
        File log = new File(app.getApplicationInfo().dataDir, "MonitoLog.txt");
        int count = 0;
        // A missing log file counts as zero lines.
        for (String l : log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>()) {
            // Log lines end with two spaces and then the message, so matching the suffix counts
            // whole messages only.
            if (l.endsWith("  " + line)) count++;
        }
        return count;
    }

    /** Backs up a database whose note table holds one row, then empties the table. */
    private File backup(String name, String note, long time) {
        DatabaseHandler db = new DatabaseHandler(app);
        db.executeNonQuery("create table if not exists note (v text)");
        db.executeNonQuery("insert into note values ('" + note + "')");
        File file = new File(backups, name);
        // The copy is taken while the table holds the one note row.
        assertTrue(SettingsActivity.backupDatabase(app.getDatabasePath("MonitoDB.sqlite"), file));
        // The timestamp sets the backup's place in the newest-first list.
        assertTrue(file.setLastModified(time));
        // Emptying the table afterwards makes a successful restore visible through notes.
        db.executeNonQuery("delete from note");
        return file;
    }

    private List<String> notes() {
        return new DatabaseHandler(app).queryStrings("select v from note");
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private List<String> driveItems(String folder) {
        List<String> items = new ArrayList<>();
        // Hidden entries, whose names start with a dot, are skipped, and names are sorted so
        // comparisons ignore listing order.
        for (String name : new File(drive, folder).list()) {
            if (!name.startsWith(".")) items.add(name);
        }
        items.sort(null);
        return items;
    }

    private static List<String> names(RecyclerView list) {
        // Measure and layout bind the rows; getChildAt then indexes them from the top.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewBackupName)).getText().toString());
        }
        return names;
    }

    /** Clicks a row, picks the action in the chooser and confirms it. */
    private static void chooseAction(RecyclerView list, int row, int action) {
        list.getChildAt(row).performClick();
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // In the action chooser restore is item 0 and delete is item 1.
        int index = action == R.string.restore_backup ? 0 : 1;
        actions.performItemClick(actions.getChildAt(index), index, index);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static Intent assertReturnedToMain(Activity activity) {
        // A successful restore starts MainActivity with the success text as an extra and finishes
        // the restore screen.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(activity.getString(R.string.backup_restored_successfully), back.getStringExtra("ExtraRestoreSuccessText"));
        assertTrue(activity.isFinishing());
        return back;
    }
}
