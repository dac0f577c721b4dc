/*
 * A set of ConstraintVariable2 backed by a map from each variable to itself, so an equal variable
 * can be swapped for the instance already stored. addOrGet returns the stored instance, or adds
 * and returns its argument; every other operation works on the map's keys.
 */
package org.alviNex.inferType3.internal.util;

import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;

public class VariableSet extends AbstractSet<ConstraintVariable2> {
    private final Map<ConstraintVariable2, ConstraintVariable2> store = new HashMap<ConstraintVariable2, ConstraintVariable2>();
    
    /**
     * If v1 is stored and v2 equals v1, addOrGet(v2) returns v1 and leaves the set unchanged.
     */
    public final ConstraintVariable2 addOrGet(ConstraintVariable2 object) {
	ConstraintVariable2 result = this.store.get(object);
	if (result == null) {
	    this.add(object);
	    return object;
	} else
	    return result;
    }

    public final boolean add(ConstraintVariable2 object) {
	// putIfAbsent keeps the stored instance, so it stays the one addOrGet returns.
	if (this.store.putIfAbsent(object, object) == null) {
	    return true;
	} else
	    return false;
    }

    public final void clear() {
	this.store.clear();
    }

    public final boolean contains(Object object) {
	return this.store.containsKey(object);
    }

    public final boolean isEmpty() {
	return this.store.isEmpty();
    }

    public final Iterator<ConstraintVariable2> iterator() {
	// Removing through this iterator removes the key, and with it the mapping, from the backing
	// map.
	return this.store.keySet().iterator();
    }

    public final boolean remove(Object object) {
	// The stored instance is returned, which may be another one equal to object.
	if (this.store.remove(object) != null)
	    return true;
	return false;
    }

    public final int size() {
	return this.store.size();
    }
}
