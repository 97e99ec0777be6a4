/*
 * Exercises the trash screen on rows inserted straight into the trash table: restoring one record,
 * deleting another for good together with its image, returning to the main screen, and the cleanup
 * of old rows when auto delete is on. setUp clears MainActivity's static period, builds the main
 * screen and opens a second handle on the same database file, which addTrash writes through and
 * count reads back. openRow lays out the list, taps a row and returns the dialog it shows. Every
 * inserted row has amount 9.5, category 4 and today's record date, so only the deletion date and
 * image path vary.
 */
package com.galmetia;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;

import com.galmetia.managers.Preferences.AutoDeletePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrashActivityTest {
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private MainActivity main;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // The period fields are static and would carry over from another test
        MainActivity.startDate = null;
        MainActivity.endDate = null;
        // The trash rows inserted later rely on the app's tables existing once MainActivity has
        // been set up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = RuntimeEnvironment.getApplication().openOrCreateDatabase("MonitoDB.sqlite", 0, null);
    }

    private void addTrash(int id, String comment, String imgPath, String deletedOn) {
        // Rows are marked as not auto added; imgPath may be null, stored as NULL in
        // trash_img_path.
        db.execSQL("insert into trash (trash_id, trash_comment, trash_amount, trash_date, trash_cat_id, trash_deleted_on, trash_is_auto_added, trash_img_path) values (?, ?, '9.5', ?, 4, ?, 0, ?)",
                new Object[]{id, comment, sdf.format(new Date()), deletedOn, imgPath});
    }

    private int count(String sql) {
        // try-with-resources closes the cursor even if the read fails.
        try (Cursor c = db.rawQuery(sql, null)) {
            // Callers pass count(*) queries, which always return exactly one row.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private Dialog openRow(TrashActivity trash, int position) {
        // Runs pending layout so the row has a view holder to click.
        shadowOf(getMainLooper()).idle();
        RecyclerView list = trash.findViewById(R.id.listTrash);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.linearLayoutActualData).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void restoreOneDeleteOtherAndGoBack() throws Exception {
        // A real file in the app's files directory, so its removal on permanent delete can be
        // checked.
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        assertTrue(image.createNewFile());
        addTrash(41, "old photo", image.getAbsolutePath(), sdf.format(new Date()));
        addTrash(42, "lunch", null, sdf.format(new Date()));

        ((NavigationView) main.findViewById(R.id.mainNavigationView)).getMenu().performIdentifierAction(R.id.navMenuItemTrash, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TrashActivity.class.getName(), intent.getComponent().getClassName());
        // Leaving through the drawer finishes the main screen.
        assertTrue(main.isFinishing());
        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class, intent).setup().get();
        RecyclerView list = trash.findViewById(R.id.listTrash);
        assertEquals(2, list.getAdapter().getItemCount());

        // Newest id first: restore record 42, which comes back in main under its id
        Dialog dialog = openRow(trash, 0);
        dialog.findViewById(R.id.radioRestore).performClick();
        dialog.findViewById(R.id.btnSubmit).performClick();
        assertFalse(dialog.isShowing());
        // Back in main under id 42 with category 4; ifnull treats a NULL or empty image path
        // alike, since this row never had one.
        assertEquals(1, count("select count(*) from main where id = 42 and comment = 'lunch' and cat_id = 4 and ifnull(img_path, '') = ''"));
        assertEquals(0, count("select count(*) from trash where trash_id = 42"));
        // The restored row leaves the list, so record 41 moves to position 0.
        assertEquals(1, list.getAdapter().getItemCount());

        // Delete record 41 for good together with its image
        dialog = openRow(trash, 0);
        dialog.findViewById(R.id.checkboxTrashDialog).performClick();
        dialog.findViewById(R.id.btnSubmit).performClick();
        // The image file on disk is removed with the record.
        assertFalse(image.exists());
        assertEquals(0, count("select count(*) from trash"));
        // A permanent delete does not put the record back into main.
        assertEquals(0, count("select count(*) from main where id = 41"));
        assertEquals(0, list.getAdapter().getItemCount());

        trash.onBackPressed();
        // Back leads to a freshly started main screen and finishes the trash screen.
        assertEquals(MainActivity.class.getName(), shadowOf(trash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(trash.isFinishing());
    }

    @Test
    public void cleanupOnStartRemovesRowsDeletedOverSevenDaysAgo() {
        Calendar cal = Calendar.getInstance();
        // Minus 8 days from today: row 51 was deleted eight days ago.
        cal.add(Calendar.DATE, -8);
        addTrash(51, "eight days", null, sdf.format(cal.getTime()));
        // Plus 7 from there is one day ago, so row 52 stays within the seven-day limit.
        cal.add(Calendar.DATE, 7);
        addTrash(52, "one day", null, sdf.format(cal.getTime()));

        AutoDeletePrefs.setAutoDelete(main, true);
        // Runs AsyncTask work inline on the calling thread, so the cleanup has finished before the
        // next line returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new main screen start is what triggers the cleanup, now with auto delete on.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, count("select count(*) from trash where trash_id = 51"));
        assertEquals(1, count("select count(*) from trash where trash_id = 52"));
    }
}
