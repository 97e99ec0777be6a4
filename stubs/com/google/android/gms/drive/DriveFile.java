// Stand-in for com.google.android.gms.drive.DriveFile (Google Play services Drive API, not served):
// a file of the local drive.
package com.google.android.gms.drive;

public final class DriveFile extends DriveResource {

    public static final int MODE_READ_ONLY = 268435456;

    DriveFile(DriveId id) {
        super(id);
    }
}
