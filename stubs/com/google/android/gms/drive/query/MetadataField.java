// Stand-in for the metadata field types of Google Play services Drive (SearchableMetadataField and
// SortableMetadataField, not served): a property of a drive item that queries filter and sort on.
// The app only names its instances, through SearchableField and SortableField; TITLE, TRASHED and
// DATE are the properties of the local drive's Metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.Date;

public abstract class MetadataField<T> {

    static final MetadataField<String> TITLE = new MetadataField<String>("title") {
        @Override
        String valueOf(Metadata metadata) {
            return metadata.getTitle();
        }
    };

    static final MetadataField<Boolean> TRASHED = new MetadataField<Boolean>("trashed") {
        @Override
        Boolean valueOf(Metadata metadata) {
            return metadata.isTrashed();
        }
    };

    static final MetadataField<Date> DATE = new MetadataField<Date>("date") {
        @Override
        Date valueOf(Metadata metadata) {
            return metadata.getLastViewedByMeDate();
        }
    };

    private final String name;

    private MetadataField(String name) {
        this.name = name;
    }

    abstract T valueOf(Metadata metadata);

    @Override
    public String toString() {
        return name;
    }
}
