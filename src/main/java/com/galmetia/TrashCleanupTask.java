/*
 * Background task that removes trash rows whose trash_deleted_on date falls before a cutoff set
 * seven days back from now. The context is held weakly, and if it has already been collected,
 * nothing is done. Each row is read, its date is parsed, and matching rows are deleted one at a
 * time.
 */
package com.galmetia;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class TrashCleanupTask extends AsyncTask<Void, Void, Void> {
    /**
     * A weak reference, so a pending task does not keep a finished activity in memory.
     */
    private final WeakReference<Context> contextRef;

    TrashCleanupTask(Context context) {
        this.contextRef  = new WeakReference<Context>(context);
    }
    @Override
    protected Void doInBackground(Void... params) {
        try {
            final Context context = contextRef.get();
            if (context != null) {
                // Entries deleted more than seven days ago are removed from the trash
                Calendar cutoffCal = Calendar.getInstance();
                Date currentDate = cutoffCal.getTime();
                cutoffCal.setTime(currentDate);
                // The cutoff keeps the current time of day, while parsed dates fall at midnight.
                // Example: run on day 10 at 15:00, the cutoff is day 3 at 15:00, so a row dated
                // day 3 is deleted and one dated day 4 is kept.
                cutoffCal.add(Calendar.DAY_OF_YEAR, -7);
                DatabaseHandler db = new DatabaseHandler(context);

                String cleanupQuery = "select trash_id, trash_deleted_on from trash";
                Cursor cursor = db.executeQuery(cleanupQuery);
                while (cursor.moveToNext()) {
                    int trashId = cursor.getInt(0);
                    String deletedDateStr = cursor.getString(1);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    // A date that cannot be parsed throws, which ends the loop; later rows are
                    // checked on a later run.
                    Date deletedDate = sdf.parse(deletedDateStr);
                    Calendar deletedCal = Calendar.getInstance();
                    deletedCal.setTime(deletedDate);
                    if (deletedCal.before(cutoffCal)) {
                        db.executeNonQuery("delete from trash where trash_id = " + trashId);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("FilteredRecordActivity onCreate()", e);
        }
        return null;
    }
}
