package com.galmetia.utils;

import android.os.Environment;

/**
 * The app's folder on external storage, which holds the backups and monito_images folders and a
 * copy of the log.
 */
public class AppStorage {

    public static String getRootPath() {
        // No trailing slash; callers add the folder that follows, such as "/backups/".
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Monito";
    }

    /**
     * The kinds of list that TransactionListAdapter shows.
     */
    public enum ListType {
        TRANSACTION, FILTERED_TRANS, SEARCH, TRASH
    }
}
