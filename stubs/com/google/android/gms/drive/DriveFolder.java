// Stand-in for com.google.android.gms.drive.DriveFolder (Google Play services Drive API, not
// served): a folder of the local drive.
package com.google.android.gms.drive;

public final class DriveFolder extends DriveResource {

    DriveFolder(DriveId id) {
        super(id);
    }
}
