// Stand-in for com.google.android.gms.drive.query.Query and its Builder (Google Play services Drive
// API, not served): filters that must all hold, and an optional sort order. apply() is used by the
// stand-in DriveResourceClient to run the query on a folder's items.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Query {

    private final List<Filter> filters;
    private final SortOrder sortOrder;

    private Query(List<Filter> filters, SortOrder sortOrder) {
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
        this.sortOrder = sortOrder;
    }

    /** The items that pass every filter, sorted by the sort order if there is one. */
    public List<Metadata> apply(List<Metadata> items) {
        List<Metadata> result = new ArrayList<>();
        for (Metadata item : items) {
            boolean matches = true;
            for (Filter filter : filters) {
                matches &= filter.matches(item);
            }
            if (matches) {
                result.add(item);
            }
        }
        if (sortOrder != null) {
            Collections.sort(result, sortOrder.comparator());
        }
        return result;
    }

    public static final class Builder {

        private final List<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            if (filter == null) {
                throw new NullPointerException("filter");
            }
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(filters, sortOrder);
        }
    }
}
