// Stand-in for com.google.android.gms.drive.query.SortOrder and its Builder (Google Play services
// Drive API, not served). The Builder only offers addSortDescending (the app lists the newest item
// first). Later fields break ties of earlier ones.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SortOrder {

    private final List<MetadataField<?>> descendingFields;

    private SortOrder(List<MetadataField<?>> descendingFields) {
        this.descendingFields = Collections.unmodifiableList(new ArrayList<>(descendingFields));
    }

    /** Newest (largest) first; an item without a value comes last. */
    Comparator<Metadata> comparator() {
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

    public static final class Builder {

        private final List<MetadataField<?>> descendingFields = new ArrayList<>();

        public Builder addSortDescending(MetadataField<?> field) {
            descendingFields.add(field);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(descendingFields);
        }
    }
}
