package org.alviNex.inferType3.internal.constraintModel.variables;

import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;

/**
 * The inferred type argument of one call of a generic method; unique per construction.
 */
public final class GenericMethodTypeArgumentVariable extends ConstraintVariable2 {

	public GenericMethodTypeArgumentVariable(TType type) {
		super(type);
	}
}
