/*
 * Supplies the tree for the new-type page. Its root is a TypeHierarchy, and the root's children
 * are the access-set members plus every non-Object type that declares methods outside the access
 * set. A type's children are WrapperLeaf entries computed once in inputChanged and cached per
 * type. getParent rebuilds the upward links that CheckStateListener walks.
 */
package org.alviNex.inferType3.internal.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.alviNex.inferType3.internal.typeCalc.AccessSet;
import org.alviNex.inferType3.internal.typeCalc.BindingSet;
import org.alviNex.inferType3.internal.typeCalc.CovarianceType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.ExistingTCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TypeHierarchy;

/**
 * contains the method set of a type which is not included in the access set of
 * the reference
 */
class ITContentProvider implements ITreeContentProvider {

  /**
   * Members that the reference already uses; any method matching one of these is left out of the
   * leaf lists.
   */
  private AccessSet accessSet;
  /**
   * Filled only by inputChanged with one entry per type in the hierarchy, possibly an empty array,
   * so getChildren can look up any type returned by getAllTypes.
   */
  private Map<TCType, WrapperLeaf[]> childrenMap = new HashMap<TCType, WrapperLeaf[]>();
  /**
   * Null whenever the viewer input is not a TypeHierarchy; getParent returns it as the parent of
   * types and access-set members.
   */
  private TypeHierarchy typeHierarchy;

  public ITContentProvider(AccessSet accessSet) {
    this.accessSet = accessSet;
  }

  public Object[] getElements(Object inputElement) {
    return getChildren(inputElement);
  }

  public void dispose() {
  }

  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    if (newInput instanceof TypeHierarchy) {
      typeHierarchy = (TypeHierarchy) newInput;
      // Cleared first so that leaves from a previous input do not survive.
      childrenMap.clear();
      for (TCType t : typeHierarchy.getAllTypes()) {
        List<WrapperLeaf> children = new ArrayList<WrapperLeaf>();
        // Requires every type in the hierarchy to be an ExistingTCType; any other TCType would
        // fail this cast.
        BindingSet bindingSet = ((ExistingTCType) t).getDeclaredMethods();
        for (BindingWrapper w : bindingSet) {
          // A declared method becomes a leaf only if the access set does not contain it under the
          // CovarianceType.RECEIVER_POSSIBLE_SUBTYPE comparison.
          if (!accessSet.getMembers().contains(w, CovarianceType.RECEIVER_POSSIBLE_SUBTYPE))
            children.add(new WrapperLeaf(t, w));
        }
        childrenMap.put(t, children.toArray(new WrapperLeaf[children.size()]));
      }
    } else {
      typeHierarchy = null;
    }
  }

  public Object[] getChildren(Object parentElement) {
    if (parentElement instanceof TypeHierarchy) {
      List<Object> entries = new ArrayList<Object>();
      // add elements contained in the access set
      entries.addAll(accessSet.getMembers().getCollection());
      // exclude types without missing children
      for (TCType t : typeHierarchy.getAllTypes()) {
        if (t.isObject())
          continue;
        // A type whose declared methods are all in the access set has an empty leaf array and is
        // left out of the root list.
        if (childrenMap.get(t).length > 0)
          entries.add(t);
      }
      return entries.toArray();
    } else if (parentElement instanceof ExistingTCType) {
      return childrenMap.get(parentElement);
    } else {
      return new Object[0];
    }
  }

  /**
   * Leaves point to their type, the root has no parent, and everything else, both types and
   * access-set members, hangs directly under the hierarchy root.
   */
  public Object getParent(Object element) {
    if (element instanceof WrapperLeaf)
      return ((WrapperLeaf) element).getParent();
    else if (element instanceof TypeHierarchy)
      return null;
    else
      return typeHierarchy;
  }

  /**
   * Computes the full child array just to test it; for the root this rebuilds the whole entry list
   * on each call.
   */
  public boolean hasChildren(Object element) {
    if (getChildren(element).length > 0)
      return true;
    return false;
  }

}
