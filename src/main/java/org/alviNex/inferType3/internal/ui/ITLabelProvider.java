/*
 * Labels for the member tree. Access-set members get one shared arrow icon and a text naming their
 * declaring class. Types and method leaves take their icon from the JDT binding label provider,
 * using the base type binding and the method binding. All other text comes from toString.
 */
package org.alviNex.inferType3.internal.ui;

import org.eclipse.jdt.internal.ui.viewsupport.BindingLabelProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.ExistingTCType;

class ITLabelProvider extends BindingLabelProvider {
  
  /**
   * Created once when the class loads, from a resource next to InferTypeWizard, and shared by
   * every instance; this class's dispose leaves it in place.
   */
  private final static Image ACCESS_SET_METHOD_IMAGE = ImageDescriptor.createFromURL(InferTypeWizard.class.getResource("images/arrow_right.gif")).createImage();
  
  @Override
  public Image getImage(Object element) {
    if (element instanceof BindingWrapper)
      return ACCESS_SET_METHOD_IMAGE;
    if (element instanceof ExistingTCType)
      return super.getImage(((ExistingTCType) element).getBaseTypeBinding());
    if (element instanceof WrapperLeaf)
      return super.getImage(((WrapperLeaf) element).getWrapper().getMethodBinding());
    // Elements of any other kind, such as the root, get no image.
    return null;
  }
  
  @Override
  public String getText(Object element) {
    if (element instanceof BindingWrapper) {
      BindingWrapper wrapper = (BindingWrapper) element;
      // The text is the wrapper's own string followed by " (declared in <qualified class name>)".
      return wrapper.toString() + " (declared in " + wrapper.getMethodBinding().getDeclaringClass().getQualifiedName() + ')';
    }
    return element.toString();
  }
  
  @Override
  public void addListener(ILabelProviderListener listener) {
  }
  
  @Override
  public void dispose() {
  }
  
  @Override
  public boolean isLabelProperty(Object element, String property) {
    // Returning false means no property change ever causes a label to be redrawn.
    return false;
  }
  
  @Override
  public void removeListener(ILabelProviderListener listener) {
  }
  
}
