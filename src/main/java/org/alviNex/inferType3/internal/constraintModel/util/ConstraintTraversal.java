package org.alviNex.inferType3.internal.constraintModel.util;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.corext.refactoring.structure.constraints.ConditionalTypeConstraint;
import org.eclipse.jdt.internal.corext.refactoring.structure.constraints.CovariantTypeConstraint;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ITypeConstraint2;
import org.alviNex.inferType3.internal.constraintModel.EqualityTypeConstraint;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;

/**
 * Utility functions to process all the constraints of the constraint model that
 * are transitively linked to a certain {@link ConstraintVariable2} element.
 *
 */
public class ConstraintTraversal {
	public interface Visitor {
		/**
		 * Called for each constraint that is traversed.
		 * 
		 * @param baseConstraintVariable2
		 *            the variable whose constraints are currently being
		 *            traversed
		 * @param otherConstraintVariable2
		 *            the other <code>ConstraintVariable2</code> element of the
		 *            constraint
		 * @param constraint
		 *            the constraint that was traversed; it always involves the
		 *            <code>
		 *            baseConstraintVariable2</code> element
		 *            
		 * @return false if the traversal should be aborted; return of true means that traversal should proceed 
		 * @throws JavaModelException
		 */
		public boolean visit(ConstraintVariable2 baseConstraintVariable2, ConstraintVariable2 otherConstraintVariable2,
				ITypeConstraint2 constraint) throws JavaModelException;
	}

	/**
	 * Follows a constraint only when baseCv is its left side or it is an equality constraint, so
	 * the walk goes one way along subtype edges. Each call starts with an empty visited set.
	 */
	public static void visitAllDirectedConstraints(ConstraintVariable2 baseCv, Visitor constraintVisitor)
			throws JavaModelException {
		visitConnectedConstraints(new HashSet<ITypeConstraint2>(), baseCv, constraintVisitor, true);
	}

	/**
	 * Follows constraints in either direction. Each call starts with an empty visited set.
	 */
	public static void visitAllConnectedConstraints(ConstraintVariable2 baseCv, Visitor constraintVisitor)
			throws JavaModelException {
		visitConnectedConstraints(new HashSet<ITypeConstraint2>(), baseCv, constraintVisitor, false);
	}

	/**
	 * Visits only the constraints that use baseCv directly, always in directed mode. Constraints
	 * are added to the caller's set, so repeated calls with the same set skip them. Returns false
	 * as soon as the visitor aborts.
	 */
	public static boolean visitSingleStep(Set<ITypeConstraint2> currentProcessSet, ConstraintVariable2 baseCv,
			Visitor constraintVisitor) throws JavaModelException {
		
		Collection<ITypeConstraint2> constraints = InferTypeConstraintsModel.getVariableUsage(baseCv);
		for (Iterator<ITypeConstraint2> iter = constraints.iterator(); iter.hasNext();) {
			ITypeConstraint2 constraint = iter.next();

			ConstraintVariable2 otherConstraintVariable2 = constraint.getLeft() == baseCv ? constraint.getRight()
					: constraint.getLeft();
					
			if(shouldFollowConstraint(baseCv, currentProcessSet, constraint, otherConstraintVariable2, true)){
				// Marked before the visit so that a cycle reaching this constraint again from the
				// other side stops here.
				currentProcessSet.add(constraint);
				
				if (!constraintVisitor.visit(baseCv, otherConstraintVariable2, constraint)) {
					return false;
				}
			}				
		}

		return true;
	}

	/**
	 * Conditional and covariant constraints are never followed. In directed mode an equality
	 * constraint counts in both directions.
	 */
	private static boolean shouldFollowConstraint(ConstraintVariable2 variable,
			Set<ITypeConstraint2> currentProcessSet, ITypeConstraint2 constraint,
			ConstraintVariable2 otherConstraintVariable2, boolean directed) {
		if (currentProcessSet.contains(constraint) || constraint instanceof ConditionalTypeConstraint
				|| constraint instanceof CovariantTypeConstraint) {
			return false;
		}
			
		if (directed) {
			if (constraint.getLeft() != variable && !(constraint instanceof EqualityTypeConstraint)) { 
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Recursion depth grows with the length of the constraint chain. A visitor returning false
	 * only stops descending through that constraint; the remaining constraints of base are still
	 * visited.
	 */
	private static void visitConnectedConstraints(Set<ITypeConstraint2> currentProcessSet,
			ConstraintVariable2 base, Visitor constraintVisitor, boolean directed) throws JavaModelException {
		// On restart the shared set keeps constraints that were already visited, so the visitor is
		// not called for them twice.
		while (true) {
			Collection<ITypeConstraint2> constraints = InferTypeConstraintsModel.getVariableUsage(base);
			try {
				for (ITypeConstraint2 constraint : constraints) {
					ConstraintVariable2 otherConstraintVariable2 = constraint.getLeft() == base ? constraint.getRight()
							: constraint.getLeft();
					
					if(shouldFollowConstraint(base, currentProcessSet, constraint, otherConstraintVariable2, directed)){
						currentProcessSet.add(constraint);					
						
						if (constraintVisitor.visit(base, otherConstraintVariable2, constraint)) {
							visitConnectedConstraints(currentProcessSet, otherConstraintVariable2, constraintVisitor, directed);
						}
					}
				}

				break;
			} catch (ConcurrentModificationException e) {
				// the model changed while iterating through the constraints;
				// simply start over again
			}
		}
	}
}
