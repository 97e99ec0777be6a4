/*
 * Runs backup and restore between local app storage and Google Drive. It finds or creates a Monito
 * folder under the Drive root with backups and monito_images inside, uploads local backups
 * (deleting each local copy after upload) and images not yet on Drive, downloads missing images,
 * lists Drive backups and restores a chosen one through DatabaseRestorer. Each public call starts
 * a Play services Task chain, returns at once and sends its outcome to one listener slot set by a
 * setter. The caller chains the steps: a folder id from a check feeds the next check, list or
 * transfer. Batch transfers share one progress notification and per-call counters.
 */
package com.galmetia.managers;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.galmetia.R;
import com.galmetia.model.DriveBackup;
import com.galmetia.services.UpdateCheckerService;
import com.galmetia.utils.AppStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class wraps the communication with the Google Drive API.
 * It uses an event driven architecture where the calls are not blocking.
 * The results are delivered to the various listeners, to which the user of this class
 * needs to subscribe. The folder tree on Drive looks like this:
 *      Monito ->
 *          backups ->
 *          monito_images
 * The class uploads the local backups and images, downloads the missing images
 * and restores a chosen backup from Drive.
 */
public class GDriveBackupManager {

    /**
     * Prefix for logged exception tags, so a failed upload is logged under a tag like
     * "GDriveBackupManager Tasks.whenAll(createContentsTask)".
     */
    private final String logTag = "GDriveBackupManager";
    /**
     * Used for string resources and the notification service, and handed to DatabaseRestorer
     * during a restore; it is kept for the manager's lifetime.
     */
    private final Context context;
    private final NotificationManager notificationManager;

    /**
     * One builder is shared by showProgressNotification and updateProgressNotification, so each
     * progress update keeps the title and icon of the last showProgressNotification call and
     * changes only the bar and the "n/total" text; two batches running at once write into the same
     * notification.
     */
    private final NotificationCompat.Builder notificationBuilder;

    /**
     * Each slot holds one receiver, and its setter replaces the previous one. Every callback path
     * checks for null first, so an empty slot means that result is dropped without notice.
     */
    private SyncCompletedListener syncListener;
    private MonitoFolderExistsListener monitoFolderListener;
    private BackupsFolderExistsListener backupsFolderListener;
    private BackupsFolderCreatedListener backupsCreatedListener;
    private ImagesFolderExistsListener imagesFolderListener;
    private ImagesFolderCreatedListener imagesCreatedListener;
    private MonitoFolderCreatedListener monitoCreatedListener;
    private ImagesListListener imagesListListener;
    private ImagesUploadListener imagesUploadListener;
    private BackupsUploadListener backupsUploadListener;
    private BackupListListener backupListListener;
    private DownloadAndRestoreListener restoreListener;
    private DownloadImageListener downloadImageListener;
    private DeleteFileListener deleteFileListener;
    /**
     * When true, every Drive operation here except deleteFile returns at once without starting a
     * task or calling its listener, so a caller waiting on a callback gets none.
     */
    private boolean paused;

