// Stand-in for com.google.android.gms.drive.query.SearchableField (Google Play services Drive API,
// not served). LAST_VIEWED_BY_ME is the item's date (the same one Metadata.getLastViewedByMeDate
// reports and SortableField.LAST_VIEWED_BY_ME sorts on).
package com.google.android.gms.drive.query;

import java.util.Date;

public final class SearchableField {

    public static final MetadataField<String> TITLE = MetadataField.TITLE;
    public static final MetadataField<Boolean> TRASHED = MetadataField.TRASHED;
    public static final MetadataField<Date> LAST_VIEWED_BY_ME = MetadataField.DATE;

    private SearchableField() {
    }
}
