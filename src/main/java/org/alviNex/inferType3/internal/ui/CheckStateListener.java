/*
 * Drives the check boxes of the member tree on the new-type page and keeps the refactoring's
 * member selection in step with them. Access-set members cannot be unchecked, a type's check state
 * is pushed down to its method leaves, and a leaf change is pulled back up through its ancestors
 * as checked, unchecked or gray. After every change it rebuilds the full selection from the viewer
 * and hands it to the refactoring.
 */
package org.alviNex.inferType3.internal.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.alviNex.inferType3.InferTypeRefactoring;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.ExistingTCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TCType;

class CheckStateListener implements ICheckStateListener {
  
  private InferTypeRefactoring refactoring;

  public CheckStateListener(InferTypeRefactoring refactoring) {
    this.refactoring = refactoring;
  }
  
  public void checkStateChanged(CheckStateChangedEvent event) {
    Object e = event.getElement();
    CheckboxTreeViewer checkBoxTreeViewer = (CheckboxTreeViewer) event.getCheckable();
    ITContentProvider contentProvider = (ITContentProvider) checkBoxTreeViewer.getContentProvider();
    
    // Access-set members are checked again at once, so a user's attempt to uncheck them has no
    // lasting effect.
    if (e instanceof BindingWrapper) {
      checkBoxTreeViewer.setChecked(e, true);
    } else if (e instanceof TCType) {
      // Checking or unchecking a type sets every leaf below it the same way, so the type is never
      // partial and its gray mark is cleared.
      checkBoxTreeViewer.setSubtreeChecked(e, event.getChecked());
      checkBoxTreeViewer.setGrayed(e, false);
    } else {
      // for a WrapperLeaf we may have to handle ancestors
      checkBoxTreeViewer.setChecked(e, event.getChecked());
      // Per ITContentProvider.getParent, a leaf's parent is its type, a type's parent is the type
      // hierarchy root, and the root's parent is null, which ends the loop.
      Object p = contentProvider.getParent(e);
      while (p!=null) {
        // Example: a type with three leaves, two of them checked, clears both flags and ends up
        // gray-checked; with zero checked it is unchecked, and with all three checked it is fully
        // checked.
        boolean allChecked = true, noneChecked = true;
        // For the root, the children include the access-set members, which always stay checked, so
        // the root is never reported as none checked.
        for (Object c: contentProvider.getChildren(p)) {
          if (checkBoxTreeViewer.getChecked(c))
            noneChecked = false;
          else
            allChecked = false;
        }
        if (noneChecked) {
          checkBoxTreeViewer.setChecked(p, false);
          checkBoxTreeViewer.setGrayed(p, false);
        } else if (allChecked) {
          checkBoxTreeViewer.setChecked(p, true);
          checkBoxTreeViewer.setGrayed(p, false);
        } else {
          checkBoxTreeViewer.setGrayChecked(p, true);
        }
        p = contentProvider.getParent(p);
      }
    }
    List<ExistingTCType> checkedInterfaces = new ArrayList<ExistingTCType>();
    List<BindingWrapper> checkedWrapper = new ArrayList<BindingWrapper>();
    Object[] checkedElements = checkBoxTreeViewer.getCheckedElements();
    for (Object elem: checkedElements) {
      if (elem instanceof WrapperLeaf) {
        checkedWrapper.add(((WrapperLeaf) elem).getWrapper());
      } else if (elem instanceof ExistingTCType) {
        // A grayed type is only partly selected, so only fully checked interface types are passed
        // on.
        if (checkBoxTreeViewer.getGrayed(elem))
          continue;
        ExistingTCType t = (ExistingTCType) elem;
        if (t.isInterface())
          checkedInterfaces.add(t);
      }
    }
    // The lists are rebuilt from scratch on every event, so the refactoring always receives the
    // complete current selection rather than a delta.
    refactoring.setCheckedMembers(checkedWrapper, checkedInterfaces);
  }

}