    /**
     * The notification manager and the builder are created once here, and progress notifications
     * are posted on the builder's channel id.
     */
    public GDriveBackupManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this.context, "GDriveUploadNotifChannelId");
    }

    /**
     * Cancels only the progress notification with id 6; an alert posted by showNotification under
     * id 9 stays.
     */
    public void dismissNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(6);
        }
    }

    /**
     * The bar shows 0 of maxCount until updateProgressNotification advances it. The indeterminate
     * flag only makes the notification ongoing, so the user cannot swipe it away; the bar style
     * depends on maxCount alone.
     */
    public void showProgressNotification(int messageResId, int maxCount, boolean indeterminate) {
        notificationBuilder.setContentTitle(context.getString(messageResId))
                .setSmallIcon(R.drawable.ic_cloud_sync_white_24dp)
                .setOngoing(indeterminate);
        // A negative maxCount gives a spinning bar with empty text. Zero or more shows
        // "0/maxCount"; for example, 5 backups give "0/5".
        if (maxCount < 0) {
            notificationBuilder.setContentText("")
                    .setProgress(maxCount, 0, true);
        } else {
            notificationBuilder.setContentText("0/" + maxCount)
                    .setProgress(maxCount, 0, false);
        }
        // Posting under the fixed id 6 replaces any earlier progress notification, so a new batch
        // resets the bar.
        notificationManager.notify(6, notificationBuilder.build());
    }

    /**
     * Builds a separate notification from ctx on its own channel and under id 9, so it neither
     * replaces the progress notification nor is cancelled with it.
     */
    public void showNotification(Context ctx, String title, String text) {
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(ctx, "OtherNotifChannelId")
                .setSmallIcon(R.drawable.ic_remind_notif)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(android.support.v4.content.ContextCompat.getColor(ctx, R.color.red_A700));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(9, notifBuilder.build());
    }

    /**
     * The sync result goes only to syncListener. Queries started before the sync completes are not
     * held back by it.
     */
    public void startSync(GoogleSignInAccount googleSignInAccount) {
        if (!paused) {
            Task<Void> task = Drive.getDriveClient(context, googleSignInAccount).requestSync();
            task.addOnSuccessListener(result -> onSyncSucceeded(result));
            task.addOnFailureListener(e -> onSyncFailed(e));
        }
    }

    /**
     * A successful sync reports no message and -1 as the code, the same values the special failure
     * status below passes.
     */
    private void onSyncSucceeded(Void result) {
        if (syncListener != null) {
            syncListener.onSyncCompleted(true, null, -1);
        }
    }

    /**
     * The status code picks the message: sign-in and network errors get their own strings, and any
     * other unlisted code gets a generic message with the code passed on so the caller can still
     * tell errors apart.
     */
    private void onSyncFailed(Exception e) {
        int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
        switch (statusCode) {
            case CommonStatusCodes.SIGN_IN_REQUIRED:
                if (syncListener != null) {
                    syncListener.onSyncCompleted(false, context.getString(R.string.sign_in_required), statusCode);
                }
                break;
            case CommonStatusCodes.NETWORK_ERROR:
                if (syncListener != null) {
                    syncListener.onSyncCompleted(false, context.getString(R.string.no_internet_connection), statusCode);
                }
                break;
            case 1507:
                // This status counts as a completed sync
                if (syncListener != null) {
                    syncListener.onSyncCompleted(true, null, -1);
                }
                break;
            default:
                if (syncListener != null) {
                    syncListener.onSyncCompleted(false, context.getString(R.string.unknown_error_occurred),
                            statusCode);
                }
        }
    }

    /**
     * Both the per-file scope and the app-folder scope must be granted; one alone gives false, and
     * a null account gives false without reading any scopes.
     */
    public static boolean hasDriveScopes(GoogleSignInAccount signInAccount) {
        Set<Object> scopes = new HashSet<>(2);
        scopes.add(Drive.SCOPE_FILE);
        scopes.add(Drive.SCOPE_APPFOLDER);
        return signInAccount != null && signInAccount.getGrantedScopes().containsAll(scopes);
    }

    /**
     * This method checks if the Monito folder exists in Google Drive.
     */
    public void checkMonitoFolder(DriveResourceClient driveClient) {
        try {
            if (!paused) {
                // Matches only non-trashed items titled exactly "Monito" among the root folder's
                // direct children, so a folder of that name deeper in the tree or in the trash is
                // not counted.
                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, "Monito"))
                        .addFilter(Filters.eq(SearchableField.TRASHED, false))
                        .build();
                // The root lookup is itself asynchronous; the children query needs the folder it
                // returns, so the query is chained after it.
                Task<DriveFolder> rootFolderTask = driveClient.getRootFolder();
                // If the root lookup fails, getResult inside queryMonitoFolder throws, the chained
                // task fails and the listener receives -1 through onMonitoFolderQueryFailed.
                Task<MetadataBuffer> task = Tasks.whenAll(rootFolderTask)
                        .continueWithTask(whenAllTask -> {
                            return queryMonitoFolder(rootFolderTask, driveClient, query, whenAllTask);
                        });
                task.addOnSuccessListener(metadataBuffer -> handleMonitoFolderQuery(metadataBuffer))
                        .addOnFailureListener(e -> onMonitoFolderQueryFailed(e));
            }
        } catch (NullPointerException e) {
            com.solvaria.Logger.log("NULL POINTER caught checkIfMonitoFolderExists");
        }
    }

    /**
     * Continuation that turns the resolved root folder into a query over its children.
     */
    private static Task<MetadataBuffer> queryMonitoFolder(
            Task<DriveFolder> rootFolderTask,
            DriveResourceClient driveClient,
            Query query,
            Task<Void> whenAllTask) {
        DriveFolder rootFolder = rootFolderTask.getResult();
        if (rootFolder != null) {
            return driveClient.queryChildren(rootFolder, query);
        } else {
            return null;
        }
    }

    /**
     * Reports how many Monito folders the query found.
     */
    private void handleMonitoFolderQuery(MetadataBuffer metadataBuffer) {
        // A count of 1 sends the folder's id. Zero matches, or several, send null with the count;
        // for example, two Monito folders yield (2, null), so the listener can tell a missing
        // folder from an ambiguous one.
        int folderCount = metadataBuffer.getCount();
        switch (folderCount) {
            case 1:
                if (monitoFolderListener != null) {
                    monitoFolderListener.onMonitoFolderExists(folderCount, metadataBuffer.get(0).getDriveId());
                }
                break;
            case 0:
            default:
                if (monitoFolderListener != null) {
                    monitoFolderListener.onMonitoFolderExists(folderCount, null);
                }
                break;
        }
    }

    /**
     * -1 stands for a failed query, distinct from 0, which means the query ran and found nothing.
     */
    private void onMonitoFolderQueryFailed(Exception e) {
        if (monitoFolderListener != null) {
            monitoFolderListener.onMonitoFolderExists(-1, null);
        }
    }

    /**
     * Creates the Monito folder in the Drive root folder.
     */
    public void createMonitoFolder(DriveResourceClient driveClient) {
        try {
            if (!paused) {
                Task<DriveFolder> rootFolderTask = driveClient.getRootFolder();
                // Creation does not check for an existing Monito folder. Drive allows several
                // items with one title, so two calls leave two folders, which checkMonitoFolder
                // then reports as count 2 with no id. Call this after the check reports 0.
                Task<DriveFolder> createFolderTask = rootFolderTask
                        .continueWithTask(task -> {
                            return createMonitoFolderOnDrive(driveClient, task);
                        });
                createFolderTask.addOnSuccessListener(driveFolder -> notifyMonitoFolderCreated(driveFolder))
                        .addOnFailureListener(e -> onMonitoFolderCreateFailed(e));
            }
        } catch (NullPointerException e) {
            com.solvaria.Logger.log("NULL POINTER caught createMonitoFolder");
        }
    }

    /**
     * Continuation that creates the folder once the root is known. A failed root lookup makes
     * getResult throw, which fails the creation task and reports a null folder.
     */
    private static Task<DriveFolder> createMonitoFolderOnDrive(
            DriveResourceClient driveClient,
            Task<DriveFolder> rootFolderTask) {
        DriveFolder rootFolder = rootFolderTask.getResult();
        // The folder MIME type is what makes Drive create a folder rather than a file.
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle("Monito")
                .setMimeType("application/vnd.google-apps.folder")
                .build();
        if (rootFolder != null) {
            return driveClient.createFolder(rootFolder, changeSet);
        } else {
            return null;
        }
    }

    /**
     * Called after the Monito folder is created.
     */
    private void notifyMonitoFolderCreated(DriveFolder createdFolder) {
        // Receives the new folder on success; the failure path below passes null through the same
        // callback, so the listener must handle null.
        if (monitoCreatedListener != null) {
            monitoCreatedListener.onCreateMonitoFolder(createdFolder);
        }
    }

    /**
     * Failure is reported as a null folder rather than through a separate callback.
     */
    private void onMonitoFolderCreateFailed(Exception e) {
        if (monitoCreatedListener != null) {
            monitoCreatedListener.onCreateMonitoFolder(null);
        }
    }

    /**
     * Checks if the backups folder exists inside the given folder.
     */
    public void checkBackupsFolder(DriveResourceClient driveClient, DriveFolder monitoFolder) {
        if (!paused) {
            // Searches only the given folder's direct children for a non-trashed item titled
            // "backups". Results use the same scheme as the Monito check: 1 with an id, 0 or many
            // with null, -1 on failure.
            Task<MetadataBuffer> task = driveClient.queryChildren(monitoFolder,
                    new Query.Builder()
                            .addFilter(Filters.eq(SearchableField.TITLE, "backups"))
                            .addFilter(Filters.eq(SearchableField.TRASHED, false))
                            .build());
            task.addOnSuccessListener(metadataBuffer -> handleBackupsFolderQuery(metadataBuffer))
                    .addOnFailureListener(e -> onBackupsFolderQueryFailed(e));
        }
    }

    private void handleBackupsFolderQuery(MetadataBuffer metadataBuffer) {
        int folderCount = metadataBuffer.getCount();
        switch (folderCount) {
            case 1:
                if (backupsFolderListener != null) {
                    backupsFolderListener.onBackupsFolderExists(folderCount, metadataBuffer.get(0).getDriveId());
                }
                break;
            case 0:
            default:
                if (backupsFolderListener != null) {
                    backupsFolderListener.onBackupsFolderExists(folderCount, null);
                }
                break;
        }
    }

    private void onBackupsFolderQueryFailed(Exception e) {
        if (backupsFolderListener != null) {
            backupsFolderListener.onBackupsFolderExists(-1, null);
        }
    }

    /**
     * Creates the backups folder inside the given folder.
     */
    public void createBackupsFolder(DriveResourceClient driveClient, DriveFolder monitoFolder) {
        if (!paused) {
            // Like createMonitoFolder, this does not look for an existing "backups" folder first,
            // so a repeated call adds a duplicate that checkBackupsFolder then reports as count 2.
            Task<DriveFolder> task = driveClient.createFolder(monitoFolder,
                    new MetadataChangeSet.Builder()
                            .setTitle("backups")
                            .setMimeType("application/vnd.google-apps.folder")
                            .build());
            task.addOnSuccessListener(driveFolder -> notifyBackupsFolderCreated(driveFolder))
                    .addOnFailureListener(e -> onBackupsFolderCreateFailed(e));
        }
    }

    /**
     * Called after the backups folder is created.
     */
    private void notifyBackupsFolderCreated(DriveFolder backupsFolder) {
        if (backupsCreatedListener != null) {
            backupsCreatedListener.onCreateBackupsFolder(backupsFolder);
        }
    }

    private void onBackupsFolderCreateFailed(Exception e) {
        // A null folder signals that creation failed.
        if (backupsCreatedListener != null) {
            backupsCreatedListener.onCreateBackupsFolder(null);
        }
    }

    /**
     * Uploads all local backup files to the given backups folder.
     */
    public void uploadBackups(DriveResourceClient driveClient, DriveId backupsFolderId) {
        if (!paused) {
            // Every entry in the local backups folder is uploaded. Each file gets its own Drive
            // task chain, and all chains start in parallel; a file that cannot be opened fails in
            // uploadBackupFile and counts as failed.
            File[] monitoBackups = new File(AppStorage.getRootPath() + "/backups/").listFiles();
            // listFiles returns null when the backups folder is missing or unreadable, which counts
            // as an empty folder: it reports 0 successes and 0 failures at once.
            if (monitoBackups != null && monitoBackups.length > 0) {
                // The bar starts at 0 of the file count, and each completion, success or failure,
                // advances it by one.
                showProgressNotification(R.string.preparing_backups_for_uploading, monitoBackups.length, true);
                // These counters belong to this batch alone; each uploadBackups call makes fresh
                // ones, so overlapping batches do not mix counts.
                AtomicInteger processedBackupCount = new AtomicInteger();
                AtomicInteger successfulBackupCount = new AtomicInteger();
                AtomicInteger failedBackupCount = new AtomicInteger();
                // Example: with 3 files of which one fails, the callbacks take the processed count
                // to 1, 2 and 3 in whatever order the uploads finish, and only the callback that
                // reaches 3 reports (2, 1).
                for (File backupFile : monitoBackups) {
                    Task<DriveContents> createContentsTask = driveClient.createContents();
                    // whenAll is used so the continuation runs after the contents task completes
                    // even if it failed; getResult in uploadBackupFile then throws, and the upload
                    // is reported as failed.
                    Task<DriveFile> task = Tasks.whenAll(createContentsTask)
                            .continueWithTask(whenAllTask -> {
                                return uploadBackupFile(backupsFolderId, createContentsTask, backupFile, driveClient, whenAllTask);
                            });
                    task.addOnSuccessListener(driveFile -> onBackupUploaded(backupFile, monitoBackups, processedBackupCount, successfulBackupCount,
                        failedBackupCount, driveFile))
                        .addOnFailureListener(e -> onBackupUploadFailed(monitoBackups, processedBackupCount, failedBackupCount,
                            successfulBackupCount, e));
                }
            } else {
                if (backupsUploadListener != null) {
                    backupsUploadListener.onBackupsUploadFinished(0, 0);
                }
            }
        }
    }

    private Task<DriveFile> uploadBackupFile(DriveId backupsFolderId,
                                             Task<DriveContents> createContentsTask,
                                             File backupFile,
                                             DriveResourceClient driveClient,
                                             Task<Void> whenAllTask) throws IOException {
        DriveFolder backupsFolderDrive = backupsFolderId.asDriveFolder();
        // getResult throws when createContents failed; that fails this chain and sends the file to
        // onBackupUploadFailed.
        DriveContents contents = createContentsTask.getResult();
        try {
            try (FileInputStream fis = new FileInputStream(backupFile);
                 OutputStream contentsStream = contents != null ? contents.getOutputStream() : null) {
                if (contentsStream != null) {
                    // Data is copied in 1024-byte chunks; a read or write error is logged and fails
                    // the upload, so no file is created on Drive and the local backup stays.
                    byte[] buf = new byte[1024];
                    int count;
                    while ((count = fis.read(buf)) != -1) {
                        contentsStream.write(buf, 0, count);
                    }
                }
            } catch (IOException e) {
                com.solvaria.Logger.logException(logTag + " Tasks.whenAll(createContentsTask)",
                        new Exception("Failed to write contents to file: " + backupFile.getName()));
                throw e;
            }
        } catch (NullPointerException e) {
            com.solvaria.Logger.log("NULL POINTER caught 526");
        }

        // The title is the local file name, and the local modified time is stored as the
        // last-viewed date. fetchBackupList sorts by that date and findBackupFile matches on it.
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(backupFile.getName())
                .setLastViewedByMeDate(new Date(backupFile.lastModified()))
                .setMimeType("application/octet-stream")
                .build();
        // The created file becomes the chain's result, so onBackupUploaded runs only after Drive
        // has accepted the file.
        return driveClient.createFile(backupsFolderDrive, changeSet, contents);
    }

    private void onBackupUploaded(File processedFile,
                                  File[] monitoBackups,
                                  AtomicInteger processedBackupCount,
                                  AtomicInteger successfulBackupCount,
                                  AtomicInteger failedBackupCount,
                                  DriveFile driveFile) {
        // A successful upload moves the backup: the local copy is deleted, so a later
        // uploadBackups call does not send it again. A failed delete is only logged, and the
        // upload still counts as a success.
        if (processedFile.exists() && !processedFile.delete()) {
            com.solvaria.Logger.logException(logTag + " driveFile.addOnSuccessListener",
                new Exception("Failed to delete file: " + processedFile.getName()));
        }
        // This call must come before the finish check, because updateProgressNotification is where
        // the processed counter is incremented.
        updateProgressNotification(monitoBackups.length, processedBackupCount);
        successfulBackupCount.addAndGet(1);
        if (processedBackupCount.get() == monitoBackups.length
                && backupsUploadListener != null) {
            backupsUploadListener.onBackupsUploadFinished(successfulBackupCount.get(), failedBackupCount.get());
        }
    }

    private void onBackupUploadFailed(File[] monitoBackups,
                                      AtomicInteger processedBackupCount,
                                      AtomicInteger failedBackupCount,
                                      AtomicInteger successfulBackupCount,
                                      Exception e) {
        // Same order as the success path: advance the processed count, then tally the failure. The
        // local file is kept, so a later upload sends it again.
        updateProgressNotification(monitoBackups.length, processedBackupCount);
        failedBackupCount.addAndGet(1);
        if (processedBackupCount.get() == monitoBackups.length
                && backupsUploadListener != null) {
            backupsUploadListener.onBackupsUploadFinished(successfulBackupCount.get(), failedBackupCount.get());
        }
    }

    /**
     * Checks if the monito_images folder exists inside the given folder.
     */
    public void checkImagesFolder(DriveResourceClient driveClient, DriveFolder monitoFolder) {
        if (!paused) {
            // Same query and reporting scheme as checkBackupsFolder, looking for "monito_images"
            // instead.
            Task<MetadataBuffer> task = driveClient.queryChildren(monitoFolder,
                    new Query.Builder()
                            .addFilter(Filters.eq(SearchableField.TITLE, "monito_images"))
                            .addFilter(Filters.eq(SearchableField.TRASHED, false))
                            .build());
            task.addOnSuccessListener(metadataBuffer -> handleImagesFolderQuery(metadataBuffer))
                    .addOnFailureListener(e -> onImagesFolderQueryFailed(e));
        }
    }

    private void handleImagesFolderQuery(MetadataBuffer metadataBuffer) {
        int folderCount = metadataBuffer.getCount();
        switch (folderCount) {
            case 1:
                if (imagesFolderListener != null) {
                    imagesFolderListener.onImagesFolderExists(folderCount, metadataBuffer.get(0).getDriveId());
                }
                break;
            case 0:
            default:
                if (imagesFolderListener != null) {
                    imagesFolderListener.onImagesFolderExists(folderCount, null);
                }
                break;
        }
    }

    private void onImagesFolderQueryFailed(Exception e) {
        if (imagesFolderListener != null) {
            imagesFolderListener.onImagesFolderExists(-1, null);
        }
    }

    /**
     * Creates the monito_images folder inside the given folder.
     */
    public void createImagesFolder(DriveResourceClient driveClient, DriveFolder monitoFolder) {
        if (!paused) {
            Task<DriveFolder> task = driveClient.createFolder(monitoFolder,
                    new MetadataChangeSet.Builder()
                            .setTitle("monito_images")
                            .setMimeType("application/vnd.google-apps.folder")
                            .build());
            task.addOnSuccessListener(driveFolder -> notifyImagesFolderCreated(driveFolder))
                    .addOnFailureListener(e -> onImagesFolderCreateFailed(e));
        }
    }

    /**
     * Called after the images folder is created.
     */
    private void notifyImagesFolderCreated(DriveFolder imagesFolder) {
        if (imagesCreatedListener != null) {
            imagesCreatedListener.onCreateImagesFolder(imagesFolder);
        }
    }

    private void onImagesFolderCreateFailed(Exception e) {
        if (imagesCreatedListener != null) {
            imagesCreatedListener.onCreateImagesFolder(null);
        }
    }

    /**
     * Reports the names of the files that are not trashed in the given folder.
     */
    public void fetchImagesList(DriveResourceClient driveClient, DriveId imagesFolderId) {
        if (!paused) {
            // Lists every non-trashed child, not only images, with the newest last-viewed date
            // first. The titles serve uploadImages and downloadMissingImages as the set of names
            // already on Drive.
            SortOrder sortOrder = new SortOrder.Builder()
                    .addSortDescending(SortableField.LAST_VIEWED_BY_ME)
                    .build();
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TRASHED, false))
                    .setSortOrder(sortOrder)
                    .build();
            Task<MetadataBuffer> task = driveClient.queryChildren(imagesFolderId.asDriveFolder(), query);
            task.addOnSuccessListener(metadataBuffer -> reportImagesList(metadataBuffer))
                    .addOnFailureListener(e -> onImagesListFailed(e));
        }
    }

    private void reportImagesList(MetadataBuffer metadataBuffer) {
        // Only titles are kept; two Drive files with the same title appear twice in the list.
        ArrayList<String> fullImageList = new ArrayList<>();
        for (Metadata metadata : metadataBuffer) {
            fullImageList.add(metadata.getTitle());
        }
        if (imagesListListener != null) {
            imagesListListener.onImagesListReceived(fullImageList);
        }
    }

    private void onImagesListFailed(Exception e) {
        // null signals a failed query, distinct from an empty list for an empty folder.
        if (imagesListListener != null) {
            imagesListListener.onImagesListReceived(null);
        }
    }

    /**
     * Uploads the local images whose names are not in the given list.
     */
    public void uploadImages(DriveResourceClient driveClient, DriveId imagesFolderId, ArrayList<String> imagesList) {
        if (!paused) {
            File root = new File(AppStorage.getRootPath() + "/monito_images/");
            // listFiles returns null if the images folder does not exist, which counts as an empty
            // folder.
            File[] localImages = root.listFiles();
            ArrayList<File> monitoImages = new ArrayList<>(Arrays.asList(localImages != null ? localImages : new File[0]));
            ArrayList<File> commonImages = new ArrayList<>();
            if (imagesList != null && imagesList.size() > 0) {
                // Files are compared by name only, so a local file whose name is in imagesList is
                // skipped even if its contents differ from the Drive copy.
                for (File localFile : monitoImages) {
                    if (imagesList.contains(localFile.getName()))
                        commonImages.add(localFile);
                }
            }
            // Example: local a.jpg and b.jpg with imagesList [a.jpg] leave only b.jpg to upload. A
            // null or empty imagesList, such as the one sent after a failed list, leaves every
            // local image to upload.
            monitoImages.removeAll(commonImages);

            if (monitoImages.size() > 0) {
                showProgressNotification(R.string.preparing_images_for_uploading, monitoImages.size(), true);
                AtomicInteger processedImageCount = new AtomicInteger();
                AtomicInteger successfulImageCount = new AtomicInteger();
                AtomicInteger failedImageCount = new AtomicInteger();
                // Unlike backups, uploaded images stay on the device after success; the counters
                // and the finish report work the same way as in uploadBackups.
                for (File imageFile : monitoImages) {
                    Task<DriveContents> contentsTask = driveClient.createContents();
                    Task<DriveFile> task = Tasks.whenAll(contentsTask)
                            .continueWithTask(whenAllTask -> {
                                return uploadImageFile(imagesFolderId, contentsTask, imageFile, driveClient, whenAllTask);
                            });
                    task.addOnSuccessListener(driveFile -> onImageUploaded(monitoImages, processedImageCount, successfulImageCount,
                            failedImageCount, driveFile))
                            .addOnFailureListener(e -> onImageUploadFailed(monitoImages, processedImageCount, failedImageCount,
                                    successfulImageCount, e));
                }
            } else {
                if (imagesUploadListener != null) {
                    imagesUploadListener.onImagesUploadFinished(0, 0);
                }
            }
        }
    }

    private Task<DriveFile> uploadImageFile(
            DriveId imagesFolderId,
            Task<DriveContents> createContentsTask,
            File imageFile,
            DriveResourceClient driveClient,
            Task<Void> whenAllTask) throws IOException {
        // Same copy-then-create steps as uploadBackupFile. A contents or read failure fails this
        // chain and sends the image to onImageUploadFailed.
        DriveFolder imagesFolderDrive = imagesFolderId.asDriveFolder();
        DriveContents contents = createContentsTask.getResult();
        try {
            try (FileInputStream fis = new FileInputStream(imageFile);
                 OutputStream contentsStream = contents != null ? contents.getOutputStream() : null) {
                if (contentsStream != null) {
                    byte[] buf = new byte[1024];
                    int count;
                    while ((count = fis.read(buf)) != -1) {
                        contentsStream.write(buf, 0, count);
                    }
                }
            } catch (IOException e) {
                com.solvaria.Logger.logException(logTag + " Tasks.whenAll(createContentsTask)",
                        new Exception("Failed to write contents to file: " + imageFile.getName()));
                throw e;
            }
        } catch (NullPointerException e) {
            com.solvaria.Logger.log("NULL POINTER caught 630");
        }

        // Every file is labelled "image/jpeg" whatever its format. The last-viewed date taken from
        // the local modified time sets the order fetchImagesList returns.
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(imageFile.getName())
                .setLastViewedByMeDate(new Date(imageFile.lastModified()))
                .setMimeType("image/jpeg")
                .build();
        return driveClient.createFile(imagesFolderDrive, changeSet, contents);
    }

    private void onImageUploaded(ArrayList<File> monitoImages,
                                 AtomicInteger processedImageCount,
                                 AtomicInteger successfulImageCount,
                                 AtomicInteger failedImageCount,
                                 DriveFile driveFile) {
        // The uploaded file itself is not used; only the progress bar and the counts change.
        updateProgressNotification(monitoImages.size(), processedImageCount);
        successfulImageCount.addAndGet(1);
        if (processedImageCount.get() == monitoImages.size()
                && imagesUploadListener != null) {
            imagesUploadListener.onImagesUploadFinished(successfulImageCount.get(), failedImageCount.get());
        }
    }

    private void onImageUploadFailed(ArrayList<File> monitoImages,
                                     AtomicInteger processedImageCount,
                                     AtomicInteger failedImageCount,
                                     AtomicInteger successfulImageCount,
                                     Exception e) {
        updateProgressNotification(monitoImages.size(), processedImageCount);
        failedImageCount.addAndGet(1);
        if (processedImageCount.get() == monitoImages.size()
                && imagesUploadListener != null) {
            imagesUploadListener.onImagesUploadFinished(successfulImageCount.get(), failedImageCount.get());
        }
    }

    /**
     * Finds all files that are not trashed in the given folder.
     */
    public void fetchBackupList(DriveResourceClient driveClient, DriveId backupsFolderId) {
        if (!paused) {
            // Results come newest last-viewed date first. For files sent by uploadBackups, that
            // date is the backup's local modified time.
            SortOrder sortOrder = new SortOrder.Builder()
                    .addSortDescending(SortableField.LAST_VIEWED_BY_ME)
                    .build();
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TRASHED, false))
                    .setSortOrder(sortOrder)
                    .build();
            Task<MetadataBuffer> task = driveClient.queryChildren(backupsFolderId.asDriveFolder(), query);
            task.addOnSuccessListener(metadataBuffer -> reportBackupList(backupsFolderId, metadataBuffer))
                    .addOnFailureListener(e -> onBackupListFailed(e));
        }
    }

    private void reportBackupList(DriveId backupsFolderId, MetadataBuffer metadataBuffer) {
        // Each entry's location is the file's own id encoded as a string, the value that
        // identifies the file later; name, size and date come from the same metadata.
        ArrayList<DriveBackup> backupList = new ArrayList<>();
        for (Metadata metadata : metadataBuffer) {
            DriveBackup driveBackup = new DriveBackup();
            driveBackup.setName(metadata.getTitle());
            driveBackup.setSize(metadata.getFileSize());
            // Every entry gets the backups folder's id, not the id of the file itself.
            driveBackup.setFolderId(backupsFolderId);
            driveBackup.setModifiedDate(metadata.getLastViewedByMeDate());
            driveBackup.setLocation(metadata.getDriveId().encodeToString());
            backupList.add(driveBackup);
        }
        // The first entry, the backup with the newest date, is preselected. An empty folder gives
        // an empty list with nothing selected.
        if (backupList.size() > 0) {
            backupList.get(0).setSelected(true);
        }
        if (backupListListener != null) {
            backupListListener.onBackupListReceived(backupList);
        }
    }

    private void onBackupListFailed(Exception e) {
        if (backupListListener != null) {
            backupListListener.onBackupListReceived(null);
        }
    }

    /**
     * Downloads the images of the given list that are missing locally.
     */
    public void downloadMissingImages(DriveResourceClient driveClient, DriveId imagesFolderId, ArrayList<String> drivePics) {
        if (!paused) {
            File root = new File(AppStorage.getRootPath() + "/monito_images/");
            // listFiles returns null when the folder is missing, which counts as an empty folder.
            File[] localImages = root.listFiles();
            // A missing images folder counts as empty, so every name in drivePics is downloaded.
            ArrayList<File> monitoImages = new ArrayList<>(Arrays.asList(localImages != null ? localImages : new File[0]));
            ArrayList<String> monitoImagesNames = new ArrayList<>();
            // Names are gathered once so that each Drive name can be checked against this list.
            for (File img : monitoImages) {
                monitoImagesNames.add(img.getName());
            }
            ArrayList<String> picsToDownload = new ArrayList<>();
            // Example: drivePics [a.jpg, b.jpg, c.jpg] with a.jpg on the device leaves b.jpg and
            // c.jpg, each fetched by its own query below. A null or empty drivePics means nothing
            // to download and an immediate (0, 0) report.
            if (drivePics != null && drivePics.size() > 0) {
                for (String imgName : drivePics) {
                    if (!monitoImagesNames.contains(imgName))
                        picsToDownload.add(imgName);
                }
            }
            if (picsToDownload.size() > 0) {
                showProgressNotification(R.string.downloading_images_from_drive, picsToDownload.size(), true);
                AtomicInteger processedImageCount = new AtomicInteger();
                AtomicInteger successfulImageCount = new AtomicInteger();
                AtomicInteger failedImageCount = new AtomicInteger();
                for (String userImage : picsToDownload) {
                    // Each missing name is looked up again by exact title in the images folder;
                    // every lookup ends in either a success or a failure count, so the batch
                    // finish report can fire.
                    Query query = new Query.Builder()
                            .addFilter(Filters.eq(SearchableField.TRASHED, false))
                            .addFilter(Filters.eq(SearchableField.TITLE, userImage))
                            .build();
                    Task<MetadataBuffer> task = driveClient.queryChildren(imagesFolderId.asDriveFolder(), query);
                    task.addOnSuccessListener(metadataBuffer -> downloadImages(driveClient, picsToDownload, processedImageCount, successfulImageCount,
                            failedImageCount, metadataBuffer))
                        .addOnFailureListener(e -> onImageDownloadFailed(picsToDownload, processedImageCount, failedImageCount,
                            successfulImageCount, e));
                }
            } else {
                if (downloadImageListener != null) {
                    downloadImageListener.onDownloadImageFinished(0, 0);
                }
            }
        }
    }

    private void downloadImages(DriveResourceClient driveClient,
                                ArrayList<String> picsToDownload,
                                AtomicInteger processedImageCount,
                                AtomicInteger successfulImageCount,
                                AtomicInteger failedImageCount,
                                MetadataBuffer metadataBuffer) {
        // When the name query finds nothing, the image counts as failed, so the finish callback for
        // the whole batch still fires.
        if (metadataBuffer != null && metadataBuffer.getCount() > 0) {
            // If several files share the title, only the first match is downloaded.
            Task<DriveContents> task = driveClient.openFile(metadataBuffer.get(0).getDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY);
            // An open or write failure here counts the image as failed.
            task.continueWithTask(openTask -> {
                return downloadImage(metadataBuffer, picsToDownload, processedImageCount, successfulImageCount, failedImageCount,
                    driveClient, openTask);
            }).addOnFailureListener(e -> onImageDownloadFailed(picsToDownload, processedImageCount, failedImageCount,
                    successfulImageCount, e));
        } else {
            onImageDownloadFailed(picsToDownload, processedImageCount, failedImageCount, successfulImageCount,
                    new IOException("Image not found on Drive"));
        }
    }

    private Task<Void> downloadImage(
            MetadataBuffer metadataBuffer,
            ArrayList<String> picsToDownload,
            AtomicInteger processedImageCount,
            AtomicInteger successfulImageCount,
            AtomicInteger failedImageCount,
            DriveResourceClient driveClient,
            Task<DriveContents> task) throws IOException {
        // This runs after the file has been opened. If opening failed, getResult throws here,
        // which fails the chain and counts a failure through the listener added in downloadImages.
        DriveContents contents = task.getResult();
        File imagesDir = new File(AppStorage.getRootPath() + "/monito_images/");
        // The Drive title becomes the local file name, so it is checked before anything is
        // written.
        String imageName = metadataBuffer.get(0).getTitle();
        File destImage = new File(imagesDir, imageName);
        // A title such as "../a.jpg" resolves outside monito_images and is counted as a failure;
        // the opened contents are still discarded.
        if (!isInsideFolder(imagesDir, destImage)) {
            onImageDownloadFailed(picsToDownload, processedImageCount, failedImageCount, successfulImageCount,
                    new IOException("Invalid image file name: " + imageName));
            return driveClient.discardContents(contents);
        }
        // The whole image is read into memory before the local file is opened for writing, so a
        // failed read leaves no partial file.
        byte[] data = com.google.android.gms.common.util.IOUtils.readInputStreamFully(contents.getInputStream());
        // An existing local file with this name is overwritten.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destImage))) {
            bos.write(data);
        }
        // Progress and the success count advance only after the write has finished; an IOException
        // from writing fails the task and is counted as a failure instead.
        updateProgressNotification(picsToDownload.size(), processedImageCount);
        successfulImageCount.addAndGet(1);
        if (processedImageCount.get() == picsToDownload.size()
                && downloadImageListener != null) {
            downloadImageListener.onDownloadImageFinished(successfulImageCount.get(), failedImageCount.get());
        }
        // Discarding releases the read-only contents without changing the file on Drive.
        return driveClient.discardContents(contents);
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Both paths are made canonical, which resolves ".." and symbolic links. The trailing
        // separator keeps a sibling with a longer name from passing: "/r/monito_images2/x" does
        // not start with "/r/monito_images/".
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    private void onImageDownloadFailed(ArrayList<String> picsToDownload,
                                       AtomicInteger processedImageCount,
                                       AtomicInteger failedImageCount,
                                       AtomicInteger successfulImageCount,
                                       Exception e) {
        // Shared by not-found, rejected-name, query and open failures. Whichever callback brings
        // the processed count to the batch size sends the finish report.
        updateProgressNotification(picsToDownload.size(), processedImageCount);
        failedImageCount.addAndGet(1);
        if (processedImageCount.get() == picsToDownload.size()
                && downloadImageListener != null) {
            downloadImageListener.onDownloadImageFinished(successfulImageCount.get(), failedImageCount.get());
        }
    }

    /**
     * Looks up a backup file by its name and modified date and restores it.
     */
    public void findBackupFile(DriveResourceClient driveClient, DriveFolder backupsFolder, String fileName, Date fileDate) {
        if (!paused) {
            // The name and the last-viewed date must both match exactly. reportBackupList exposes
            // that date as each entry's modified date, so passing it back from a DriveBackup finds
            // the same file.
            Task<MetadataBuffer> task = driveClient.queryChildren(backupsFolder,
                    new Query.Builder()
                            .addFilter(Filters.eq(SearchableField.TRASHED, false))
                            .addFilter(Filters.eq(SearchableField.TITLE, fileName))
                            .addFilter(Filters.eq(SearchableField.LAST_VIEWED_BY_ME, fileDate))
                            .build());
            task.addOnSuccessListener(metadataBuffer -> openBackupForRestore(driveClient, metadataBuffer))
                    .addOnFailureListener(e -> onRestoreFailed(e));
        }
    }

    /**
     * 2nd to last step for the restore.
     */
    private void openBackupForRestore(DriveResourceClient driveClient, MetadataBuffer metadataBuffer) {
        // An empty result, or a failure to open or restore the backup, reports a failed restore.
        if (metadataBuffer != null && metadataBuffer.getCount() > 0) {
            // If several files match, the first one is restored.
            Task<DriveContents> task = driveClient.openFile(metadataBuffer.get(0).getDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY);
            task.continueWithTask(openTask -> {
                return restoreBackup(driveClient, openTask);
            }).addOnFailureListener(e -> onRestoreFailed(e));
        } else {
            onRestoreFailed(new IOException("Backup not found on Drive"));
        }
    }

    /**
     * Last step for the restore.
     */
    private Task<Void> restoreBackup(DriveResourceClient driveClient, Task<DriveContents> task) throws IOException {
        // A failed open makes getResult throw here, which fails the task and reports false through
        // onRestoreFailed.
        DriveContents contents = task.getResult();
        boolean result;
        // The stream is closed after restoring even if the restorer throws; such an exception fails
        // the task, which reports a failed restore.
        try (InputStream input = contents.getInputStream()) {
            // DatabaseRestorer reads the Drive stream, and its boolean result goes to the listener
            // unchanged.
            result = new DatabaseRestorer(context).restoreFromStream(input);
        }
        if (restoreListener != null) {
            restoreListener.onDownloadAndRestoreFinished(result);
        }
        // The listener hears the result before the contents are discarded.
        return driveClient.discardContents(contents);
    }

    private void onRestoreFailed(Exception e) {
        if (restoreListener != null) {
            restoreListener.onDownloadAndRestoreFinished(false);
        }
    }

    public void deleteFile (DriveResourceClient driveClient, DriveId driveId) {
        // Deletes the item with the given id, file or folder. Unlike the other Drive operations
        // here, this runs even while paused.
        Task<Void> task = driveClient.delete(driveId.asDriveResource());
        task.addOnSuccessListener(aVoid -> onDeleteFileSucceeded(aVoid)).addOnFailureListener(e -> onDeleteFileFailed(e));
    }

    private void onDeleteFileSucceeded(Void aVoid) {
        if (deleteFileListener != null) {
            deleteFileListener.onDeleteFileFinished(true);
        }
    }

    private void onDeleteFileFailed(Exception e) {
        if (deleteFileListener != null) {
            deleteFileListener.onDeleteFileFinished(false);
        }
    }

    public static boolean schedulePeriodicUpload(Context context) {
        boolean scheduled = false;
        // Needs no manager instance. It returns false and schedules nothing when Google Play
        // services are unavailable.
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
        int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            // The period is in seconds, so UpdateCheckerService runs about hourly.
            // setUpdateCurrent replaces an earlier task with the same tag instead of adding a
            // second, and setPersisted keeps the task across reboots.
            PeriodicTask task = new PeriodicTask.Builder()
                    .setService(UpdateCheckerService.class)
                    .setPeriod(3600L)
                    .setTag("TagTaskUploadBackups")
                    .setRequiredNetwork(0)
                    .setRequiresCharging(false)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .build();
            gcmNetworkManager.schedule(task);
            scheduled = true;
        }
        return scheduled;
    }

    private void updateProgressNotification(int imagesListSize, AtomicInteger processedImageCount) {
        // Advances the batch's processed counter by one and shows the new value; for example, the
        // third of 5 items shows "3/5". Each batch callback calls this once before its finish
        // check, and that check relies on the increment.
        notificationBuilder.setProgress(imagesListSize, processedImageCount.addAndGet(1), false)
                .setContentText(processedImageCount.get() + "/" + imagesListSize);
        notificationManager.notify(6, notificationBuilder.build());
    }

    public void setSyncListener(SyncCompletedListener syncListener) {
        // Like every setter below, this replaces the current listener; passing null stops the
        // reports.
        this.syncListener = syncListener;
    }

    public void setMonitoFolderListener(MonitoFolderExistsListener monitoFolderListener) {
        this.monitoFolderListener = monitoFolderListener;
    }

    public void setBackupsFolderListener(BackupsFolderExistsListener backupsFolderListener) {
        this.backupsFolderListener = backupsFolderListener;
    }

    public void setBackupsCreatedListener(BackupsFolderCreatedListener backupsCreatedListener) {
        this.backupsCreatedListener = backupsCreatedListener;
    }

    public void setImagesFolderListener(ImagesFolderExistsListener imagesFolderListener) {
        this.imagesFolderListener = imagesFolderListener;
    }

    public void setImagesCreatedListener(ImagesFolderCreatedListener imagesCreatedListener) {
        this.imagesCreatedListener = imagesCreatedListener;
    }

    public void setMonitoCreatedListener(MonitoFolderCreatedListener monitoCreatedListener) {
        this.monitoCreatedListener = monitoCreatedListener;
    }

    public void setBackupsUploadListener(BackupsUploadListener backupsUploadListener) {
        this.backupsUploadListener = backupsUploadListener;
    }

    public void setImagesListListener(ImagesListListener imagesListListener) {
        this.imagesListListener = imagesListListener;
    }

    public void setImagesUploadListener(ImagesUploadListener imagesUploadListener) {
        this.imagesUploadListener = imagesUploadListener;
    }

    public void setBackupListListener(BackupListListener backupListListener) {
        this.backupListListener = backupListListener;
    }

    public void setRestoreListener(DownloadAndRestoreListener restoreListener) {
        this.restoreListener = restoreListener;
    }

    public void setDownloadImageListener(DownloadImageListener downloadImageListener) {
        this.downloadImageListener = downloadImageListener;
    }

    public void setDeleteFileListener(DeleteFileListener deleteFileListener) {
        this.deleteFileListener = deleteFileListener;
    }

    /**
     * errorCode is -1 on success and on the status handled as success; other failures carry the
     * Drive status code, including unknown ones.
     */
    public interface SyncCompletedListener {
        /**
         * Callback that will be triggered when the sync operation is finished.
         * @param success True if the operation succeeded, false otherwise.
         * @param errorMessage A message describing the error in case of failure. Can be null.
         * @param errorCode The error code in case of failure. Can be -1.
         */
        void onSyncCompleted(boolean success, String errorMessage, int errorCode);
    }

    /**
     * A count of 1 comes with an id, while 0 or more than 1 come with null.
     */
    public interface MonitoFolderExistsListener {
        /**
         * Callback that will be triggered when Monito folder existence query is finished.
         * 
         * @param folderCount number of matching folders, -1 on failure
         * @param existingMonitoFolderId existing folder id
         */
        void onMonitoFolderExists(int folderCount, DriveId existingMonitoFolderId);
    }

    public interface BackupsFolderExistsListener {
        /**
         * Callback that will be triggered when backups folder existence query is finished.
         *
         * @param folderCount number of matching folders, -1 on failure
         * @param backupsFolderId existing folder id
         */
        void onBackupsFolderExists(int folderCount, DriveId backupsFolderId);
    }

    public interface ImagesFolderExistsListener {
        /**
         * Callback that will be triggered when images folder existence query is finished.
         *
         * @param folderCount number of matching folders, -1 on failure
         * @param imagesFolderId existing folder id
         */
        void onImagesFolderExists(int folderCount, DriveId imagesFolderId);
    }

    /**
     * createdFolder is null when creation failed.
     */
    public interface BackupsFolderCreatedListener {
        /**
         * Callback that will be triggered when backups folder creation is finished.
         *
         * @param createdFolder the created folder
         */
        void onCreateBackupsFolder(DriveFolder createdFolder);
    }

    /**
     * createdFolder is null when creation failed.
     */
    public interface ImagesFolderCreatedListener {
        /**
         * Callback that will be triggered when images folder creation is finished.
         *
         * @param createdFolder the created folder
         */
        void onCreateImagesFolder(DriveFolder createdFolder);
    }

    /**
     * createdFolder is null when creation failed.
     */
    public interface MonitoFolderCreatedListener {
        /**
         * Callback that will be triggered when Monito folder creation is finished.
         *
         * @param createdFolder the created folder
         */
        void onCreateMonitoFolder(DriveFolder createdFolder);
    }

    public interface ImagesListListener {
        /**
         * Callback that will be triggered when image list reporting is finished.
         * 
         * @param fullImageList A list with the file names found in the Drive folder,
         *                      null on failure.
         */
        void onImagesListReceived(ArrayList<String> fullImageList);
    }

    /**
     * successCount plus failCount equals the number of files in the batch; (0, 0) means the local
     * backups folder had nothing to upload.
     */
    public interface BackupsUploadListener {
        /**
         * Callback that will be triggered when upload backups finishes.
         */
        void onBackupsUploadFinished(int successCount, int failCount);
    }

    /**
     * (0, 0) means there were no local images, or every one was already on Drive by name.
     */
    public interface ImagesUploadListener {
        /**
         * Callback that will be triggered when upload finishes.
         */
        void onImagesUploadFinished(int successCount, int failCount);
    }

    /**
     * The list comes newest first with the first entry selected; it is null when the query failed.
     */
    public interface BackupListListener {
        /**
         * Callback that will be triggered when reading Drive backup list finishes.
         *
         * @param backupList DriveBackup array
         */
        void onBackupListReceived(ArrayList<DriveBackup> backupList);
    }

    /**
     * Also false when no backup matched the name and date.
     */
    public interface DownloadAndRestoreListener {
        /**
         * Callback that will be triggered when backup download and database restore finishes.
         * 
         * @param successful True if restore and download were successful, false otherwise
         */
        void onDownloadAndRestoreFinished(boolean successful);
    }

    /**
     * failCount includes images not found on Drive and names rejected for resolving outside the
     * images folder.
     */
    public interface DownloadImageListener {
        /**
         * Callback that will be triggered when download image finishes.
         */
        void onDownloadImageFinished(int successCount, int failCount);
    }

    /**
     * Reports only success or failure, with no id, so a caller running several deletes at once
     * cannot tell which one finished.
     */
    public interface DeleteFileListener {
        /**
         * Callback that will be triggered when delete file finishes.
         */
        void onDeleteFileFinished(boolean successful);
    }
}
