// Stand-in for com.google.android.gms.drive.DriveClient (Google Play services Drive API, not
// served). The app only calls requestSync(): it succeeds when the account has granted the
// Drive file scope and the local drive folder can be used; otherwise it fails with an ApiException
// whose status is SIGN_IN_REQUIRED (no account or scope) or NETWORK_ERROR (the drive folder cannot
// be created or is not a folder). The task is already complete; its listeners run on the main
// looper, as with the real client.
package com.google.android.gms.drive;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public final class DriveClient {

    private final LocalDrive drive;
    private final GoogleSignInAccount account;

    DriveClient(LocalDrive drive, GoogleSignInAccount account) {
        this.drive = drive;
        this.account = account;
    }

    public Task<Void> requestSync() {
        if (account == null || !account.getGrantedScopes().contains(Drive.SCOPE_FILE)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        try {
            drive.rootFolder();
        } catch (IOException ex) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, ex.getMessage())));
        }
        return Tasks.forResult(null);
    }
}
