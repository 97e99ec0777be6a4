// Stand-in for com.google.android.gms.drive.query.Filter (Google Play services Drive API, not
// served): a condition on one metadata field. Made by Filters.eq: the item's value equals the
// given one (dates to the millisecond).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filter {

    private final MetadataField<?> field;
    private final Object value;

    Filter(MetadataField<?> field, Object value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(Metadata metadata) {
        Object actual = field.valueOf(metadata);
        return value == null ? actual == null : value.equals(actual);
    }

    @Override
    public String toString() {
        return field + " = " + value;
    }
}
