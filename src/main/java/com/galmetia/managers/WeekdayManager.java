/*
 * Holds a fixed list of seven WeekdayItem entries, Sunday to Saturday, each keyed by its
 * java.util.Calendar day constant and carrying a full and a short name resource. findById scans
 * the list for an id, getWeekdays hands out the list itself, and getWeekdayNames copies the full
 * names in list order.
 */
package com.galmetia.managers;

import android.content.Context;

import com.galmetia.R;
import com.galmetia.model.WeekdayItem;

import java.util.ArrayList;
import java.util.Calendar;

public class WeekdayManager {

    private final ArrayList<WeekdayItem> weekdays;

    public WeekdayManager(Context context) {
        weekdays = new ArrayList<>();

        // Sunday comes first, matching Calendar constants 1 (SUNDAY) through 7 (SATURDAY), so
        // index i holds day i + 1.
        weekdays.add(new WeekdayItem(context, Calendar.SUNDAY, R.string.sunday, R.string.sunday_half));
        weekdays.add(new WeekdayItem(context, Calendar.MONDAY, R.string.monday, R.string.monday_half));
        weekdays.add(new WeekdayItem(context, Calendar.TUESDAY, R.string.tuesday, R.string.tuesday_half));
        weekdays.add(new WeekdayItem(context, Calendar.WEDNESDAY, R.string.wednesday, R.string.wednesday_half));
        weekdays.add(new WeekdayItem(context, Calendar.THURSDAY, R.string.thursday, R.string.thursday_half));
        weekdays.add(new WeekdayItem(context, Calendar.FRIDAY, R.string.friday, R.string.friday_half));
        weekdays.add(new WeekdayItem(context, Calendar.SATURDAY, R.string.saturday, R.string.saturday_half));
    }

    /**
     * For example, findById(Calendar.MONDAY), i.e. 2, returns the second entry, while 0 or 8
     * returns null.
     */
    public WeekdayItem findById(int id) {
        for (WeekdayItem weekdayItem : weekdays) {
            if (weekdayItem.getId() == id) {
                return weekdayItem;
            }
        }
        return null;
    }

    /**
     * Returns the internal list rather than a copy, so changes a caller makes also alter what
     * findById and getWeekdayNames see.
     */
    public ArrayList<WeekdayItem> getWeekdays() {
        return weekdays;
    }

    /**
     * Builds a new array on every call, starting with Sunday, so index i corresponds to Calendar
     * day i + 1.
     */
    public String[] getWeekdayNames() {

        int count = weekdays.size();
        String[] weekdayNameArray = new String[count];

        for (int i = 0; i < count; i++) {
            weekdayNameArray[i] = weekdays.get(i).getName();
        }

        return weekdayNameArray;
    }
}
