/*
 * Exercises the record form through MainActivity the way a user reaches it. The add button, a
 * tapped row or a tapped date header starts AddRecordActivity for a result; the helpers fill and
 * save the form, then hand the result back to MainActivity and check the list, the five totals and
 * the database. A saved new record is expected to return code 6, an edit 4 and a delete 5. Each
 * test adds one expense and one income category before use. The reminder test reaches the form
 * from a notification instead, with no MainActivity to receive the result.
 */
package com.galmetia;

import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmetia.receivers.ReminderReceiver;
import com.galmetia.utils.AppStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddRecordActivityTest {
    /**
     * Matches how the record and trash tables store days, so a formatted Date compares with them
     * as a string.
     */
    private final SimpleDateFormat dbDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private MainActivity main;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // The period is static in MainActivity; a cold start reads this month from the preferences.
        MainActivity.startDate = null;
        MainActivity.endDate = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The same database file the app opens, used for seeding and for checks.
        db = main.openOrCreateDatabase("MonitoDB.sqlite", Context.MODE_PRIVATE, null);
        // User categories, stored as the category screen stores them
        db.execSQL("insert into category (cat_name, cat_type, cat_count, cat_color_id, cat_is_fav) values ('Groceries', 'Expense', 0, 2, 0)");
        // Use counts start at 0 so each save that uses a category can be counted.
        db.execSQL("insert into category (cat_name, cat_type, cat_count, cat_color_id, cat_is_fav) values ('Wages', 'Income', 0, 3, 0)");
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void addEditAndDeleteThroughMainActivity() {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.setTime(MainActivity.startDate);
        // The day before the period's first day lies in the previous period, so a record dated
        // there feeds the carry forward and not this period's list.
        lastMonth.add(Calendar.DATE, -1);

        addThroughFab("250", "Groceries", null);
        addThroughFab("1000", "Wages", null);
        addThroughFab("400", "Wages", lastMonth.getTime());

        RecyclerView list = transactionList();
        // Only the two records inside the period are listed.
        assertEquals(2, list.getAdapter().getItemCount());
        // Expense 250, income 1000, balance 1000 − 250 = 750, carry forward 400 from the earlier
        // Wages record, and 750 + 400 = 1150.
        assertTotals("₹ 250.00", "₹ 1,000.00", "₹ 750.00", "₹ 400.00", "₹ 1,150.00");
        // Each saved Wages record raised its count, including the one in the previous period.
        assertEquals(2, queryInt("select cat_count from category where cat_name='Wages'"));

        // Edit the expense: the form starts from the record, a new amount changes the totals
        Intent edit = clickRow(findRow("Groceries"), R.id.linearLayoutActualData);
        // The edit intent carries the record, so the form opens with its formatted amount and
        // category.
        AddRecordActivity form = Robolectric.buildActivity(AddRecordActivity.class, edit).setup().get();
        assertEquals("₹ 250.00", text(form, R.id.editTextRecordAmount));
        assertEquals("Groceries", text(form, R.id.editTextRecordCategory));
        ((EditText) form.findViewById(R.id.editTextRecordAmount)).setText("300");
        // An edit returns code 4, and IsDateChanged is false because the date was not touched.
        Intent result = save(form, edit, 4);
        assertFalse(result.getBooleanExtra("IsDateChanged", true));
        // Expense 300 lowers the balance to 1000 − 300 = 700 and the total with carry forward to
        // 1100.
        assertTotals("₹ 300.00", "₹ 1,000.00", "₹ 700.00", "₹ 400.00", "₹ 1,100.00");

        // Delete the income: it moves to trash and leaves main
        Intent delete = clickRow(findRow("Wages"), R.id.linearLayoutActualData);
        form = Robolectric.buildActivity(AddRecordActivity.class, delete).setup().get();
        form.findViewById(R.id.btnRecordDelete).performClick();
        assertTrue(form.isFinishing());
        // Deleting returns code 5, which is then handed to MainActivity as the framework would.
        assertEquals(5, shadowOf(form).getResultCode());
        shadowOf(main).receiveResult(delete, 5, shadowOf(form).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals(1, transactionList().getAdapter().getItemCount());
        // Income drops to 0, so the balance is 0 − 300 = −300, and adding the 400 carried forward
        // gives 100.
        assertTotals("₹ 300.00", "₹ 0.00", "₹ -300.00", "₹ 400.00", "₹ 100.00");
        assertEquals(0, queryInt("select count(*) from main where amount='1000'"));
        // The deleted record is copied to trash with its amount, its own date (today, since no
        // date was picked), its category id and today as the deletion day.
        try (Cursor c = db.rawQuery("select trash_amount, trash_date, trash_cat_id, trash_deleted_on from trash", null)) {
            assertEquals(1, c.getCount());
            c.moveToNext();
            assertEquals("1000", c.getString(0));
            assertEquals(dbDate.format(new Date()), c.getString(1));
            assertEquals(queryInt("select cat_id from category where cat_name='Wages'"), c.getInt(2));
            assertEquals(dbDate.format(new Date()), c.getString(3));
        }
    }

    @Test
    public void refusesEmptyOrUnreadableAmountAndMissingCategory() {
        main.findViewById(R.id.fab_add_record).performClick();
        AddRecordActivity form = Robolectric.buildActivity(AddRecordActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // With no category chosen, the category message is shown even though the amount is valid.
        assertRefused(form, "12", null, "Please select a category");
        assertRefused(form, "", "Groceries", "Please enter a valid amount");
        // Groceries is still selected from the previous call because fill skips the picker for
        // null, so only the amount is at fault.
        assertRefused(form, "abc", null, "Please enter a valid amount");
        assertEquals(0, queryInt("select count(*) from main"));
        // Refused saves add no record and leave the summed category counts at zero.
        assertEquals(0, queryInt("select sum(cat_count) from category"));
    }

    @Test
    public void dateHeaderPrefillsTheDateAndAPickedPhotoIsCopied() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        addThroughFab("40", "Groceries", tomorrow.getTime());

        // The first child is the header of tomorrow's day; tapping its date starts an add form
        // preset to that day.
        Intent add = clickRow(transactionList().getChildAt(0), R.id.transDayDateContainer);
        AddRecordActivity form = Robolectric.buildActivity(AddRecordActivity.class, add).setup().get();
        // The preset date is shown as the word Tomorrow.
        assertEquals("Tomorrow", text(form, R.id.editTextRecordDate));

        byte[] photo = {1, 2, 3, 4};
        Uri uri = Uri.parse("content://photos/7");
        // Registers these four bytes as the content behind the uri, so the form can read it as a
        // picked photo.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        form.findViewById(R.id.btnRecordPhoto).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        // The photo button starts a chooser that wraps an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivers the uri back to the form as a successful pick.
        shadowOf(form).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(uri));

        fill(form, "15", "Wages");
        save(form, add, 6);
        String path = queryString("select img_path from main where amount='15'");
        // The form copies the picked content into the app's image folder and stores that path, so
        // the file's bytes must equal the ones served.
        assertTrue(path, path.startsWith(AppStorage.getRootPath() + "/monito_images/"));
        assertArrayEquals(photo, Files.readAllBytes(Paths.get(path)));
        // The day preset by the header survived the save.
        assertEquals(dbDate.format(tomorrow.getTime()), queryString("select date from main where amount='15'"));

        // Moving a record to another day asks MainActivity for a full reload
        Intent edit = clickRow(findRow("Wages"), R.id.linearLayoutActualData);
        form = Robolectric.buildActivity(AddRecordActivity.class, edit).setup().get();
        pickDate(form, new Date());
        // Moving the record to today sets IsDateChanged, while the stored image path is unchanged.
        assertTrue(save(form, edit, 4).getBooleanExtra("IsDateChanged", false));
        assertEquals(dbDate.format(new Date()), queryString("select date from main where amount='15'"));
        assertEquals(path, queryString("select img_path from main where amount='15'"));
    }

    @Test
    public void reminderActionAddsARecordAndShowsTheTextItself() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An empty intent is enough for the receiver to post its reminder notification.
        new ReminderReceiver().onReceive(app, new Intent());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent action = shadowOf(manager).getAllNotifications().get(0).actions[0].actionIntent;
        // The action's pending intent holds a stack of intents, and the last one opens the form.
        Intent[] stack = shadowOf(action).getSavedIntents();
        AddRecordActivity form = Robolectric.buildActivity(AddRecordActivity.class, stack[stack.length - 1]).setup().get();
        fill(form, "9.5", "Groceries");
        form.findViewById(R.id.btnRecordSave).performClick();
        // With no MainActivity to receive the result, the form still returns code 6 and shows the
        // success toast itself.
        assertEquals(6, shadowOf(form).getResultCode());
        assertEquals("Record added", ShadowToast.getTextOfLatestToast());
        // The amount is stored as the text entered.
        assertEquals("9.5", queryString("select amount from main"));
    }

    /**
     * Adds one record through the main add button; a null date keeps the form's default day.
     */
    private void addThroughFab(String amount, String category, Date date) {
        main.findViewById(R.id.fab_add_record).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        AddRecordActivity form = Robolectric.buildActivity(AddRecordActivity.class, intent).setup().get();
        fill(form, amount, category);
        if (date != null)
            pickDate(form, date);
        // New records must return code 6.
        save(form, intent, 6);
    }

    private void fill(AddRecordActivity form, String amount, String category) {
        ((EditText) form.findViewById(R.id.editTextRecordAmount)).setText(amount);
        // A null category leaves whatever category the form already holds.
        if (category == null)
            return;
        form.findViewById(R.id.editTextRecordCategory).performClick();
        // The category field is clicked first, then the category is chosen by its name.
        Finger.tapCategory(category);
    }

    private void assertRefused(AddRecordActivity form, String amount, String category, String message) {
        // Clears earlier toasts so the assertion sees only the one from this save.
        ShadowToast.reset();
        fill(form, amount, category);
        form.findViewById(R.id.btnRecordSave).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A refused save keeps the form open.
        assertFalse(form.isFinishing());
    }

    private void pickDate(AddRecordActivity form, Date date) {
        form.findViewById(R.id.editTextRecordDate).performClick();
        // Runs the pending fragment transaction so the date picker dialog exists before it is
        // read.
        form.getFragmentManager().executePendingTransactions();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, the same as DatePickerDialog.updateDate expects.
        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued work so the chosen date is applied before the caller continues.
        shadowOf(getMainLooper()).idle();
    }

    // Saves, checks the result and hands it to MainActivity as the framework would
    private Intent save(AddRecordActivity form, Intent started, int expectedCode) {
        form.findViewById(R.id.btnRecordSave).performClick();
        assertTrue(form.isFinishing());
        assertEquals(expectedCode, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        // Each success carries a nonzero text resource id for MainActivity's message.
        assertTrue(result.getIntExtra("ExtraOperationSuccessText", 0) != 0);
        shadowOf(main).receiveResult(started, expectedCode, result);
        // Lets MainActivity's reload after the result finish before the caller checks.
        shadowOf(getMainLooper()).idle();
        return result;
    }

    private RecyclerView transactionList() {
        RecyclerView list = main.findViewById(R.id.listTransactions);
        // Measures and lays out the list at 720 by 4000 pixels, so RecyclerView creates child
        // views for its rows; without a layout pass there is nothing to read or click.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    private View findRow(String category) {
        RecyclerView list = transactionList();
        for (int i = 0; i < list.getChildCount(); i++)
            if (category.equals(((TextView) list.getChildAt(i).findViewById(R.id.textViewTransCatName)).getText().toString()))
                return list.getChildAt(i);
        // Fails with the category named when no visible row matches.
        throw new AssertionError("no row for " + category);
    }

    private Intent clickRow(View row, int viewId) {
        // The part clicked decides what starts: the row body starts an edit form and the date
        // header an add form.
        row.findViewById(viewId).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /**
     * Compares the five labels as displayed, with currency sign, grouping commas and two decimals.
     */
    private void assertTotals(String expense, String income, String balance, String carryForward, String withCarryForward) {
        assertEquals(expense, text(main, R.id.textViewExpenseTotalLabel));
        assertEquals(income, text(main, R.id.textViewIncomeTotalLabel));
        assertEquals(balance, text(main, R.id.textViewBalanceLabel));
        assertEquals(carryForward, text(main, R.id.textViewCarryForward));
        assertEquals(withCarryForward, text(main, R.id.textViewBalanceWithCarryForward));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int queryInt(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            // Moves to the first row before reading its first column.
            c.moveToNext();
            return c.getInt(0);
        }
    }

    private String queryString(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToNext();
            return c.getString(0);
        }
    }
}
