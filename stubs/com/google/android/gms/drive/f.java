// Stand-in for com.google.android.gms.drive.DriveFile (Google Play services Drive API, not served;
// the app calls it by its obfuscated name f): a file of the local drive.
package com.google.android.gms.drive;

public final class f extends DriveResource {

    f(DriveId id) {
        super(id);
    }
}
