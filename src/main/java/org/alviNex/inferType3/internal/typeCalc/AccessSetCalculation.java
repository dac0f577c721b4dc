package org.alviNex.inferType3.internal.typeCalc;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ITypeConstraint2;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alviNex.inferType3.internal.constraintModel.EqualityTypeConstraint;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;
import org.alviNex.inferType3.internal.constraintModel.util.ConstraintTraversal;
import org.alviNex.inferType3.internal.constraintModel.variables.DeclaringTypeVariable;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.ExistingTCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TypeHierarchy;

/**
 * Computes the access sets of the variables Infer Type may redeclare: the selected variable and
 * every variable reached from it along the directed constraints. The access set of a variable holds
 * the methods used through it or through any variable its value flows into. A variable that keeps
 * another type of the hierarchy (an interface or superclass of the selected type, declared or
 * immutable) adds all methods of that type, since the new type has to be a subtype of it.
 * Immutable variables that keep the selected element from getting a new supertype are reported as
 * fatal errors.
 */
public final class AccessSetCalculation {

	private static final String OBJECT_NAME = "java.lang.Object"; //$NON-NLS-1$

	private AccessSetCalculation() {
	}

	/**
	 * @param ignoreSuperfluousMethods when true, methods that only redeclare a method of
	 * java.lang.Object (toString, equals, hashCode) are left out, as every type has them anyway
	 */
	public static void calculate(InferTypeConstraintsModel model, TypeHierarchy hierarchy, RefactoringStatus status, boolean ignoreSuperfluousMethods) throws JavaModelException {
		ConstraintVariable2 selected = model.getSelectedConstraintVariable();
		if (selected == null) {
			status.addFatalError("No declaration element found for the selection");
			return;
		}

		Set<ConstraintVariable2> variables = new LinkedHashSet<ConstraintVariable2>();
		variables.add(selected);
		Set<String> pinningDescriptions = new LinkedHashSet<String>();
		collectVariables(selected, hierarchy, variables, pinningDescriptions);
		for (String description : pinningDescriptions)
			status.addFatalError(description);

		ExistingTCType objectType = null;
		if (ignoreSuperfluousMethods)
			objectType = hierarchy.getType(selected.getType().getEnvironment().getJavaLangObject());

		// Each variable gets its own traversal; the graphs are small, and the sets of variables in
		// a cycle come out equal without special handling.
		for (ConstraintVariable2 variable : variables)
			InferTypeConstraintsModel.setAccessSet(variable, new AccessSet(collectMembers(variable, hierarchy, objectType)));
	}

	/**
	 * Whether the variable's type may not change.
	 */
	static boolean isImmutable(ConstraintVariable2 cv) {
		return InferTypeConstraintsModel.getImmutabilityDescription(cv) != null;
	}

	/**
	 * The description of an immutable variable, or a generic text when it has none.
	 */
	static String getImmutabilityMessage(ConstraintVariable2 cv) {
		String description = InferTypeConstraintsModel.getImmutabilityDescription(cv);
		if (description == null || description.length() == 0)
			return "The type of " + cv + " cannot be changed"; //$NON-NLS-1$
		return description;
	}

	/**
	 * Collects the mutable variables reached from the selected one. DeclaringTypeVariables and
	 * immutable variables end the walk; the immutable ones that pin the selected element are
	 * described in pinningDescriptions.
	 */
	private static void collectVariables(ConstraintVariable2 selected, final TypeHierarchy hierarchy,
			final Set<ConstraintVariable2> variables, final Set<String> pinningDescriptions) throws JavaModelException {
		ConstraintTraversal.visitAllDirectedConstraints(selected, new ConstraintTraversal.Visitor() {
			public boolean visit(ConstraintVariable2 base, ConstraintVariable2 other, ITypeConstraint2 constraint) throws JavaModelException {
				if (isImmutable(other)) {
					if (pinsType(other, constraint, hierarchy))
						pinningDescriptions.add(getImmutabilityMessage(other));
					return false;
				}
				if (other instanceof DeclaringTypeVariable)
					return false;
				variables.add(other);
				return true;
			}
		});
	}

