/*
 * Wraps a JDT method binding so that two bindings for the same declared method compare equal.
 * Identity rests on the method's index in its declaring type's method list, or on the binding key
 * when no index was found.
 */
package org.alviNex.inferType3.internal.typeCalc.hierarchy;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IMethodBinding;

public class BindingWrapper {
	private IMethodBinding methodBinding;
	private int index = -1;
	private IMethod originalMethod;

	/**
	 * Finds the method's position among the declaring type's methods. It tries exact element
	 * equality first, then isSimilar. If neither matches, or the binding has no Java element,
	 * index stays -1.
	 */
	public BindingWrapper(IMethodBinding methodBinding) throws JavaModelException {
		this.methodBinding = methodBinding;
		IMethod methodElement = (IMethod) methodBinding.getJavaElement();
		if (methodElement != null) {
			IType declClass = (IType) methodBinding.getDeclaringClass().getJavaElement();
			IMethod[] methods = declClass.getMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].equals(methodElement)) {
					index = i;
					return;
				}
			}
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].isSimilar(methodElement)) {
					index = i;
					return;
				}
			}
		}
	}

	public BindingWrapper(IMethodBinding methodBinding, int index) {
		this.methodBinding = methodBinding;
		this.index = index;
	}

	public IMethodBinding getMethodBinding() {
		return methodBinding;
	}

	/**
	 * Only the first replacement records the original element, so later updates still report the
	 * method the wrapper started from.
	 */
	public void setUpdatedMethodBinding(IMethodBinding methodBinding) {
		if (originalMethod == null) {
			originalMethod = (IMethod) this.methodBinding.getJavaElement();
		}
		this.methodBinding = methodBinding;
	}

	public IMethod getOriginalMethod() {
		return originalMethod == null ? (IMethod) methodBinding.getJavaElement() : originalMethod;
	}

	public String getTypeKey() {
		return methodBinding.getDeclaringClass().getKey();
	}

	@Override
	public String toString() {
		return methodBinding.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A known index is hashed directly. Index -1 uses the binding key instead, matching the
		// key comparison in equals.
		result = prime * result + ((index == -1 && methodBinding != null) ? methodBinding.getKey().hashCode() : index);
		result = prime * result + ((methodBinding == null) ? 0 : getTypeKey().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BindingWrapper other = (BindingWrapper) obj;
		if (index != other.index) {
			return false;
		}
		if (!getTypeKey().equals(other.getTypeKey())) {
			return false;
		}
		// With index -1, identity rests on the binding key alone, so the keys must also match.
		if (index == -1
				&& (methodBinding == null || !methodBinding.getKey()
						.equals(other.methodBinding.getKey()))) {
			return false;
		}
		return true;
	}

	

}
