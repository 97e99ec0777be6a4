// Stand-in for com.google.android.gms.drive.query.Filters (Google Play services Drive API, not
// served). The app only calls eq.
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() {
    }

    public static <T> Filter eq(MetadataField<T> field, T value) {
        if (field == null) {
            throw new NullPointerException("field");
        }
        return new Filter(field, value);
    }
}
