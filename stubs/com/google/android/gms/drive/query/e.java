// Stand-in for com.google.android.gms.drive.query.SortOrder and its Builder (Google Play services
// Drive API, not served; the app calls them by their obfuscated names e and e.a). Builder members
// under the names the callers use: a(field) = addSortDescending (the app lists the newest item
// first), a() = build. Later fields break ties of earlier ones.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.l;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class e {

    private final List<MetadataField<?>> descendingFields;

    private e(List<MetadataField<?>> descendingFields) {
        this.descendingFields = Collections.unmodifiableList(new ArrayList<>(descendingFields));
    }

    /** Newest (largest) first; an item without a value comes last. */
    Comparator<l> comparator() {
        return (first, second) -> {
            for (MetadataField<?> field : descendingFields) {
                int order = compareDescending(field.valueOf(first), field.valueOf(second));
                if (order != 0) {
                    return order;
                }
            }
            return 0;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareDescending(Object first, Object second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : 1) : -1;
        }
        return ((Comparable) second).compareTo(first);
    }

    public static final class a {

        private final List<MetadataField<?>> descendingFields = new ArrayList<>();

        public a a(MetadataField<?> field) {
            descendingFields.add(field);
            return this;
        }

        public e a() {
            return new e(descendingFields);
        }
    }
}
