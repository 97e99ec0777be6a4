package com.galmetia.managers;

import android.content.Context;

import com.galmetia.R;
import com.galmetia.model.MonthItem;

import java.util.ArrayList;

public class MonthManager {

    private final ArrayList<MonthItem> months;

    public MonthManager(Context context) {
        months = new ArrayList<>();

        months.add(new MonthItem(context, 0, R.string.january, R.string.january_half));
        months.add(new MonthItem(context, 1, R.string.february, R.string.february_half));
        months.add(new MonthItem(context, 2, R.string.march, R.string.march_half));
        months.add(new MonthItem(context, 3, R.string.april, R.string.april_half));
        months.add(new MonthItem(context, 4, R.string.may, R.string.may_half));
        months.add(new MonthItem(context, 5, R.string.june, R.string.june_half));
        months.add(new MonthItem(context, 6, R.string.july, R.string.july_half));
        months.add(new MonthItem(context, 7, R.string.august, R.string.august_half));
        months.add(new MonthItem(context, 8, R.string.september, R.string.september_half));
        months.add(new MonthItem(context, 9, R.string.october, R.string.october_half));
        months.add(new MonthItem(context, 10, R.string.november, R.string.november_half));
        months.add(new MonthItem(context, 11, R.string.december, R.string.december_half));
    }

    public MonthItem findById(int id) {
        for (MonthItem monthItem : months) {
            if (monthItem.getId() == id) {
                return monthItem;
            }
        }
        return null;
    }

    public MonthItem findByName(String monthName) {
        for(MonthItem monthItem : months){
            if(monthItem.getName().equals(monthName)){
                return monthItem;
            }
        }
        return null;
    }

    public String[] getMonthNames() {
        int count = months.size();
        String[] monthNames = new String[count];

        for (int i = 0; i < count; i++) {
            monthNames[i] = months.get(i).getName();
        }

        return monthNames;
    }

    public MonthItem findByHalfName(String monthName) {
        for(MonthItem monthItem : months){
            if(monthItem.getHalfName().equals(monthName)){
                return monthItem;
            }
        }
        return null;
    }
}
