/*
 * Robolectric tests for MainActivity. startFresh clears the static period, then builds the
 * activity through a kept ActivityController so tests can recreate or pause it. column() returns
 * the first column of a query against the app database as strings. The tests cover the
 * first-launch state (restore prompt, current-month title, tables, built-in categories and
 * colors), restore after storage answers, choosing last month, refusing an incomplete custom
 * range, and the alerts list.
 */
package com.galmetia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetia.managers.Preferences.TimePeriodPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can recreate and pause the same activity rather than only reading it.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startFresh() {
        // The period is kept in statics that outlive one test in the same sandbox.
        MainActivity.startDate = null;
        MainActivity.endDate = null;
        // setup() drives the activity through create, start and resume; idling afterwards runs
        // what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    private List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        SQLiteDatabase db = activity.openOrCreateDatabase("MonitoDB.sqlite", 0, null);
        // try-with-resources closes the cursor; each row's first column is read as a string.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    @Test
    public void freshStartShowsThisMonthEmptyWithTablesAndBuiltInCategories() {
        assertNotNull(activity.findViewById(R.id.layoutRestoreBackup));
        // On a first launch the restore-backup layout must be visible.
        assertTrue(activity.findViewById(R.id.layoutRestoreBackup).isShown());
        Calendar now = Calendar.getInstance();
        String title = ((TextView) activity.findViewById(R.id.textViewToolbarTitle)).getText().toString();
        assertTrue(title, title.contains(String.valueOf(now.get(Calendar.YEAR))));
        // Code 1 is the period code expected right after launch; choosing last month gives 2 in
        // another test.
        assertEquals(1, TimePeriodPrefs.getTimePeriodCode(activity));

        List<String> tables = column("select name from sqlite_master where type='table'");
        // Each of these eight tables must exist.
        for (String table : new String[]{"meta", "main", "category", "trash", "recurrence", "color", "alert", "donation"})
            assertTrue(table, tables.contains(table));
        assertTrue(column("select cat_name from category").containsAll(
                java.util.Arrays.asList("Other expenses", "Other incomes", "Opening balance")));
        // Exactly 19 color rows must be seeded.
        assertEquals(19, column("select color_id from color").size());

        // The default period ends on this month's last day: a record on the first of next month is left out.
        Calendar nextMonth = Calendar.getInstance();
        // Setting the day to 1 before adding a month always lands on the first of next month.
        // Adding a month to 31 January instead would give the end of February, not 1 March.
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        java.text.SimpleDateFormat dbDate = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH);
        SQLiteDatabase db = activity.openOrCreateDatabase("MonitoDB.sqlite", 0, null);
        // cat_id 1 is used directly; the expense total below shows 12, so this record counts as an
        // expense.
        db.execSQL("insert into main (comment, amount, date, cat_id) values ('now', '12', ?, 1)", new Object[]{dbDate.format(now.getTime())});
        db.execSQL("insert into main (comment, amount, date, cat_id) values ('later', '500', ?, 1)", new Object[]{dbDate.format(nextMonth.getTime())});
        // recreate() builds a new activity that reloads the records, so controller.get() must be
        // called again for the new instance.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        activity = controller.get();
        assertEquals(1, ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.listTransactions)).getAdapter().getItemCount());
        // Only the "now" record is counted: one list item and an expense total of 12.00 in rupee
        // format, with the 500 record left out.
        assertEquals("₹ 12.00", ((TextView) activity.findViewById(R.id.textViewExpenseTotalLabel)).getText().toString());
    }

    @Test
    public void restoreFromEmptyScreenFollowsTheStorageAnswer() {
        // The app already asked for storage at startup; denying that request first means the next
        // request taken comes from the restore button.
        answerStorageRequest(PackageManager.PERMISSION_DENIED); // asked at the start
        activity.findViewById(R.id.buttonRestore).performClick();
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        // A granted answer must start RestoreBackupActivity.
        assertEquals(RestoreBackupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.buttonRestore).performClick();
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        // A denied answer starts nothing and shows the permission error snackbar.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.error_permission_required_to_restore_data), message.getText().toString());
    }

    /** Answers the last storage request as the system does, through the activity's result. */
    private void answerStorageRequest(int answer) {
        // The permission request is a started-for-result intent here; clearing the other started
        // activities leaves later checks seeing only what follows the answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer});
        // The result carries the permission names and grant results as extras, so the answer
        // reaches the activity as a permission result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void lastMonthSetsTitleAndStoredPeriod() {
        activity.findViewById(R.id.radioLastMonth).performClick();
        // Pausing is what stores the chosen period in TimePeriodPrefs, which is read back below.
        controller.pause();

        Calendar start = Calendar.getInstance();
        start.setTime(TimePeriodPrefs.getStartDate(activity));
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MONTH, -1);
        assertEquals(2, TimePeriodPrefs.getTimePeriodCode(activity));
        assertEquals(expected.get(Calendar.MONTH), start.get(Calendar.MONTH));
        // The stored start is the first day of last month, and the title must contain that month's
        // short name.
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        // findById takes Calendar's month index, which runs from 0 to 11.
        String month = new com.galmetia.managers.MonthManager(activity).findById(expected.get(Calendar.MONTH)).getHalfName();
        String title = ((TextView) activity.findViewById(R.id.textViewToolbarTitle)).getText().toString();
        assertTrue(title, title.contains(month));
    }

    @Test
    public void customRangeRefusesEmptyDates() {
        activity.findViewById(R.id.radioCustom).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With both dates empty, OK asks for the start date first.
        dialog.findViewById(R.id.btnDateOk).performClick();
        assertEquals(activity.getString(R.string.select_start_date), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.editTextStartDate)).setText(activity.getString(R.string.today));
        dialog.findViewById(R.id.btnDateOk).performClick();
        assertEquals(activity.getString(R.string.select_end_date), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(1, TimePeriodPrefs.getTimePeriodCode(activity));
    }

    @Test
    public void alertsListNewFirstAndTappingMarksRead() {
        activity.onNavigationItemSelected(
                ((android.support.design.widget.NavigationView) activity.findViewById(R.id.mainNavigationView))
                        .getMenu().findItem(R.id.navMenuItemAlerts));
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // populateItems lays out the list rows so getChildAt returns real views.
        shadowOf(list).populateItems();
        // A fresh install must list two alerts, the first being the add-widget one.
        assertEquals(2, list.getAdapter().getCount());
        TextView firstTitle = list.getChildAt(0).findViewById(R.id.textViewAlertTitle);
        assertEquals(activity.getString(R.string.alert_add_widget_to_home_screen), firstTitle.getText().toString());

        shadowOf(list).performItemClick(0);
        // Clicking row 0 clears alert_is_new for alert id 2, which shows the newest alert is
        // listed first.
        assertEquals(java.util.Collections.singletonList("0"), column("select alert_is_new from alert where alert_id = 2"));
    }
}
