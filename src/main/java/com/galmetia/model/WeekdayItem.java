package com.galmetia.model;

import android.content.Context;

/**
 * A day of the week: its Calendar.DAY_OF_WEEK value (1 Sunday to 7 Saturday) and its name in the
 * current language.
 */
public class WeekdayItem {

    private final int id;
    private final String name;

    public WeekdayItem(Context context, int id, int nameRes, int halfNameRes) {
        this.id = id;
        // The name is read once, in the language of the given context at that time.
        this.name = context.getString(nameRes);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
