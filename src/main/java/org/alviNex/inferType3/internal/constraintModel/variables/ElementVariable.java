package org.alviNex.inferType3.internal.constraintModel.variables;

import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;

/**
 * The type argument of its parent variable for one type parameter, e.g. Account in
 * List&lt;Account&gt;. It is keyed by the binding key of the type parameter (List's E).
 */
public final class ElementVariable extends ConstraintVariable2 {
	private final ConstraintVariable2 parent;
	private final String typeVariableKey;

	public ElementVariable(TType type, ConstraintVariable2 parent, String typeVariableKey) {
		super(type);
		this.parent = parent;
		this.typeVariableKey = typeVariableKey;
	}

	public ConstraintVariable2 getParentConstraintVariable() {
		return parent;
	}

	public String getTypeVariableKey() {
		return typeVariableKey;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(parent) ^ typeVariableKey.hashCode();
	}

	/**
	 * Parents are canonical, so they are compared by identity.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != ElementVariable.class)
			return false;
		ElementVariable otherVariable = (ElementVariable) other;
		return parent == otherVariable.parent && typeVariableKey.equals(otherVariable.typeVariableKey);
	}

	@Override
	public String toString() {
		return "Elem(" + parent + ", " + typeVariableKey + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
