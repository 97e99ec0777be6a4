// Stand-in for com.google.android.gms.drive.DriveFolder (Google Play services Drive API, not
// served; the app calls it by its obfuscated name g): a folder of the local drive.
package com.google.android.gms.drive;

public final class g extends DriveResource {

    g(DriveId id) {
        super(id);
    }
}
