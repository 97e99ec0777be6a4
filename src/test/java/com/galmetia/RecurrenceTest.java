/*
 * Exercises recurring records under Robolectric: each test starts MainActivity, adds a 'Rent'
 * category, then either drives the Recurrings screen and the editor or seeds recurrence rows with
 * SQL and fires the scheduled alarm. The helpers share main, db and catId, and db is taken from
 * main, so startMain must run again whenever a new MainActivity is wanted. Editor round trips keep
 * a fixed order: a click in main queues an intent, nextEditor builds the editor from it, and
 * returnResult hands the result back and idles the looper so the list is rebuilt. Assertions read
 * both the laid-out rows and the recurrence table.
 */
package com.galmetia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmetia.managers.AlarmOperator;
import com.galmetia.model.Category;
import com.galmetia.receivers.RecurrenceReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Recurring records: the Recurrings screen, AddRecurrenceActivity and RecurrenceReceiver. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceTest {

    /**
     * Used both to write recur_on in addRecurrence and to parse it in due; the last test compares
     * stored recur_on strings with its output, so it has to match the form the app stores (minutes
     * kept, seconds dropped).
     */
    private static final SimpleDateFormat YMD_HM = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    private MainActivity main;
    private SQLiteDatabase db;
    /**
     * Id of the 'Rent' row inserted in setUp; seeded recurrences use it as recur_cat_id and saved
     * rows are compared against it.
     */
    private int catId;

    @Before
    public void setUp() {
        // The alarm flag is static and would outlive the test that set it.
        ReflectionHelpers.setStaticField(AlarmOperator.class, "recurrenceAlarmSet", false);
        // db is only opened by startMain, so the category insert has to come after it.
        startMain();
        db.execSQL("insert into category (cat_name, cat_type, cat_count, cat_color_id) values ('Rent', 'Expense', 0, 5)");
        // Takes the highest id as the row just inserted, which holds as long as new rows get
        // larger ids.
        catId = Integer.parseInt(row("select max(cat_id) from category")[0]);
    }

    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the activity posted during setup before the test reads its views.
        shadowOf(getMainLooper()).idle();
        // Opening the app's database by name gives the test a handle on the same data the activity
        // uses.
        db = main.openOrCreateDatabase("MonitoDB.sqlite", 0, null);
    }

    private void openRecurrings() {
        // Switches screens through the navigation menu as a tap would; the idle lets the posted
        // screen change finish before rows are looked up.
        main.<NavigationView>findViewById(R.id.mainNavigationView).getMenu().performIdentifierAction(R.id.navMenuItemRecurrings, 0);
        shadowOf(getMainLooper()).idle();
    }

    private void addRecurrence(String amount, String note, int type, Calendar due) {
        // The values are bound as arguments, and the type code is stored as given (1 to 4, as the
        // spinner tests show).
        db.execSQL("insert into recurrence (recur_amount, recur_note, recur_cat_id, recur_type, recur_on) values (?,?,?,?,?)",
                new Object[]{amount, note, catId, type, YMD_HM.format(due.getTime())});
    }

    private String[] row(String sql) {
        // The test fails when the query yields no row; every column comes back as text, so
        // count(*) reads as "0" and numbers are compared as strings.
        try (Cursor c = db.rawQuery(sql, null)) {
            assertTrue(c.moveToNext());
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
            return row;
        }
    }

    private static Calendar due(String recurOn) throws Exception {
        // Parsed in the default time zone, the same one Calendar.getInstance uses for the
        // comparisons.
        Calendar cal = Calendar.getInstance();
        cal.setTime(YMD_HM.parse(recurOn));
        return cal;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void set(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
    }

    /** Lays a list of main out so that its rows are bound. */
    private RecyclerView list(int id) {
        RecyclerView list = main.findViewById(id);
        // RecyclerView creates and binds children only after measure and layout; the exact
        // 720x2000 size is tall enough for every row these tests read, and getChildAt counts
        // visible rows from the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        return list;
    }

    private String repeatText(int row) {
        return text(list(R.id.listRecurrences).getChildAt(row).findViewById(R.id.recurItemRepeatInfo));
    }

    /** Starts AddRecurrenceActivity with the intent MainActivity last started. */
    private AddRecurrenceActivity nextEditor() {
        // Peeking leaves the intent queued, so returnResult can later take it with
        // getNextStartedActivityForResult and answer the same request.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AddRecurrenceActivity.class, intent).setup().get();
    }

    /** Hands the editor's result back to MainActivity, as the system would. */
    private void returnResult(AddRecurrenceActivity editor, int resultCode, int textId) {
        // The result codes seen in these tests are 3 after an add, 1 after an update and 2 after a
        // delete, each with its own success text id.
        assertTrue(editor.isFinishing());
        assertEquals(resultCode, shadowOf(editor).getResultCode());
        Intent data = shadowOf(editor).getResultIntent();
        assertEquals(textId, data.getIntExtra("ExtraOperationSuccessText", 0));
        // Delivering the result to main is what refreshes the Recurrings list; without it the rows
        // read afterwards would be stale.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, resultCode, data);
        shadowOf(getMainLooper()).idle();
    }

    private ListView pickCategory(AddRecurrenceActivity editor, String name) {
        editor.findViewById(R.id.textViewRecurCategory).performClick();
        // Returns the category chooser's list so a test can inspect the choices as well as pick
        // one.
        return Finger.tapCategory(name);
    }

    private void pickTime(AddRecurrenceActivity editor, int hour, int minute) {
        editor.findViewById(R.id.textViewRecurTime).performClick();
        // Relies on the click having just opened the time picker, so it is the latest dialog.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the time and presses OK, as a user would; 18 and 5 later show as 06:05 PM.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Robolectric keeps alarms per context, so the context that set the alarm is asked. */
    private static ScheduledAlarm recurrenceAlarm(Context context) {
        // Scans every scheduled alarm for one whose PendingIntent targets RecurrenceReceiver and
        // returns null when there is none.
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (RecurrenceReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    @Test
    public void addDailyAndMonthlyThroughRecurringsScreen() throws Exception {
        openRecurrings();
        // No alarm exists before any recurrence is saved.
        assertNull(recurrenceAlarm(main));

        main.findViewById(R.id.fab_add_record).performClick();
        AddRecurrenceActivity editor = nextEditor();
        set(editor, R.id.editTextRecurAmount, "1200");
        pickCategory(editor, "Rent");
        pickTime(editor, 18, 5);
        editor.findViewById(R.id.buttonRecurSave).performClick();
        // The alarm is looked up on the editor, the context that set it, not on main.
        assertNotNull(recurrenceAlarm(editor));
        // The first entry gets no type selection, so it keeps the default daily type, stored as 1.
        returnResult(editor, 3, R.string.recur_added);

        main.findViewById(R.id.fab_add_record).performClick();
        editor = nextEditor();
        set(editor, R.id.editTextRecurAmount, "9.50");
        set(editor, R.id.editTextRecurNote, "Gym");
        pickCategory(editor, "Rent");
        // Spinner positions map to type codes one higher: position 2 saves type 3, shown as
        // monthly; day position 2 is the 3rd.
        select(editor, R.id.spinnerRecurType, 2);
        select(editor, R.id.spinnerRecurDay, 2);
        editor.findViewById(R.id.buttonRecurSave).performClick();
        returnResult(editor, 3, R.string.recur_added);

        // Rows appear in the order the entries were added.
        assertEquals("Every day at 06:05 PM", repeatText(0));
        assertEquals("On the 3rd of every month", repeatText(1));
        assertArrayEquals(new String[]{"1200", "", "" + catId, "1"},
                row("select recur_amount, recur_note, recur_cat_id, recur_type from recurrence where recur_id=1"));
        assertArrayEquals(new String[]{"9.50", "Gym", "3"}, row("select recur_amount, recur_note, recur_type from recurrence where recur_id=2"));
        // The next due time lies ahead, at the chosen time, within one period.
        Calendar daily = due(row("select recur_on from recurrence where recur_id=1")[0]);
        Calendar dayAhead = Calendar.getInstance();
        dayAhead.add(Calendar.DAY_OF_MONTH, 1);
        // The daily due time must be after now and no more than one day ahead.
        assertTrue(daily.after(Calendar.getInstance()) && !daily.after(dayAhead));
        // Hour and minute compared as one number: 18 * 60 + 5 = 1085.
        assertEquals(18 * 60 + 5, daily.get(Calendar.HOUR_OF_DAY) * 60 + daily.get(Calendar.MINUTE));
        Calendar monthly = due(row("select recur_on from recurrence where recur_id=2")[0]);
        assertTrue(monthly.after(Calendar.getInstance()));
        assertEquals(3, monthly.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void editAndDeleteFromTheList() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Both seeded entries fall due tomorrow, one daily (type 1) and one monthly (type 3).
        addRecurrence("50", "Paper", 1, tomorrow);
        addRecurrence("70", "", 3, tomorrow);
        openRecurrings();

        // Row 0 is the first seeded entry, the one with the note "Paper".
        list(R.id.listRecurrences).getChildAt(0).performClick();
        AddRecurrenceActivity editor = nextEditor();
        assertEquals("50", text(editor.findViewById(R.id.editTextRecurAmount)));
        assertEquals("Paper", text(editor.findViewById(R.id.editTextRecurNote)));
        assertEquals("Rent", text(editor.findViewById(R.id.textViewRecurCategory)));
        // Stored type 1 is selected at spinner position 0.
        assertEquals(0, editor.<Spinner>findViewById(R.id.spinnerRecurType).getSelectedItemPosition());
        set(editor, R.id.editTextRecurAmount, "55");
        select(editor, R.id.spinnerRecurType, 1);
        // Weekly with weekday position 1, shown as Monday and saved as type 2.
        select(editor, R.id.spinnerRecurWeekday, 1);
        editor.findViewById(R.id.buttonRecurSave).performClick();
        returnResult(editor, 1, R.string.recur_updated);

        assertEquals("Every week on Monday", repeatText(0));
        String[] edited = row("select recur_amount, recur_type, recur_cat_id, recur_on from recurrence where recur_id=1");
        // Only the first three columns are compared; recur_on is checked by its weekday below.
        assertArrayEquals(new String[]{"55", "2", "" + catId}, java.util.Arrays.copyOf(edited, 3));
        assertEquals(Calendar.MONDAY, due(edited[3]).get(Calendar.DAY_OF_WEEK));

        // Deleting both rows leaves the empty screen.
        for (int i = 0; i < 2; i++) {
            // Each delete removes the top row, so row 0 is clicked both times.
            list(R.id.listRecurrences).getChildAt(0).performClick();
            editor = nextEditor();
            editor.findViewById(R.id.buttonRecurDelete).performClick();
            returnResult(editor, 2, R.string.recur_deleted);
        }
        assertEquals("0", row("select count(*) from recurrence")[0]);
        // Once the table is empty the list view is no longer in the screen's hierarchy.
        assertNull(main.findViewById(R.id.listRecurrences));
    }

    @Test
    public void refusesEmptyAmountAndNoCategoryAndPlacesYearlyDayAtMonthEnd() throws Exception {
        // Built without an intent, the editor is in add mode, so its delete button is hidden.
        AddRecurrenceActivity editor = Robolectric.buildActivity(AddRecurrenceActivity.class).setup().get();
        assertEquals(View.GONE, editor.findViewById(R.id.buttonRecurDelete).getVisibility());
        editor.findViewById(R.id.buttonRecurSave).performClick();
        // The amount is checked before the category: the first save with nothing filled in only
        // reports the missing amount.
        assertEquals(editor.getString(R.string.recur_enter_amount), ShadowToast.getTextOfLatestToast());
        set(editor, R.id.editTextRecurAmount, "10");
        editor.findViewById(R.id.buttonRecurSave).performClick();
        assertEquals(editor.getString(R.string.recur_choose_category), ShadowToast.getTextOfLatestToast());
        // A refused save keeps the editor open and writes no row.
        assertFalse(editor.isFinishing());
        assertEquals("0", row("select count(*) from recurrence")[0]);

        ListView categories = pickCategory(editor, "Rent");
        // The chooser offers only the user's categories, not the built-in ones.
        for (int i = 0; i < categories.getAdapter().getCount(); i++)
            assertFalse(((Category) categories.getAdapter().getItem(i)).getName().startsWith("Other"));
        // Every year on the 31st of February: the month's last day, within a year from now.
        select(editor, R.id.spinnerRecurType, 3);
        // Day position 30 is the 31st; month spinner positions equal Calendar month constants, so
        // FEBRUARY picks February.
        select(editor, R.id.spinnerRecurDay, 30);
        select(editor, R.id.spinnerRecurMonth, Calendar.FEBRUARY);
        editor.findViewById(R.id.buttonRecurSave).performClick();
        String[] saved = row("select recur_type, recur_on from recurrence");
        // Yearly is saved as type 4.
        assertEquals("4", saved[0]);
        Calendar due = due(saved[1]);
        Calendar yearAhead = Calendar.getInstance();
        yearAhead.add(Calendar.YEAR, 1);
        assertTrue(due.after(Calendar.getInstance()) && !due.after(yearAhead));
        assertEquals(Calendar.FEBRUARY, due.get(Calendar.MONTH));
        // The 31st is clamped to February's last day, 28 or 29 depending on the year.
        assertEquals(due.getActualMaximum(Calendar.DAY_OF_MONTH), due.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void alarmAddsOneRecordForTheDueEntryOnly() throws Exception {
        Calendar overdue = Calendar.getInstance();
        overdue.add(Calendar.DAY_OF_MONTH, -1);
        Calendar later = Calendar.getInstance();
        // One entry has been due since yesterday, the other falls due in two hours.
        later.add(Calendar.HOUR_OF_DAY, 2);
        addRecurrence("1200", "Rent's due", 1, overdue);
        addRecurrence("30", "", 3, later);

        // MainActivity sets the alarm once recurrences exist; firing it runs RecurrenceReceiver.
        startMain();
        // Fires the alarm MainActivity set; the idle runs the receiver's work before the tables
        // are read.
        shadowOf(main.getSystemService(AlarmManager.class)).fireAlarm(recurrenceAlarm(main));
        shadowOf(getMainLooper()).idle();

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        // Exactly one record is added, carrying the due entry's note, amount and category, today's
        // date and is_auto_added set to 1.
        assertArrayEquals(new String[]{"1", "Rent's due", "1200", "" + catId, today, "1"},
                row("select count(*), comment, amount, cat_id, date, is_auto_added from main"));
        // The fired daily entry moves forward by exactly one period from its old value, which
        // brings it back to the current minute today.
        overdue.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(YMD_HM.format(overdue.getTime()), row("select recur_on from recurrence where recur_id=1")[0]);
        // The entry not yet due keeps its time.
        assertEquals(YMD_HM.format(later.getTime()), row("select recur_on from recurrence where recur_id=2")[0]);

        // The transactions list marks the record as auto added.
        startMain();
        assertEquals(main.getString(R.string.auto_added_by_recurring),
                text(list(R.id.listTransactions).getChildAt(0).findViewById(R.id.textViewTransExtraInfo)));
    }
}
