// Stand-in for com.google.android.gms.drive.MetadataChangeSet and its Builder (Google Play services
// Drive API, not served; the app calls them by their obfuscated names n and n.a): the title, MIME
// type and date of an item to create. Builder members under the names the callers use:
// b(String) = setTitle, a(String) = setMimeType, a(Date) = the item's date (see Metadata l.c()),
// a() = build.
package com.google.android.gms.drive;

import java.util.Date;

public final class n {

    final String title;
    final String mimeType;
    final Date date;

    private n(a builder) {
        title = builder.title;
        mimeType = builder.mimeType;
        date = builder.date != null ? new Date(builder.date.getTime()) : null;
    }

    public static final class a {

        private String title;
        private String mimeType;
        private Date date;

        public a b(String title) {
            this.title = title;
            return this;
        }

        public a a(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public a a(Date date) {
            this.date = date;
            return this;
        }

        public n a() {
            return new n(this);
        }
    }
}
