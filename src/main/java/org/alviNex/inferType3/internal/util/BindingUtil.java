package org.alviNex.inferType3.internal.util;

import org.eclipse.jdt.core.dom.ITypeBinding;

public class BindingUtil {

	/**
	 * True when first is second or a subtype of it. Types are compared by the keys of their
	 * erasures, so type arguments do not count and bindings of different ASTs can be compared.
	 */
	public static boolean isFirstSubclassOrEqual(ITypeBinding first, ITypeBinding second) {
		return isSubclassOrEqual(first, second.getErasure().getKey());
	}

	private static boolean isSubclassOrEqual(ITypeBinding type, String erasureKey) {
		if (type.getErasure().getKey().equals(erasureKey))
			return true;
		ITypeBinding superclass = type.getSuperclass();
		if (superclass != null && isSubclassOrEqual(superclass, erasureKey))
			return true;
		for (ITypeBinding interf : type.getInterfaces()) {
			if (isSubclassOrEqual(interf, erasureKey))
				return true;
		}
		return false;
	}
}
