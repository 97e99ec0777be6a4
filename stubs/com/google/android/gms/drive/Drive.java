// Stand-in for com.google.android.gms.drive.Drive (Google Play services Drive API, not served),
// written from the app's callers. The "drive" is a local folder (see LocalDrive): by default
// <files dir>/drive, or the folder named by the system property "gms.drive.root".
// It offers the two Drive scopes (SCOPE_FILE, SCOPE_APPFOLDER), the DriveClient and the
// DriveResourceClient.
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient(new LocalDrive(context), account);
    }

    public static DriveResourceClient getDriveResourceClient(Activity activity, GoogleSignInAccount account) {
        return new DriveResourceClient(new LocalDrive(activity));
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(new LocalDrive(context));
    }
}
