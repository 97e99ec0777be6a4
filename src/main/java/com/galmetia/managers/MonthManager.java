/*
 * Builds a fixed list of twelve MonthItem entries, January to December, each keyed by its
 * java.util.Calendar month constant and carrying a full and a short name resource resolved through
 * the given Context. The find methods scan the list in order by id, full name or short name and
 * return the first match or null. getMonthNames copies the full names in calendar order.
 */
package com.galmetia.managers;

import android.content.Context;

import com.galmetia.R;
import com.galmetia.model.MonthItem;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthManager {

    /**
     * Filled in calendar order, so index i holds the month whose Calendar constant is i
     * (Calendar.JANUARY is 0, Calendar.DECEMBER is 11).
     */
    private final ArrayList<MonthItem> months;

    public MonthManager(Context context) {
        months = new ArrayList<>();

        months.add(new MonthItem(context, Calendar.JANUARY, R.string.january, R.string.january_half));
        months.add(new MonthItem(context, Calendar.FEBRUARY, R.string.february, R.string.february_half));
        months.add(new MonthItem(context, Calendar.MARCH, R.string.march, R.string.march_half));
        months.add(new MonthItem(context, Calendar.APRIL, R.string.april, R.string.april_half));
        months.add(new MonthItem(context, Calendar.MAY, R.string.may, R.string.may_half));
        months.add(new MonthItem(context, Calendar.JUNE, R.string.june, R.string.june_half));
        months.add(new MonthItem(context, Calendar.JULY, R.string.july, R.string.july_half));
        months.add(new MonthItem(context, Calendar.AUGUST, R.string.august, R.string.august_half));
        months.add(new MonthItem(context, Calendar.SEPTEMBER, R.string.september, R.string.september_half));
        months.add(new MonthItem(context, Calendar.OCTOBER, R.string.october, R.string.october_half));
        months.add(new MonthItem(context, Calendar.NOVEMBER, R.string.november, R.string.november_half));
        months.add(new MonthItem(context, Calendar.DECEMBER, R.string.december, R.string.december_half));
    }

    /**
     * Expects a Calendar month constant: findById(Calendar.MARCH), i.e. 2, returns March, while 12
     * or -1 matches nothing and returns null.
     */
    public MonthItem findById(int id) {
        for (MonthItem monthItem : months) {
            if (monthItem.getId() == id) {
                return monthItem;
            }
        }
        return null;
    }

    /**
     * Uses String.equals, so matching is exact and case-sensitive; any name not stored on an item
     * returns null.
     */
    public MonthItem findByName(String monthName) {
        for(MonthItem monthItem : months){
            if(monthItem.getName().equals(monthName)){
                return monthItem;
            }
        }
        return null;
    }

    /**
     * Builds a new array on every call, index 0 January through 11 December, so a position in it
     * equals the matching Calendar month constant.
     */
    public String[] getMonthNames() {
        int count = months.size();
        String[] monthNames = new String[count];

        for (int i = 0; i < count; i++) {
            monthNames[i] = months.get(i).getName();
        }

        return monthNames;
    }

    /**
     * Works like findByName but compares against each item's short name.
     */
    public MonthItem findByHalfName(String monthName) {
        for(MonthItem monthItem : months){
            if(monthItem.getHalfName().equals(monthName)){
                return monthItem;
            }
        }
        return null;
    }
}
