// Stand-in for com.google.android.gms.drive.MetadataChangeSet and its Builder (Google Play services
// Drive API, not served): the title, MIME type and date of an item to create (the date is the one
// Metadata.getLastViewedByMeDate reports).
package com.google.android.gms.drive;

import java.util.Date;

public final class MetadataChangeSet {

    final String title;
    final String mimeType;
    final Date date;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        mimeType = builder.mimeType;
        date = builder.date != null ? new Date(builder.date.getTime()) : null;
    }

    public static final class Builder {

        private String title;
        private String mimeType;
        private Date date;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setLastViewedByMeDate(Date date) {
            this.date = date;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
