// Stand-in for com.google.android.gms.drive.DriveResourceClient (Google Play services Drive API, not
// served; the app calls it by its obfuscated name j). It works on the local drive folder of
// LocalDrive. Members under the names the callers use:
//   a()                          getRootFolder
//   i()                          createContents
//   a(g folder, query.c query)   queryChildren (the folder's direct children, files and folders)
//   a(g parent, n changes)       createFolder
//   a(g parent, n changes, e c)  createFile (null contents make an empty file)
//   a(f file, int mode)          openFile (only 268435456 = read only)
//   a(e contents)                discardContents
//   a(DriveResource resource)    delete (files, and folders with everything in them)
// Every call does its work at once and returns a completed com.google.android.gms.tasks.Task
// (failed on any error); listeners added to it run on the main looper, as with the real client.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.c;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public final class j {

    private static final int MODE_READ_ONLY = 268435456;

    private final LocalDrive drive;

    j(LocalDrive drive) {
        this.drive = drive;
    }

    public Task<g> a() {
        return run(() -> new g(drive.rootId()));
    }

    public Task<e> i() {
        return run(() -> drive.newContents());
    }

    public Task<m> a(g folder, c query) {
        return run(() -> new m(query.apply(drive.children(folder.id))));
    }

    public Task<g> a(g parent, n changes) {
        return run(() -> new g(drive.createFolder(parent.id, changes)));
    }

    public Task<f> a(g parent, n changes, e contents) {
        return run(() -> new f(drive.createFile(parent.id, changes, contents)));
    }

    public Task<e> a(f file, int mode) {
        return run(() -> {
            if (mode != MODE_READ_ONLY) {
                throw new IllegalArgumentException("Only read-only opening is supported, not mode " + mode);
            }
            return drive.open(file.id);
        });
    }

    public Task<Void> a(e contents) {
        return run(() -> {
            contents.discard();
            return null;
        });
    }

    public Task<Void> a(DriveResource resource) {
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
