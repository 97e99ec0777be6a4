// Stand-in for com.google.android.gms.drive.MetadataBuffer (Google Play services Drive API, not
// served; the app calls it by its obfuscated name m): the result of a query, in query order.
// Members under the names the callers use: b() = getCount, b(int) = get, and iteration.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class m implements Iterable<l> {

    private final List<l> items;

    m(List<l> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public int b() {
        return items.size();
    }

    public l b(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<l> iterator() {
        return items.iterator();
    }
}
