// Stand-in for com.google.android.gms.drive.MetadataBuffer (Google Play services Drive API, not
// served): the result of a query, in query order.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }
}
