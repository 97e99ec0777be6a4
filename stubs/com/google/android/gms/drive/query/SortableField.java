// Stand-in for com.google.android.gms.drive.query.SortableField (Google Play services Drive API, not
// served). The app sorts on LAST_VIEWED_BY_ME, the item's date (the same one
// Metadata.getLastViewedByMeDate reports).
package com.google.android.gms.drive.query;

import java.util.Date;

public final class SortableField {

    public static final MetadataField<Date> LAST_VIEWED_BY_ME = MetadataField.DATE;

    private SortableField() {
    }
}
