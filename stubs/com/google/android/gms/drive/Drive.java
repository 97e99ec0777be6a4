// Stand-in for com.google.android.gms.drive.Drive (Google Play services Drive API, not served),
// written from the app's callers. The "drive" is a local folder (see LocalDrive): by default
// <files dir>/drive, or the folder named by the system property "gms.drive.root".
// Members under the names the callers use: the two Drive scopes (b: file scope, c: app folder
// scope), a(Context, account) = the DriveClient, a(Activity, account) and b(Context, account) = the
// DriveResourceClient (class j).
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Scope b = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope c = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    public static DriveClient a(Context context, GoogleSignInAccount account) {
        return new DriveClient(new LocalDrive(context), account);
    }

    public static j a(Activity activity, GoogleSignInAccount account) {
        return new j(new LocalDrive(activity));
    }

    public static j b(Context context, GoogleSignInAccount account) {
        return new j(new LocalDrive(context));
    }
}
