// Stand-in for com.google.android.gms.drive.Metadata (Google Play services Drive API, not served;
// the app calls it by its obfuscated name l): a snapshot of one item of the local drive. Members
// under the names the callers use: a() = getDriveId, b() = getFileSize (0 for folders), c() = the
// item's date (the one given at creation, which the app sets from the local file's time; the file
// time for items put into the drive folder by hand), d() = getTitle; isTrashed is read by queries.
package com.google.android.gms.drive;

import java.util.Date;

public final class l {

    private final DriveId driveId;
    private final String title;
    private final long size;
    private final long date;
    private final boolean trashed;

    l(DriveId driveId, String title, long size, long date, boolean trashed) {
        this.driveId = driveId;
        this.title = title;
        this.size = size;
        this.date = date;
        this.trashed = trashed;
    }

    public DriveId a() {
        return driveId;
    }

    public long b() {
        return size;
    }

    public Date c() {
        return new Date(date);
    }

    public String d() {
        return title;
    }

    public boolean isTrashed() {
        return trashed;
    }
}
