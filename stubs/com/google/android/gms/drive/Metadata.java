// Stand-in for com.google.android.gms.drive.Metadata (Google Play services Drive API, not served):
// a snapshot of one item of the local drive. getFileSize is 0 for folders; getLastViewedByMeDate is
// the item's date (the one given at creation, which the app sets from the local file's time; the
// file time for items put into the drive folder by hand); isTrashed is read by queries.
package com.google.android.gms.drive;

import java.util.Date;

public final class Metadata {

    private final DriveId driveId;
    private final String title;
    private final long size;
    private final long date;
    private final boolean trashed;

    Metadata(DriveId driveId, String title, long size, long date, boolean trashed) {
        this.driveId = driveId;
        this.title = title;
        this.size = size;
        this.date = date;
        this.trashed = trashed;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public long getFileSize() {
        return size;
    }

    public Date getLastViewedByMeDate() {
        // Never null here; the real call gives null for never-viewed items.
        return new Date(date);
    }

    public String getTitle() {
        return title;
    }

    public boolean isTrashed() {
        return trashed;
    }
}
