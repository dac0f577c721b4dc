package org.alviNex.inferType3.internal.typeCalc;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jdt.core.BindingKey;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.internal.corext.dom.Bindings;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper;

/**
 * A set of methods, kept in insertion order. Besides the equality of the wrappers, methods can be
 * matched under a {@link CovarianceType}, which also accepts another declaration of the same member.
 * This set is the receiver of such a match, the given method or set is the argument.
 */
public class BindingSet implements Iterable<BindingWrapper> {
	private final Set<BindingWrapper> bindings = new LinkedHashSet<BindingWrapper>();

	public boolean add(BindingWrapper wrapper) {
		return bindings.add(wrapper);
	}

	public boolean addAll(BindingSet other) {
		return bindings.addAll(other.bindings);
	}

	public boolean isEmpty() {
		return bindings.isEmpty();
	}

	public BindingWrapper[] toArray() {
		return bindings.toArray(new BindingWrapper[bindings.size()]);
	}

	public Collection<BindingWrapper> getCollection() {
		return bindings;
	}

	public Iterator<BindingWrapper> iterator() {
		return bindings.iterator();
	}

	/**
	 * True when a method of this set matches the given method under covarianceType.
	 */
	public boolean contains(BindingWrapper wrapper, CovarianceType covarianceType) {
		if (bindings.contains(wrapper))
			return true;
		if (covarianceType == CovarianceType.NONE)
			return false;
		for (BindingWrapper member : bindings) {
			if (matches(member, wrapper, covarianceType))
				return true;
		}
		return false;
	}

	/**
	 * True when every method of other is matched by a method of this set.
	 */
	public boolean containsAll(BindingSet other, CovarianceType covarianceType) {
		for (BindingWrapper wrapper : other.bindings) {
			if (!contains(wrapper, covarianceType))
				return false;
		}
		return true;
	}

	/**
	 * True when every method of other is matched by a method of this set and every method of this
	 * set matches a method of other.
	 */
	public boolean equals(BindingSet other, CovarianceType covarianceType) {
		return containsAll(other, covarianceType) && other.containsAll(this, covarianceType);
	}

	/**
	 * Removes the methods that superMethods already provides: the same method, or a method with
	 * an equal signature that overrides or is overridden by a method of superMethods.
	 */
	public void removeAllSuperMethods(BindingSet superMethods) {
		for (Iterator<BindingWrapper> iter = bindings.iterator(); iter.hasNext();) {
			BindingWrapper method = iter.next();
			if (superMethods.bindings.contains(method)) {
				iter.remove();
				continue;
			}
			IMethodBinding methodBinding = method.getMethodBinding();
			for (BindingWrapper superMethod : superMethods.bindings) {
				IMethodBinding superBinding = superMethod.getMethodBinding();
				if (hasEqualSignature(methodBinding, superBinding)
						&& (overrides(methodBinding, superBinding) || overrides(superBinding, methodBinding))) {
					iter.remove();
					break;
				}
			}
		}
	}

	private static boolean matches(BindingWrapper receiverMethod, BindingWrapper argumentMethod, CovarianceType covarianceType) {
		if (receiverMethod.equals(argumentMethod))
			return true;
		if (covarianceType == CovarianceType.NONE)
			return false;
		IMethodBinding receiver = receiverMethod.getMethodBinding(), argument = argumentMethod.getMethodBinding();
		return overrides(argument, receiver) || overrides(receiver, argument) || hasEqualSignature(receiver, argument);
	}

	/**
	 * True when subMethod overrides superMethod, directly or through methods in between.
	 */
	static boolean overrides(IMethodBinding subMethod, IMethodBinding superMethod) {
		if (!subMethod.getName().equals(superMethod.getName()))
			return false;
		if (subMethod.overrides(superMethod))
			return true;
		// IMethodBinding.overrides does not work for bindings of different ASTs, so the overridden
		// methods are also compared by the keys of their declarations.
		String superKey = superMethod.getMethodDeclaration().getKey();
		for (IMethodBinding overridden : Bindings.findOverriddenMethods(subMethod, false, false)) {
			if (overridden.getMethodDeclaration().getKey().equals(superKey) || overrides(overridden, superMethod))
				return true;
		}
		return false;
	}

	/**
	 * Compares name, type parameters, parameter types and return type.
	 */
	private static boolean hasEqualSignature(IMethodBinding first, IMethodBinding second) {
		return first.getName().equals(second.getName())
			&& new BindingKey(first.getKey()).toSignature().equals(new BindingKey(second.getKey()).toSignature());
	}
}
