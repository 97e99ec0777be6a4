/*
 * Runs scheduled background tasks, chosen by tag in onRunTask: a version check that reads a remote
 * text file on an AsyncTask, and a sync of backups and images with Drive. The sync starts on its
 * own thread and advances through listener callbacks from GDriveBackupManager, each step
 * registering the next listener before calling the manager: find or create the Monito folder, then
 * the backups folder and upload backups, then the images folder and upload images, then download
 * missing images. driveClient, syncManager and monitoFolder are shared by every step, and
 * syncRunning allows one sync at a time until finishSync clears it.
 */
package com.galmetia.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.galmetia.R;
import com.galmetia.managers.GDriveBackupManager;
import com.galmetia.managers.Preferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateCheckerService extends GcmTaskService {
    /**
     * Set by startSync and read by every Drive step of the chain; finishSync sets it back to null.
     */
    private DriveResourceClient driveClient;
    /**
     * Created anew for each sync in runSync; its listener slots are replaced step by step, so only
     * the most recently set listener of each kind receives results.
     */
    private GDriveBackupManager syncManager;
    /**
     * Static so one sync at a time holds across every instance of this service; it is checked and
     * set in one step, so two quick requests cannot both start a sync.
     */
    private static final AtomicBoolean syncRunning = new AtomicBoolean();
    /**
     * Target of every backups and images folder lookup; set either from the found folder's DriveId
     * or from the folder the manager just created.
     */
    private DriveFolder monitoFolder;

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        // The GCM network manager calls this when scheduled tasks have to be set up again, such as
        // after the app is updated, so the periodic upload task is registered again here.
        GDriveBackupManager.schedulePeriodicUpload(this);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        // Stays FAILURE for a tag that matches neither case, and is set back to FAILURE when an
        // exception is caught.
        int result = GcmNetworkManager.RESULT_FAILURE;

        try {
            switch (taskParams.getTag()) {
                case "TagTaskCheckUpdate":
                    // Success is reported as soon as the task is queued; the outcome of the check
                    // itself is only logged.
                    result = GcmNetworkManager.RESULT_SUCCESS;
                    new UpdateCheckerTask().execute();
                    break;
                case "TagTaskUploadBackups":
                    if (Preferences.AutoBackupPrefs.isAutoBackup(this)) {
                        Logger.initLogFile(this);
                        Logger.log("AutoSync");
                        // Success here means the sync was requested. The sync itself finishes
                        // later on another thread, and if one is already running, startSync
                        // returns without starting another.
                        result = GcmNetworkManager.RESULT_SUCCESS;
                        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
                        if (GDriveBackupManager.hasDriveScopes(signInAccount)) {
                            startSync(this, signInAccount,
                                    Drive.getDriveResourceClient(this, signInAccount), null);
                        } else {
                            // Without an account holding the Drive scopes, the task asks to be
                            // rescheduled instead of failing.
                            result = GcmNetworkManager.RESULT_RESCHEDULE;
                        }
                    } else {
                        // With automatic backup turned off, the task is reported as done without
                        // doing anything.
                        result = GcmNetworkManager.RESULT_SUCCESS;
                    }
                    break;
            }

        } catch (Exception e) {
            result = GcmNetworkManager.RESULT_FAILURE;
            Logger.logException("UpdateCheckerService onRunTask(): ", e);
        }
        return result;
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateCheckerTask extends AsyncTask<Void, Void, Void> {
        //runs in background thread
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The response is read as lines: line 0 the latest version code, lines 1 and 2 the
                // notification title and text.
                // The system property "app.update.url" points the check at another server (a
                // test's server on this machine); the given address is the default.
                URL url = new URL(System.getProperty("app.update.url", "http://updates.example/app/ver.txt"));
                ArrayList<String> lines = new ArrayList<>();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }
                }
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                int versionCode = packageInfo.versionCode;
                // A first line that is not a whole number, or fewer than three lines when an
                // update exists, throws and ends in the log below with no notification.
                int latestVersion = Integer.valueOf(lines.get(0));

                // A notification appears only when the server's code is strictly greater than the
                // installed versionCode. For example, installed 12 with server 13 notifies, while
                // server 12 does nothing.
                if (latestVersion > versionCode) {
                    NotificationCompat.Builder builder;
                    Context context = UpdateCheckerService.this;
                    DatabaseHandler dbHandler = new DatabaseHandler(context);
                    dbHandler.executeNonQuery("update alert set alert_is_new=1 where alert_id=1");
                    builder = new NotificationCompat.Builder(context, "OtherNotifChannelId")
                            .setSmallIcon(R.drawable.ic_remind_notif)
                            .setContentTitle(lines.get(1))
                            .setContentText(lines.get(2))
                            .setColor(ContextCompat.getColor(context, R.color.red_A700));

                    // As in the reminder, lights, vibration, sound and priority are set only below
                    // Android O, where the channel does not control them; this one uses low
                    // priority.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        builder.setLights(Color.WHITE, 500, 3000)
                                .setVibrate(new long[]{0L, 100L, 100L, 100L})
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setPriority(Notification.PRIORITY_LOW);
                    }

                    String appPackageName = context.getPackageName();
                    Intent marketStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    PendingIntent marketStorePendingIntent = PendingIntent.getActivity(context, 7,
                            marketStoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(marketStorePendingIntent);

                    // Both the tap and the Update action open the store details page for this
                    // package. The action goes through a TaskStackBuilder, while the tap uses a
                    // plain activity PendingIntent.
                    Intent marketStoreIntentUpdate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    TaskStackBuilder stackBuilderOnInstalled = TaskStackBuilder.create(context);
                    stackBuilderOnInstalled.addNextIntent(marketStoreIntentUpdate);
                    PendingIntent marketStorePendingIntentUpdate = stackBuilderOnInstalled.getPendingIntent(7,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    // The notification is posted under id 8, so a newer check result replaces one
                    // still showing.
                    builder.addAction(0, context.getString(R.string.update), marketStorePendingIntentUpdate);

                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(8, builder.build());
                }

            } catch (Exception e) {
                Logger.logException("UpdateCheckerAsyncTask doInBackground(): ", e);
            }
            return null;
        }
    }

    /**
     * Entry point for a sync; snackBarView may be null, as onRunTask passes it. compareAndSet lets
     * only one caller flip the flag from false to true, and every other call made while a sync
     * runs only shows the snackbar, if a view was given.
     */
    public void startSync(Context context, GoogleSignInAccount signInAccount, DriveResourceClient driveClient, View snackBarView) {
        if (syncRunning.compareAndSet(false, true)) {
            // Stored before the thread starts so that every later step of the chain uses this
            // client.
            this.driveClient = driveClient;
            // The sync chain runs off the calling thread.
            new Thread(() -> runSync(context, snackBarView, signInAccount)).start();
        } else {
            if (snackBarView != null) { //snackbar is required to notify user that sync is already running
                Snackbar.make(snackBarView, R.string.sync_is_already_in_progess, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void runSync(final Context context, final View snackBarView, final GoogleSignInAccount signInAccount) {
        try {
            syncManager = new GDriveBackupManager(context);
            syncManager.showProgressNotification(R.string.connecting_to_drive, -1, false);

            // The listener is set before startSync so the manager's result reaches onSyncFinished:
            // success goes on to the folder chain and failure ends the sync.
            syncManager.setSyncListener((success, errorMessage, errorCode) -> onSyncFinished(context, snackBarView, success, errorMessage, errorCode));

            syncManager.startSync(signInAccount);
        } catch (Exception e) {
            // An exception while starting clears the running flag through finishSync, so a later
            // request can start a new sync.
            finishSync();
            Logger.logException("update_thread: ", e);
        }
    }

    private void onSyncFinished(Context context, View snackBarView, boolean success, String errorMessage, int errorCode) {
        if (success) {
            startSyncCallbacks(context);
        } else {
            finishSync();
            if (snackBarView != null) { //warn about sync canceled using snackbar
                Snackbar.make(snackBarView, errorMessage, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    // Sync runs as a chain of callbacks: Monito folder, backups upload, images upload, images download.
    private void startSyncCallbacks(Context context) {
        // This listener receives the Monito folder lookup result from checkMonitoFolder.
        syncManager.setMonitoFolderListener((result, monitoFolderDriveId) ->
                onMonitoFolderResult(context, result, monitoFolderDriveId));
        syncManager.checkMonitoFolder(driveClient);
    }

    private void onMonitoFolderResult(Context context, int result, DriveId monitoFolderDriveId) {
        // Lookup results: 0 means no folder was found and one is created, 1 means one was found
        // and its DriveId is used, and any other value is treated as several folders. For the
        // Monito folder, that last case ends the whole sync, since every later step works inside
        // it.
        switch (result) {
            case 0:
                syncManager.setMonitoCreatedListener(monitoFolder -> onMonitoFolderCreated(context, monitoFolder));
                syncManager.createMonitoFolder(driveClient);
                break;
            case 1:
                monitoFolder = monitoFolderDriveId.asDriveFolder();
                onMonitoFolderReady(context);
                break;
            default:
                syncManager.showNotification(context, context.getString(R.string.sync_failed),
                        context.getString(R.string.multiple_xyz_folders_found_single_expected, "Monito"));
                Logger.log("multiple monito folders");
                finishSync();
                break;
        }
    }

    /**
     * A null folder means creation failed, and the sync ends because no later step can run without
     * the Monito folder.
     */
    private void onMonitoFolderCreated(Context context, DriveFolder monitoFolder) {
        if (monitoFolder != null) {
            this.monitoFolder = monitoFolder;
            onMonitoFolderReady(context);
        } else {
            finishSync();
        }
    }

    private void onMonitoFolderReady(Context context) {
        Logger.log("MFC");
        queryBackupsFolder(context);
    }

    private void queryBackupsFolder(Context context) {
        syncManager.setBackupsFolderListener(
                (result, backupsFolderDriveId) -> onBackupsFolderResult(context, result, backupsFolderDriveId));
        syncManager.checkBackupsFolder(driveClient, monitoFolder);
    }

    private void onBackupsFolderResult(Context context, int result, DriveId backupsFolderDriveId) {
        // Unlike the Monito case, a missing-after-creation or ambiguous backups folder skips only
        // the upload and carries on to the images steps through onBackupsDone.
        switch (result) {
            case 0:
                syncManager.setBackupsCreatedListener(backupsFolder -> onBackupsFolderCreated(context, backupsFolder));
                // The created folder is not used directly: onBackupsFolderCreated looks the folder
                // up again, so the upload starts from a case 1 result that carries a DriveId.
                syncManager.createBackupsFolder(driveClient, monitoFolder);
                break;
            case 1:
                syncManager.setBackupsUploadListener((uploadedSuccessCount, uploadFailedCount) ->
                        onBackupsUploaded(context, uploadedSuccessCount, uploadFailedCount));
                syncManager.uploadBackups(driveClient, backupsFolderDriveId);
                break;
            default:
                syncManager.showNotification(context, context.getString(R.string.sync_failed),
                        context.getString(R.string.multiple_xyz_folders_found_single_expected, "backups"));
                Logger.log("multiple backup folders");
                onBackupsDone(context);
                break;
        }
    }

    private void onBackupsFolderCreated(Context context, DriveFolder backupsFolder) {
        if (backupsFolder != null) {
            queryBackupsFolder(context);
        } else {
            onBackupsDone(context);
        }
    }

    private void onBackupsUploaded(Context context, int uploadedSuccessCount, int uploadFailedCount) {
        // Counts are logged only when either one is non-zero; the chain moves on either way.
        if (uploadedSuccessCount > 0 || uploadFailedCount > 0) {
            Logger.log("bus:" + uploadedSuccessCount + " buf:" + uploadFailedCount);
        }
        onBackupsDone(context);
    }

    private void onBackupsDone(Context context) {
        Logger.log("BUD");
        queryImagesFolderForUpload(context);
    }

    /**
     * The images folder listener is set here for the upload pass and replaced in queryImagesFolder
     * for the download pass, so the same lookup leads to different next steps.
     */
    private void queryImagesFolderForUpload(Context context) {
        syncManager.setImagesFolderListener(
                (result, imagesFolderDriveId) -> onImagesFolderResult(context, result, imagesFolderDriveId));
        syncManager.checkImagesFolder(driveClient, monitoFolder);
    }

    private void onImagesFolderResult(Context context, int result, DriveId imagesFolderDriveId) {
        // As with backups, a multiple-folder result skips the upload and goes straight on to the
        // download pass through onImagesReady.
        switch (result) {
            case 0:
                syncManager.setImagesCreatedListener(imagesFolder -> onImagesFolderCreated(context, imagesFolder));
                syncManager.createImagesFolder(driveClient, monitoFolder);
                break;
            case 1:
                syncManager.setImagesListListener(
                        imagesFileList -> uploadImages(context, imagesFolderDriveId, imagesFileList));
                syncManager.fetchImagesList(driveClient, imagesFolderDriveId);
                break;
            default:
                syncManager.showNotification(context, context.getString(R.string.sync_failed),
                        context.getString(R.string.multiple_xyz_folders_found_single_expected, "monito_images"));
                Logger.log("multiple images folders");
                onImagesReady(context);
                break;
        }
    }

    private void onImagesFolderCreated(Context context, DriveFolder imagesFolder) {
        if (imagesFolder != null) {
            queryImagesFolderForUpload(context);
        } else {
            onImagesReady(context);
        }
    }

    private void uploadImages(Context context, DriveId imagesFolderDriveId, ArrayList<String> imagesFileList) {
        syncManager.setImagesUploadListener((uploadedSuccessCount, uploadFailedCount) ->
                onImagesUploaded(context, uploadedSuccessCount, uploadFailedCount));
        syncManager.uploadImages(driveClient, imagesFolderDriveId, imagesFileList);
    }

    private void onImagesUploaded(Context context, int uploadedSuccessCount, int uploadFailedCount) {
        if (uploadedSuccessCount > 0 || uploadFailedCount > 0) {
            Logger.log("ius:" + uploadedSuccessCount + " iuf:" + uploadFailedCount);
        }
        onImagesReady(context);
    }

    private void onImagesReady(Context context) {
        Logger.log("IUD");
        queryImagesFolder();
    }

    /**
     * The folder and its file list are fetched again here, so the download works from a list
     * fetched after the uploads rather than the one fetched before them.
     */
    private void queryImagesFolder() {
        syncManager.setImagesFolderListener((result, imagesFolderDriveId) ->
                onImagesFolderResultForDownload(result, imagesFolderDriveId));
        syncManager.checkImagesFolder(driveClient, monitoFolder);
    }

    private void onImagesFolderResultForDownload(int result, DriveId imagesFolderDriveId) {
        // Any result other than 1 ends the sync without downloading.
        if (result == 1) {
            syncManager.setImagesListListener(
                    imagesFileList -> downloadMissingImages(imagesFolderDriveId, imagesFileList));
            syncManager.fetchImagesList(driveClient, imagesFolderDriveId);
        } else {
            finishImagesDownload();
        }
    }

    private void downloadMissingImages(DriveId imagesFolderDriveId, ArrayList<String> imagesFileList) {
        syncManager.setDownloadImageListener((downloadedSuccessCount, downloadFailedCount) ->
                onImagesDownloaded(downloadedSuccessCount, downloadFailedCount));
        syncManager.downloadMissingImages(driveClient, imagesFolderDriveId, imagesFileList);
    }

    private void onImagesDownloaded(int downloadedSuccessCount, int downloadFailedCount) {
        if (downloadedSuccessCount > 0 || downloadFailedCount > 0) {
            Logger.log("dis:" + downloadedSuccessCount + " dif:" + downloadFailedCount);
        }
        finishImagesDownload();
    }

    private void finishImagesDownload() {
        Logger.log("DID");
        finishSync();
    }

    /**
     * Ends a sync: clearing syncRunning lets the next startSync begin, and the client reference is
     * dropped along with the progress notification.
     */
    private void finishSync() {
        Logger.log("--SyncDone--");
        syncRunning.set(false);
        driveClient = null;
        syncManager.dismissNotification();
    }
}
