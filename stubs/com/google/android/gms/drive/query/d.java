// Stand-in for com.google.android.gms.drive.query.SearchableField (Google Play services Drive API,
// not served; the app calls it by its obfuscated name d). Fields under the names the callers use:
// a = TITLE, c = TRASHED, h = the item's date (the same one Metadata l.c() reports and SortableField
// f.e sorts on).
package com.google.android.gms.drive.query;

import java.util.Date;

public final class d {

    public static final MetadataField<String> a = MetadataField.TITLE;
    public static final MetadataField<Boolean> c = MetadataField.TRASHED;
    public static final MetadataField<Date> h = MetadataField.DATE;

    private d() {
    }
}