	/**
	 * An immutable variable pins the selected element when the new type could not be made a
	 * subtype of its type: the type is a class other than Object, or the selected type itself. An
	 * equality constraint asks for exactly the immutable's type, which always pins.
	 */
	private static boolean pinsType(ConstraintVariable2 immutable, ITypeConstraint2 constraint, TypeHierarchy hierarchy) {
		if (constraint instanceof EqualityTypeConstraint)
			return true;
		ExistingTCType type = hierarchy.getType(immutable.getType());
		if (type != null)
			return type.equals(hierarchy.getOriginalSelectedType()) || (!type.isInterface() && !type.isObject());
		TType erasure = immutable.getType() == null ? null : immutable.getType().getErasure();
		return erasure != null && erasure.isClass() && !erasure.isJavaLangObject();
	}

	private static BindingSet collectMembers(ConstraintVariable2 variable, final TypeHierarchy hierarchy, final ExistingTCType objectType) throws JavaModelException {
		final BindingSet members = new BindingSet();
		ConstraintTraversal.visitAllDirectedConstraints(variable, new ConstraintTraversal.Visitor() {
			public boolean visit(ConstraintVariable2 base, ConstraintVariable2 other, ITypeConstraint2 constraint) throws JavaModelException {
				if (other instanceof DeclaringTypeVariable && !isImmutable(other)) {
					// A method the hierarchy does not know is not one of the selected type's
					// methods, so there is nothing to declare for it.
					BindingWrapper method = hierarchy.getMethod(((DeclaringTypeVariable) other).getBindingKey());
					if (method != null && !isObjectMethod(method) && !isSuperfluous(method, objectType))
						add(members, method);
					return false;
				}
				addTypeMembers(members, other, hierarchy);
				return !isImmutable(other) && !(other instanceof DeclaringTypeVariable);
			}
		});
		return keepOverridden(members);
	}

	/**
	 * A method, the methods it overrides and the methods of its signature in other supertypes
	 * stand for one member, which is kept once: by its first most general declaration, as the
	 * types of the hierarchy declare it.
	 */
	private static BindingSet keepOverridden(BindingSet members) {
		BindingSet result = new BindingSet();
		for (BindingWrapper method : members) {
			boolean overriding = false;
			for (BindingWrapper other : members)
				overriding |= !other.equals(method) && BindingSet.overrides(method.getMethodBinding(), other.getMethodBinding());
			if (!overriding && !result.contains(method, CovarianceType.ARGUMENT_POSSIBLE_SUBTYPE))
				result.add(method);
		}
		return result;
	}

	/**
	 * A variable keeping another type of the hierarchy than the selected one needs all of that
	 * type's methods.
	 */
	private static void addTypeMembers(BindingSet members, ConstraintVariable2 other, TypeHierarchy hierarchy) {
		ExistingTCType type = hierarchy.getType(other.getType());
		if (type == null || type.isObject() || type.equals(hierarchy.getOriginalSelectedType()))
			return;
		for (BindingWrapper method : type.getAllMethods()) {
			if (!isObjectMethod(method))
				add(members, method);
		}
	}

	private static void add(BindingSet members, BindingWrapper method) {
		if (!members.contains(method, CovarianceType.NONE))
			members.add(method);
	}

	private static boolean isObjectMethod(BindingWrapper method) {
		return OBJECT_NAME.equals(method.getMethodBinding().getDeclaringClass().getErasure().getQualifiedName());
	}

	/**
	 * Whether the method redeclares one of java.lang.Object's methods; objectType is null when
	 * such methods are kept.
	 */
	private static boolean isSuperfluous(BindingWrapper method, ExistingTCType objectType) {
		if (objectType == null)
			return false;
		IMethodBinding binding = method.getMethodBinding();
		for (BindingWrapper objectMethod : objectType.getDeclaredMethods()) {
			if (binding.isSubsignature(objectMethod.getMethodBinding()))
				return true;
		}
		return false;
	}
}
