// Stand-in for com.google.android.gms.drive.query.SortableField (Google Play services Drive API, not
// served; the app calls it by its obfuscated name f). The app sorts on e = the item's date (the same
// one Metadata l.c() reports).
package com.google.android.gms.drive.query;

import java.util.Date;

public final class f {

    public static final MetadataField<Date> e = MetadataField.DATE;

    private f() {
    }
}
