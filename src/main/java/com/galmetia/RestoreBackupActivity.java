package com.galmetia;

public class RestoreBackupActivity extends CustomActivity {

    public void onBackupRestored(String message) {
    }
}
