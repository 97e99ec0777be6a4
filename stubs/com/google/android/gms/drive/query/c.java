// Stand-in for com.google.android.gms.drive.query.Query and its Builder (Google Play services Drive
// API, not served; the app calls them by their obfuscated names c and c.a): filters that must all
// hold, and an optional sort order. Builder members under the names the callers use:
// a(Filter) = addFilter, a(SortOrder e) = setSortOrder, a() = build. apply() is used by the
// stand-in DriveResourceClient (j) to run the query on a folder's items.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.l;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class c {

    private final List<Filter> filters;
    private final e sortOrder;

    private c(List<Filter> filters, e sortOrder) {
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
        this.sortOrder = sortOrder;
    }

    /** The items that pass every filter, sorted by the sort order if there is one. */
    public List<l> apply(List<l> items) {
        List<l> result = new ArrayList<>();
        for (l item : items) {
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

    public static final class a {

        private final List<Filter> filters = new ArrayList<>();
        private e sortOrder;

        public a a(Filter filter) {
            if (filter == null) {
                throw new NullPointerException("filter");
            }
            filters.add(filter);
            return this;
        }

        public a a(e sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public c a() {
            return new c(filters, sortOrder);
        }
    }
}
