// Stand-in for com.google.android.gms.drive.query.Filters (Google Play services Drive API, not
// served; the app calls it by its obfuscated name b). The app only calls a(field, value) = eq.
package com.google.android.gms.drive.query;

public final class b {

    private b() {
    }

    public static <T> Filter a(MetadataField<T> field, T value) {
        if (field == null) {
            throw new NullPointerException("field");
        }
        return new Filter(field, value);
    }
}
