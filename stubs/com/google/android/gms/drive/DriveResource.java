// Stand-in for com.google.android.gms.drive.DriveResource (Google Play services Drive API, not
// served): a file or folder of the local drive, known by its DriveId. The app gets one from
// DriveId.asDriveResource() and passes it to DriveResourceClient.delete.
package com.google.android.gms.drive;

public class DriveResource {

    final DriveId id;

    DriveResource(DriveId id) {
        this.id = id;
    }
}
