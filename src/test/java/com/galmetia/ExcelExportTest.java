/*
 * Robolectric tests for the main activity's Excel export. start() seeds five records around March
 * 2024 and fixes the period to March 2024 through MainActivity's static dates. openExportDialog()
 * clicks the export menu item, and export() presses the dialog's export button and answers the
 * document picker with a file URI. The written .xls file is read back with Apache POI's
 * HSSFWorkbook and its rows compared as text. reset() clears the static period and restores the
 * default locale after each test, since both outlive a test.
 */
package com.galmetia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galmetia.managers.Preferences;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExcelExportTest {
    /**
     * Captured when the test instance is created, so reset() can put back the default locale as it
     * was then.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private MainActivity activity;

    @After
    public void reset() {
        // startDate and endDate are static fields on MainActivity; without clearing them, the
        // March 2024 period would carry into later tests.
        MainActivity.startDate = null;
        MainActivity.endDate = null;
        Locale.setDefault(defaultLocale);
    }

    /** Starts the app with records in and around March 2024, the period set to March 2024. */
    private void start(boolean granted) throws Exception {
        // The permission is granted on the application shadow before the activity is built. With
        // false, the export has to take its refusal path, as
        // exportIsRefusedWithoutStoragePermission checks.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is already set up, so the database exists; the cat_id subquery looks up a
        // category by name and would leave cat_id null for a name missing from the category table.
        try (SQLiteDatabase db = activity.openOrCreateDatabase("MonitoDB.sqlite", 0, null)) {
            String sql = "insert into main (comment, amount, date, cat_id) values (?, ?, ?, (select cat_id from category where cat_name=?))";
            db.execSQL(sql, new Object[]{"lunch", "12.5", "2024-03-05", "Food"});
            db.execSQL(sql, new Object[]{"petrol", "40", "2024-03-09", "Fuel"});
            db.execSQL(sql, new Object[]{"pay", "900", "2024-03-01", "Salary"});
            // These are boundary records: 2024-03-01 is the first day inside the period, while
            // 2024-04-01 and 2024-02-29 fall just outside it, so the sheet must leave out "too
            // late" and "too early".
            db.execSQL(sql, new Object[]{"too late", "7", "2024-04-01", "Food"});
            db.execSQL(sql, new Object[]{"too early", "8", "2024-02-29", "Fuel"});
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // The period is set directly on MainActivity's static fields after setup, not through the
        // date selector.
        MainActivity.startDate = format.parse("2024-03-01");
        MainActivity.endDate = format.parse("2024-03-31");
    }

    private Dialog openExportDialog() {
        // getLatestDialog returns null when no dialog was shown, which is what the permission test
        // relies on.
        shadowOf(activity).clickMenuItem(R.id.exportExcelMenuItem);
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks export in the dialog and answers the save picker with the given file. */
    private void export(Dialog dialog, File file) {
        dialog.findViewById(R.id.btnSubmitExportExcel).performClick();
        // The export button must launch a save-document picker for a result; the test takes that
        // request and checks its action and its request code, 101.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(101, picker.requestCode);
        // Feeds RESULT_OK with a file URI back to the activity, as if the user had picked that
        // file. Idling the looper then runs posted work, including the snackbar, before any
        // assertion.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(getMainLooper()).idle();
    }

    private String snackbarText() {
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** The sheet's non-empty rows, each as its cell texts joined by "|". */
    private static List<String> rows(Sheet sheet) {
        List<String> rows = new ArrayList<>();
        for (Row row : sheet) {
            StringBuilder line = new StringBuilder();
            // Reads only columns 2 to 6 and puts "|" after each cell except the last. For example,
            // cells 5 Mar 2024, Expense, Food, lunch and 12.5 give "5 Mar
            // 2024|Expense|Food|lunch|12.5". Numeric cells print through toString, so 900 shows as
            // "900.0".
            for (int i = 2; i <= 6; i++)
                line.append(row.getCell(i) == null ? "" : row.getCell(i).toString()).append(i < 6 ? "|" : "");
            // A row whose five cells are all empty gives "||||" and is skipped, so spacer rows do
            // not shift the index-based checks.
            if (!line.toString().equals("||||"))
                rows.add(line.toString());
        }
        return rows;
    }

    @Test
    public void exportWritesThePeriodToAnXlsFile() throws Exception {
        start(true);
        Dialog dialog = openExportDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.textViewSelectedTimePeriod)).getText().length() > 0);
        // With the default app language, the dialog's advanced options stay hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutAdvancedOptions).getVisibility());
        File file = new File(activity.getCacheDir(), "export.xls");
        export(dialog, file);
        assertEquals(activity.getString(R.string.export_successful), snackbarText());

        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file))) {
            assertEquals(1, workbook.getNumberOfSheets());
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("March 2024", sheet.getSheetName());
            List<String> rows = rows(sheet);
            // Data rows are located relative to the header row; header > 0 requires at least one
            // non-empty row, such as a title, above it.
            int header = rows.indexOf("Date|Category type|Category name|Note|Amount");
            assertTrue(header > 0);
            // Records come in date order, with Salary on 1 Mar first, and the two out-of-period
            // records are absent. The totals are expense 12.5 + 40 = 52.5 and income 900.0.
            assertEquals("1 Mar 2024|Income|Salary|pay|900.0", rows.get(header + 1));
            assertEquals("5 Mar 2024|Expense|Food|lunch|12.5", rows.get(header + 2));
            assertEquals("9 Mar 2024|Expense|Fuel|petrol|40.0", rows.get(header + 3));
            assertEquals("|||Total expense|52.5", rows.get(header + 4));
            assertEquals("|||Total income|900.0", rows.get(header + 5));
            // A size of header + 6 proves nothing follows the two total rows.
            assertEquals(header + 6, rows.size());
        }
    }

    @Test
    public void localizationOptionReachesTheExporter() throws Exception {
        // With the app language set to "fr" before start, the test expects the advanced options to
        // show. Ticking localization should then give French month names, "mars 2024" for the
        // sheet and "5 mars 2024" for the date, while the stored category name "Food" stays as it
        // is.
        Preferences.LanguagePrefs.setCurrentLang(RuntimeEnvironment.getApplication(), "fr");
        start(true);
        Dialog dialog = openExportDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutAdvancedOptions).getVisibility());
        dialog.findViewById(R.id.checkBoxUseLocalization).performClick();
        File file = new File(activity.getCacheDir(), "export.xls");
        export(dialog, file);
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file))) {
            assertEquals("mars 2024", workbook.getSheetAt(0).getSheetName());
            // The category-type cell is compared with the app's own expense string, so the
            // expected text follows the app's resources.
            assertTrue(rows(workbook.getSheetAt(0)).contains("5 mars 2024|" + activity.getString(R.string.expense) + "|Food|lunch|12.5"));
        }
    }

    @Test
    public void exportOfThousandsOfRecordsSucceeds() throws Exception {
        start(true);
        try (SQLiteDatabase db = activity.openOrCreateDatabase("MonitoDB.sqlite", 0, null)) {
            // One transaction wraps the 4000 inserts. They are committed only because
            // setTransactionSuccessful runs before endTransaction.
            db.beginTransaction();
            for (int i = 0; i < 4000; i++)
                db.execSQL("insert into main (comment, amount, date, cat_id) values ('coffee', '2', '2024-03-15', (select cat_id from category where cat_name='Food'))");
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        File file = new File(activity.getCacheDir(), "export.xls");
        export(openExportDialog(), file);
        assertEquals(activity.getString(R.string.export_successful), snackbarText());
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file))) {
            // 4000 coffee records of 2 add 8000 to the seeded 12.5 + 40, which gives 8052.5.
            assertTrue(rows(workbook.getSheetAt(0)).contains("|||Total expense|8052.5"));
        }
    }

    @Test
    public void failedWriteShowsExportFailed() throws Exception {
        start(true);
        // The missing/folder directories do not exist under the cache directory, so writing to
        // this URI fails and the export_failed snackbar is expected.
        export(openExportDialog(), new File(activity.getCacheDir(), "missing/folder/export.xls"));
        assertEquals(activity.getString(R.string.export_failed), snackbarText());
    }

    @Test
    public void dialogChangesPeriodOrCancels() throws Exception {
        start(true);
        Dialog dialog = openExportDialog();
        // Changing the period must close the dialog and reveal the main screen's date selector.
        dialog.findViewById(R.id.btnChangeTimePeriod).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayoutDateSelector).getVisibility());

        dialog = openExportDialog();
        // Cancel must close the dialog without launching the picker, so no result request is
        // pending afterwards.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void exportIsRefusedWithoutStoragePermission() throws Exception {
        start(false);
        // Without the permission no dialog appears at all; after idling, the snackbar asks for
        // storage access.
        assertNull(openExportDialog());
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.please_allow_access_to_external_storage), snackbarText());
    }
}
