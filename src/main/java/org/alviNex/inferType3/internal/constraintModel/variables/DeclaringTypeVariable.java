package org.alviNex.inferType3.internal.constraintModel.variables;

import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;

/**
 * The type declaring a method. A constraint x &lt;= DeclaringTypeVariable(m) records that m is used
 * through x.
 */
public final class DeclaringTypeVariable extends ConstraintVariable2 {
	private final String bindingKey;

	/**
	 * @param bindingKey the key of the method's declaration
	 */
	public DeclaringTypeVariable(TType type, String bindingKey) {
		super(type);
		this.bindingKey = bindingKey;
	}

	public String getBindingKey() {
		return bindingKey;
	}

	@Override
	public int hashCode() {
		return bindingKey.hashCode() ^ getType().hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != DeclaringTypeVariable.class)
			return false;
		DeclaringTypeVariable otherVariable = (DeclaringTypeVariable) other;
		return bindingKey.equals(otherVariable.bindingKey) && getType() == otherVariable.getType();
	}

	@Override
	public String toString() {
		return "Decl(" + bindingKey + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
