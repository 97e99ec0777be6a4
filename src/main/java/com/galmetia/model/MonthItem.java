package com.galmetia.model;

import android.content.Context;

/**
 * A month of the year: its Calendar.MONTH index (0-11) and its full and short names in the
 * current language.
 */
public class MonthItem {

    private final int id;
    private final String name;
    private final String halfName;

    public MonthItem(Context context, int id, int nameRes, int halfNameRes) {
        this.id = id;
        // Names are read once here, so they keep the language of the given context.
        this.name = context.getString(nameRes);
        this.halfName = context.getString(halfNameRes);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHalfName() {
        return halfName;
    }
}
