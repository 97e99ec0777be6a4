// Stand-in for com.google.android.gms.drive.DriveResourceClient (Google Play services Drive API, not
// served). It works on the local drive folder of LocalDrive. queryChildren finds the folder's direct
// children (files and folders), createFile with null contents makes an empty file, openFile only
// supports DriveFile.MODE_READ_ONLY, and delete removes files, and folders with everything in them.
// Every call does its work at once and returns a completed com.google.android.gms.tasks.Task
// (failed on any error); listeners added to it run on the main looper, as with the real client.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public final class DriveResourceClient {

    private final LocalDrive drive;

    DriveResourceClient(LocalDrive drive) {
        this.drive = drive;
    }

    public Task<DriveFolder> getRootFolder() {
        return run(() -> new DriveFolder(drive.rootId()));
    }

    public Task<DriveContents> createContents() {
        return run(() -> drive.newContents());
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return run(() -> new MetadataBuffer(query.apply(drive.children(folder.id))));
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changes) {
        return run(() -> new DriveFolder(drive.createFolder(parent.id, changes)));
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changes, DriveContents contents) {
        return run(() -> new DriveFile(drive.createFile(parent.id, changes, contents)));
    }

    public Task<DriveContents> openFile(DriveFile file, int mode) {
        return run(() -> {
            // The real client also opens files with MODE_WRITE_ONLY and MODE_READ_WRITE; here
            // those fail the task.
            if (mode != DriveFile.MODE_READ_ONLY) {
                throw new IllegalArgumentException("Only read-only opening is supported, not mode " + mode);
            }
            return drive.open(file.id);
        });
    }

    public Task<Void> discardContents(DriveContents contents) {
        return run(() -> {
            contents.discard();
            return null;
        });
    }

    public Task<Void> delete(DriveResource resource) {
        return run(() -> {
            drive.delete(resource.id);
            return null;
        });
    }

    private static <T> Task<T> run(Callable<T> work) {
        try {
            return Tasks.forResult(work.call());
        } catch (Exception ex) {
            return Tasks.forException(ex);
        }
    }
}
