/*
 * Restores the app's SQLite database from an encrypted backup. restoreFromFile opens the backup
 * and hands its stream to restoreFromStream, which reads every byte, decrypts them with
 * AppHelpers.decryptAes and overwrites the live database file with the result. Both methods report
 * success as a boolean and log exceptions through Logger instead of throwing them.
 */
package com.galmetia.managers;

import android.content.Context;
import android.os.Environment;

import com.solvaria.Logger;
import com.galmetia.utils.AppHelpers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DatabaseRestorer {

    private final Context context;

    public DatabaseRestorer(Context context) {
        this.context = context;
    }

    /**
     * Returns false without logging when the file does not exist; try-with-resources closes the
     * input stream whether restoreFromStream returns or throws.
     */
    public boolean restoreFromFile(File backupDBFile) {
        if (backupDBFile.exists()) {
            try (FileInputStream fileInputStream = new FileInputStream(backupDBFile)) {
                return restoreFromStream(fileInputStream);
            } catch (Exception e) {
                Logger.logException("RestoreManager restoreDatabase(1):", e);
                return false;
            }
        }
        return false;
    }

    public boolean restoreFromStream(InputStream stream) {
        try {
            // Resolves the app's database file by name through the Context, so it is the same file
            // the app's database layer opens.
            File currentDB = new File(context.getDatabasePath("MonitoDB.sqlite").getAbsolutePath());

            File exportDir = Environment.getExternalStorageDirectory();
            // The restore only proceeds when the external storage root reports itself readable;
            // otherwise the method returns false and leaves the database untouched.
            if (exportDir.canRead()) {
                // Read and decrypt the input file:
                byte[] encryptedDBBytes = com.google.android.gms.common.util.IOUtils.readInputStreamFully(stream);
                // The key is built by reversing the literal at runtime, so a backup only decrypts
                // if it was encrypted with that same reversed string.
                byte[] decryptedDBBytes = AppHelpers.decryptAes(new StringBuilder("BACKUP_ENCRYPTION_KEY_PLACEHOLDER").reverse().toString(), encryptedDBBytes);

                // A null result from decryptAes counts as failure and nothing is written.
                if (decryptedDBBytes != null) {
                    // FileOutputStream truncates the existing database file, so the decrypted
                    // bytes replace it wholesale rather than merging with it.
                    try (BufferedOutputStream destination = new BufferedOutputStream(new FileOutputStream(currentDB))) {
                        destination.write(decryptedDBBytes);
                    }
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Logger.logException("RestoreManager restoreDatabase(2):", e);
        }
        return false;
    }

}
