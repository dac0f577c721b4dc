/*
 * Map that keeps at most maxCache entries and drops the least recently used one once a put goes
 * past that limit.
 */
package org.alviNex.inferType3.internal.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheMap<K, V> extends LinkedHashMap<K, V> {
    private int maxCache;
    private static final long serialVersionUID = 1L;

    public CacheMap(int maxCache) {
        // Passing true for access order makes get count as a use, so with maxCache 2 a third put
        // evicts whichever entry was read or written least recently.
        super(maxCache, 0.75F, true);
        this.maxCache = maxCache;
    }

    @SuppressWarnings("unchecked")
    protected final boolean removeEldestEntry(Map.Entry eldest) {
        if (size() > this.maxCache)
            return true;
        else
            return false;
    }

}
