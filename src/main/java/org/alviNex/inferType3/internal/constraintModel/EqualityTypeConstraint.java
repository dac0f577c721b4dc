/*
 * Represents a constraint that two constraint variables must be equal, comparing the sides by
 * identity and ignoring their order. Since equals accepts both (a,b) and (b,a), hashCode combines
 * the sides with XOR, which gives the same value for either order.
 */
package org.alviNex.inferType3.internal.constraintModel;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ITypeConstraint2;

public class EqualityTypeConstraint implements ITypeConstraint2 {
	private final ConstraintVariable2 right;
	private final ConstraintVariable2 left;
	
	public EqualityTypeConstraint(ConstraintVariable2 left, ConstraintVariable2 right) {
		Assert.isNotNull(left);
		Assert.isNotNull(right);
		this.left= left;
		this.right= right;
	}
	/**
	 * Only objects of exactly this class can match, so an instance of a subclass yields false even
	 * when it holds the same variables.
	 */
	public final boolean equals(Object other) {
		if (other.getClass() != EqualityTypeConstraint.class) {
			return false;
		}
		ITypeConstraint2 otherTC= (ITypeConstraint2) other;
		if ( (left == otherTC.getLeft() && right == otherTC.getRight()) 
			|| (right == otherTC.getLeft() && left == otherTC.getRight())
			) {
			return true;
		} else {
			return false;
		}			
	}

	public final ConstraintVariable2 getLeft() {
		return left;
	}

	public final ConstraintVariable2 getRight() {
		return right;
	}

	public final int hashCode() {
		return left.hashCode() ^ right.hashCode();
	}
	
	public final String toString() {
		return left.toString() + " == " + right.toString();
	}
}
