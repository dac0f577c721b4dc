/*
 * Holds a BindingWrapper together with the TCType it belongs to; both are set once in the
 * constructor, and the text shown is the wrapper's own toString.
 */
package org.alviNex.inferType3.internal.ui;

import org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TCType;

class WrapperLeaf {
    private TCType parent;
    private BindingWrapper wrapper;
    
    public WrapperLeaf(TCType parent, BindingWrapper wrapper) {
	this.parent = parent;
	this.wrapper = wrapper;
    }
    
    public TCType getParent() {
	return this.parent;
    }
    
    public BindingWrapper getWrapper() {
	return this.wrapper;
    }
    
    public String toString() {
	return getWrapper().toString();
    }
}
