// Stand-in for the metadata field types of Google Play services Drive (SearchableMetadataField and
// SortableMetadataField, not served): a property of a drive item that queries filter and sort on.
// The app only names its instances, through SearchableField (d) and SortableField (f); TITLE,
// TRASHED and DATE are the properties of the local drive's Metadata (l).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.l;

import java.util.Date;

public abstract class MetadataField<T> {

    static final MetadataField<String> TITLE = new MetadataField<String>("title") {
        @Override
        String valueOf(l metadata) {
            return metadata.d();
        }
    };

    static final MetadataField<Boolean> TRASHED = new MetadataField<Boolean>("trashed") {
        @Override
        Boolean valueOf(l metadata) {
            return metadata.isTrashed();
        }
    };

    static final MetadataField<Date> DATE = new MetadataField<Date>("date") {
        @Override
        Date valueOf(l metadata) {
            return metadata.c();
        }
    };

    private final String name;

    private MetadataField(String name) {
        this.name = name;
    }

    abstract T valueOf(l metadata);

    @Override
    public String toString() {
        return name;
    }
}
