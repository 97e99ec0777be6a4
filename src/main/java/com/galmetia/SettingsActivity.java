package com.galmetia;

import com.galmetia.utils.AppHelpers;
import com.solvaria.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SettingsActivity extends CustomActivity {

    /**
     * Writes an encrypted copy of the database that DatabaseRestorer can restore. Returns whether
     * the copy was written.
     */
    public static boolean backupDatabase(File currentDb, File backupFile) {
        try {
            byte[] plain = new byte[(int) currentDb.length()];
            try (FileInputStream in = new FileInputStream(currentDb)) {
                int read = 0;
                while (read < plain.length) {
                    int n = in.read(plain, read, plain.length - read);
                    if (n < 0) break;
                    read += n;
                }
            }
            byte[] encrypted = AppHelpers.encryptAes(new StringBuilder("BACKUP_ENCRYPTION_KEY_PLACEHOLDER").reverse().toString(), plain);
            File folder = backupFile.getParentFile();
            if (folder != null && !folder.exists() && !folder.mkdirs()) return false;
            try (FileOutputStream out = new FileOutputStream(backupFile)) {
                out.write(encrypted);
            }
            return true;
        } catch (Exception e) {
            Logger.logException("SettingsActivity backupDatabase", e);
            return false;
        }
    }
}
