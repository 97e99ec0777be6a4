/*
 * Turns due recurring transactions into real records when its alarm fires. Each recurrence row
 * whose recur_on time has passed gets one new row in main, dated today and flagged as auto-added.
 * Its recur_on is then moved forward by one period chosen from recur_type, and rows not yet due
 * are left untouched.
 */
package com.galmetia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RecurrenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.log("In RecurrenceReceiver");
            DatabaseHandler dbHandler = new DatabaseHandler(context);
            int categoryId, recurType, recurId;
            BigDecimal amount;
            String recurOn;
            Cursor recurrenceCursor = dbHandler.executeQuery("select recur_cat_id, recur_amount, recur_type, recur_on, recur_id, recur_note from recurrence");
            Date now;
            // recur_on is stored in this minute-precision form, and the same formatter both parses
            // it and writes the advanced value back, so the column keeps one format.
            SimpleDateFormat dueFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            now = Calendar.getInstance().getTime();

            Date dueDate;
            Calendar cal;
            String comment;

            while (recurrenceCursor.moveToNext()) {
                categoryId = recurrenceCursor.getInt(0);
                // The amount is read as text into a BigDecimal and its string form is written into
                // the insert, so no binary floating-point rounding enters the value.
                amount = new BigDecimal(recurrenceCursor.getString(1));
                recurType = recurrenceCursor.getInt(2);
                recurOn = recurrenceCursor.getString(3);
                recurId = recurrenceCursor.getInt(4);
                comment = "";
                if (!recurrenceCursor.getString(5).isEmpty()) {
                    comment = recurrenceCursor.getString(5);
                }
                dueDate = dueFormat.parse(recurOn);
                cal = Calendar.getInstance();
                cal.setTime(dueDate);

                // Each due row gets one insert and one period of advance per run. For example, a
                // daily row three days overdue moves forward one day, is still before now, and is
                // handled again on each later run until it catches up. Single quotes in the note
                // are doubled so it stays one SQL string literal.
                if (dueDate.before(now)) {
                    //Add record to main
                    dbHandler.executeNonQuery("insert into main (comment, amount, cat_id, date, is_auto_added) values ('" +
                            comment.replace("'", "''") + "'," + amount + "," + categoryId + ",'" +
                            new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(now) + "', 1)");

                    //Update recurrence
                    switch (recurType) {
                        // Types map to periods: 1 is one day, 2 is one week (adding to
                        // WEEK_OF_MONTH moves the date seven days), 3 is one calendar month and 4
                        // is one year.
                        case 1:
                            cal.add(Calendar.DAY_OF_MONTH, 1);
                            dbHandler.executeNonQuery("update recurrence set recur_on='" + dueFormat.format(cal.getTime()) +
                                    "' where recur_id=" + recurId);
                            break;
                        case 2:
                            cal.add(Calendar.WEEK_OF_MONTH, 1);
                            dbHandler.executeNonQuery("update recurrence set recur_on='" + dueFormat.format(cal.getTime()) +
                                    "' where recur_id=" + recurId);
                            break;
                        case 3:
                            // Calendar clamps the day when the month is shorter, so a due time on
                            // the 31st moves to the last day of the next month and keeps that
                            // smaller day afterwards.
                            cal.add(Calendar.MONTH, 1);
                            dbHandler.executeNonQuery("update recurrence set recur_on='" + dueFormat.format(cal.getTime()) +
                                    "' where recur_id=" + recurId);
                            break;
                        case 4:
                            cal.add(Calendar.YEAR, 1);
                            dbHandler.executeNonQuery("update recurrence set recur_on='" + dueFormat.format(cal.getTime()) +
                                    "' where recur_id=" + recurId);
                            break;
                    }
                }
            }
            recurrenceCursor.close();
        } catch (ParseException e) {
            Logger.logException("RecurrenceReceiver onReceive:", e);
        }
    }
}
