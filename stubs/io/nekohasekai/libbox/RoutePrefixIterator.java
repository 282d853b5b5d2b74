/*
 * Stand-in for the sing-box core's prefix iterator.
 */
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> values;

    RoutePrefixIterator(List<RoutePrefix> values) {
        this.values = values.iterator();
    }

    public boolean hasNext() {
        return values.hasNext();
    }

    public RoutePrefix next() {
        return values.next();
    }
}
