/*
 * Edits rows of the recurrence table. onCreate fills four spinners, and in edit mode fills the
 * form from the passed Transaction. It sets the day, weekday, month and time choosers from the
 * stored due time, or from now when adding. showDayChoosers shows only the choosers the chosen
 * repeat uses. save turns the form into recur_type and a next due time worked out by findNextDue
 * and setDay, writes the row and asks AlarmOperator to schedule the alarm. categoryId, hour and
 * minute are the state the pickers share with save.
 */
package com.galmetia;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solvaria.Logger;
import com.galmetia.managers.AlarmOperator;
import com.galmetia.managers.MonthManager;
import com.galmetia.managers.WeekdayManager;
import com.galmetia.model.Category;
import com.galmetia.model.CategoryColour;
import com.galmetia.model.Transaction;
import com.galmetia.utils.AppHelpers;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Adds, edits or deletes a recurrence. The repeat (1 every day, 2 every week, 3 every month,
 * 4 every year) and its day, weekday, month and time give the next due time, stored in recur_on
 * as "yyyy-MM-dd HH:mm" for RecurrenceReceiver. Edit mode gets the row as RecurrenceListAdapter
 * fills it: note in note, recur_on in dueDateTime, the repeat name in periodName.
 */
public class AddRecurrenceActivity extends CustomActivity {

    private EditText amountEdit, noteEdit;
    private TextView categoryView, timeView;
    private Spinner typeSpinner, weekdaySpinner, daySpinner, monthSpinner;
    private WeekdayManager weekdayManager;
    private MonthManager monthManager;
    private SQLiteDatabase database;
    private Transaction recurrence;
    /**
     * categoryId 0 means no category chosen; hour and minute change only through setTime.
     */
    private int categoryId, hour, minute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_add_recurrence);
            database = openOrCreateDatabase("MonitoDB.sqlite", MODE_PRIVATE, null);
            weekdayManager = new WeekdayManager(this);
            monthManager = new MonthManager(this);

            amountEdit = findViewById(R.id.editTextRecurAmount);
            noteEdit = findViewById(R.id.editTextRecurNote);
            categoryView = findViewById(R.id.textViewRecurCategory);
            timeView = findViewById(R.id.textViewRecurTime);
            typeSpinner = findViewById(R.id.spinnerRecurType);
            weekdaySpinner = findViewById(R.id.spinnerRecurWeekday);
            daySpinner = findViewById(R.id.spinnerRecurDay);
            monthSpinner = findViewById(R.id.spinnerRecurMonth);

            // The repeat names are the ones RecurrenceListAdapter puts in periodName; the position
            // plus one is recur_type.
            String[] typeNames = {getString(R.string.every_day), getString(R.string.every_week),
                    getString(R.string.every_month), getString(R.string.every_year)};
            // Thirty-one labels in order, where position i stands for day i + 1.
            String[] dayNames = new String[31];
            for (int i = 0; i < 31; i++)
                dayNames[i] = AppHelpers.formatOrdinalDay(i + 1);
            setEntries(typeSpinner, typeNames);
            setEntries(weekdaySpinner, weekdayManager.getWeekdayNames());
            setEntries(daySpinner, dayNames);
            setEntries(monthSpinner, monthManager.getMonthNames());
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Spinner positions 0 to 3 map to repeat types 1 to 4.
                    showDayChoosers(position + 1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            setSupportActionBar(findViewById(R.id.toolbarAddRecurrence));

            Calendar due = Calendar.getInstance();
            if (getIntent().getBooleanExtra("IsEditMode", false)) {
                recurrence = (Transaction) getIntent().getSerializableExtra("ExtraDataObject");
                setTitle(R.string.recur_edit_title);
                amountEdit.setText(recurrence.getAmount().toPlainString());
                noteEdit.setText(recurrence.getNote());
                categoryView.setText(recurrence.getCategoryName());
                // The list row carries no category id, so it is read from the recurrence itself.
                Cursor cursor = database.rawQuery("select recur_cat_id from recurrence where recur_id=?",
                        new String[]{String.valueOf(recurrence.getId())});
                if (cursor.moveToNext())
                    categoryId = cursor.getInt(0);
                cursor.close();
                // indexOf gives -1 when the stored repeat name is not among the current labels,
                // and Math.max turns that into position 0, every day.
                typeSpinner.setSelection(Math.max(0, Arrays.asList(typeNames).indexOf(recurrence.getPeriodName())));
                // A recur_on that fails to parse throws, and the catch below logs it, leaving the
                // rest of the form unset.
                due.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(recurrence.getDueDateTime()));
                findViewById(R.id.buttonRecurDelete).setVisibility(View.VISIBLE);
            } else {
                setTitle(R.string.add_recurring);
            }
            // Calendar's DAY_OF_WEEK runs from 1 (Sunday) to 7, so Monday (2) selects position 1.
            weekdaySpinner.setSelection(due.get(Calendar.DAY_OF_WEEK) - 1);
            daySpinner.setSelection(due.get(Calendar.DAY_OF_MONTH) - 1);
            // Calendar.MONTH is zero-based, so it is used as the spinner position directly.
            monthSpinner.setSelection(due.get(Calendar.MONTH));
            setTime(due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
            // Runs after the selections are set, so a new recurrence, at position 0, shows only
            // the time.
            showDayChoosers(typeSpinner.getSelectedItemPosition() + 1);

            categoryView.setOnClickListener(v -> showCategoryChooser());
            // A 24-hour picker that opens at the current hour and minute.
            timeView.setOnClickListener(v -> new TimePickerDialog(this, (picker, pickedHour, pickedMinute) -> setTime(pickedHour, pickedMinute), hour, minute, true).show());
            findViewById(R.id.buttonRecurSave).setOnClickListener(v -> save());
            findViewById(R.id.buttonRecurDelete).setOnClickListener(v -> delete());
        } catch (Exception e) {
            Logger.logException("AddRecurrenceActivity onCreate", e);
        }
    }

    private void setEntries(Spinner spinner, String[] entries) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    // Daily needs only the time; weekly a weekday; monthly a day; yearly a day and a month.
    private void showDayChoosers(int recurType) {
        findViewById(R.id.textViewRecurOnLabel).setVisibility(recurType == 1 ? View.GONE : View.VISIBLE);
        weekdaySpinner.setVisibility(recurType == 2 ? View.VISIBLE : View.GONE);
        daySpinner.setVisibility(recurType >= 3 ? View.VISIBLE : View.GONE);
        monthSpinner.setVisibility(recurType == 4 ? View.VISIBLE : View.GONE);
    }

    private void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        // For example, 7 and 5 are shown as "07:05".
        timeView.setText(String.format(Locale.ENGLISH, "%02d:%02d", hour, minute));
    }

    // Lists the user's categories (not the built-in ones), favourites first, as the categories
    // screen does.
    private void showCategoryChooser() {
        ArrayList<Category> categories = new ArrayList<>();
        // The three built-in categories are left out by their names.
        Cursor cursor = database.rawQuery("select cat_id, cat_name, cat_type, cat_is_fav, color.color_code, " +
                "color.color_text_type, color.color_id from category, color where category.cat_color_id=color.color_id " +
                "AND cat_name !='Other expenses' and cat_name !='Other incomes' and cat_name !='Opening balance' " +
                "order by cat_is_fav desc, cat_name COLLATE NOCASE", null);
        while (cursor.moveToNext()) {
            Category category = new Category(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
            category.setColour(new CategoryColour(cursor.getString(4), cursor.getInt(5), cursor.getInt(6)));
            categories.add(category);
        }
        cursor.close();

        final Dialog dialog = new Dialog(this);
        AppHelpers.setDialogAttributes(dialog);
        dialog.setContentView(R.layout.layout_listview);
        ((TextView) dialog.findViewById(R.id.textListViewTitle)).setText(R.string.recur_select_category);
        ListView listView = dialog.findViewById(R.id.listView);
        CategoryListAdapter adapter = new CategoryListAdapter(this, categories);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Only the id and name are kept; save reads categoryId.
            categoryId = adapter.getCategoryAt(position).getId();
            categoryView.setText(adapter.getCategoryAt(position).getName());
            dialog.dismiss();
        });
    }

    // The next due time after now: this period's day and time, or the next period's when that
    // has passed. A day past the end of a month falls on the month's last day.
    private String findNextDue() {
        // For weekly, say now is Wednesday 10:00 (DAY_OF_WEEK 4) and Monday (id 2) is chosen: due
        // moves back 2 days to this Monday 10:00, which is not after now, so 7 days are added and
        // the next Monday is the result.
        int recurType = typeSpinner.getSelectedItemPosition() + 1;
        Calendar now = Calendar.getInstance();
        Calendar due = (Calendar) now.clone();
        due.set(Calendar.HOUR_OF_DAY, hour);
        due.set(Calendar.MINUTE, minute);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        if (recurType == 2) {
            int weekdayId = weekdayManager.getWeekdays().get(weekdaySpinner.getSelectedItemPosition()).getId();
            // Moves due to the chosen weekday within the current Sunday-to-Saturday week, which
            // can be earlier than today.
            due.add(Calendar.DAY_OF_MONTH, weekdayId - due.get(Calendar.DAY_OF_WEEK));
        }
        if (recurType >= 3)
            setDay(due, recurType);
        // "Not after" also covers a due time equal to now, which moves on to the next period.
        if (!due.after(now)) {
            if (recurType <= 2) {
                due.add(Calendar.DAY_OF_MONTH, recurType == 1 ? 1 : 7);
            } else {
                // Day 1 before adding the month or year avoids clamping, for example 31 January
                // becoming the end of February, and setDay then sets the day again for the new
                // month.
                due.set(Calendar.DAY_OF_MONTH, 1);
                due.add(recurType == 3 ? Calendar.MONTH : Calendar.YEAR, 1);
                setDay(due, recurType);
            }
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(due.getTime());
    }

    private void setDay(Calendar due, int recurType) {
        // Starting at day 1 keeps a later month change, for example to February from the 31st,
        // from rolling over into the next month.
        due.set(Calendar.DAY_OF_MONTH, 1);
        if (recurType == 4)
            due.set(Calendar.MONTH, monthManager.findByName((String) monthSpinner.getSelectedItem()).getId());
        int day = AppHelpers.parseDayOfMonth((String) daySpinner.getSelectedItem());
        // Clamps to the month's length, so day 31 in April gives the 30th and in February gives
        // the 28th or 29th.
        due.set(Calendar.DAY_OF_MONTH, Math.min(day, due.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    private void save() {
        try {
            BigDecimal amount;
            try {
                // A plain decimal parse without currency formatting; empty or non-numeric text
                // gives the amount toast.
                amount = new BigDecimal(amountEdit.getText().toString().trim());
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.recur_enter_amount, Toast.LENGTH_SHORT).show();
                return;
            }
            if (categoryId == 0) {
                Toast.makeText(this, R.string.recur_choose_category, Toast.LENGTH_SHORT).show();
                return;
            }
            ContentValues values = new ContentValues();
            values.put("recur_amount", amount.toPlainString());
            // Never null: RecurrenceReceiver reads the note without a null check.
            values.put("recur_note", noteEdit.getText().toString().trim());
            values.put("recur_cat_id", categoryId);
            values.put("recur_type", typeSpinner.getSelectedItemPosition() + 1);
            // The due time is worked out again on every save, from now and the chosen repeat.
            values.put("recur_on", findNextDue());

            Intent result = new Intent();
            if (recurrence == null) {
                database.insert("recurrence", null, values);
                result.putExtra("ExtraOperationSuccessText", R.string.recur_added);
                setResult(3, result);
            } else {
                database.update("recurrence", values, "recur_id=?", new String[]{String.valueOf(recurrence.getId())});
                result.putExtra("ExtraOperationSuccessText", R.string.recur_updated);
                setResult(1, result);
            }
            // Runs after the row is written, so the alarm setup can find the new or changed due
            // time.
            AlarmOperator.startRecurringAlarm(this);
            finish();
        } catch (Exception e) {
            Logger.logException("AddRecurrenceActivity save", e);
        }
    }

    private void delete() {
        try {
            database.delete("recurrence", "recur_id=?", new String[]{String.valueOf(recurrence.getId())});
            // Result code 2 marks a delete, after 3 for added and 1 for updated in save.
            setResult(2, new Intent().putExtra("ExtraOperationSuccessText", R.string.recur_deleted));
            finish();
        } catch (Exception e) {
            Logger.logException("AddRecurrenceActivity delete", e);
        }
    }
}
