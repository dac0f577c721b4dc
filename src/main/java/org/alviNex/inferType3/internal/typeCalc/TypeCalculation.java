package org.alviNex.inferType3.internal.typeCalc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.CaptureType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.WildcardType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ITypeConstraint2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.SubTypeConstraint2;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alviNex.inferType3.InferTypeRefactoring;
import org.alviNex.inferType3.internal.constraintModel.EqualityTypeConstraint;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;
import org.alviNex.inferType3.internal.constraintModel.util.ConstraintTraversal;
import org.alviNex.inferType3.internal.constraintModel.variables.DeclaringTypeVariable;
import org.alviNex.inferType3.internal.constraintModel.variables.ElementVariable;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.ExistingTCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.NewTCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TypeHierarchy;

/**
 * Gives the selected variable its minimal type and every variable its value flows into a type
 * that keeps each constraint satisfied. Variables declared with the selected type may change;
 * every other reached variable keeps its type (immutable ones, those declared with a supertype,
 * type arguments when they may not change, type-variable ones), and the types flowing into it are
 * made its subtypes where possible. Conflicts end up as fatal errors in the status.
 * <p>
 * Variables that reach each other (an equality constraint, or a cycle of subtype constraints)
 * must have one type, so the changeable variables are grouped into strongly connected
 * components, which are typed in topological order from the selected variable's component.
 */
public class TypeCalculation {

	private static final String PLUGIN_ID = "org.alviNex.inferType3"; //$NON-NLS-1$

	/**
	 * A traversed constraint: from &lt;= to, or from == to.
	 */
	private static final class Edge {
		final ConstraintVariable2 from;
		final ConstraintVariable2 to;
		final boolean equality;

		Edge(ConstraintVariable2 from, ConstraintVariable2 to, boolean equality) {
			this.from = from;
			this.to = to;
			this.equality = equality;
		}
	}

	private final InferTypeConstraintsModel model;
	private final TypeHierarchy hierarchy;
	private final boolean noAbstractClasses;
	private final boolean changeTypeArguments;

	/** Changeable variables, in the order the walk reached them. */
	private final List<ConstraintVariable2> variables = new ArrayList<ConstraintVariable2>();
	/** Constraints between two changeable variables. */
	private final List<Edge> edges = new ArrayList<Edge>();
	/** Constraints from a changeable variable to one that keeps its type. */
	private final List<Edge> fixedEdges = new ArrayList<Edge>();
	private final Map<ConstraintVariable2, List<ConstraintVariable2>> successors = new HashMap<ConstraintVariable2, List<ConstraintVariable2>>();
	private final Map<ConstraintVariable2, TCType> types = new HashMap<ConstraintVariable2, TCType>();
	/** Types whose argument TType has been set. */
	private final Set<TCType> typesWithArgument = new HashSet<TCType>();

	public TypeCalculation(InferTypeConstraintsModel model, TypeHierarchy hierarchy, boolean noAbstractClasses, boolean changeTypeArguments) {
		this.model = model;
		this.hierarchy = hierarchy;
		this.noAbstractClasses = noAbstractClasses;
		this.changeTypeArguments = changeTypeArguments;
	}

	/**
	 * @param newTypeName name of the new type for the selected variable
	 * @param checkedMembers further methods the new type must declare, or null
	 * @param checkedInterfaces interfaces the new type must extend, or null
	 * @param redeclareDEs when false only the selected variable's type is made (and the hierarchy
	 * changed for it); no variable is given a new type
	 */
	public void determineTypes(String newTypeName, Iterable<BindingWrapper> checkedMembers, Iterable<ExistingTCType> checkedInterfaces,
			boolean redeclareDEs, RefactoringStatus status) throws JavaModelException {
		ConstraintVariable2 selected = model.getSelectedConstraintVariable();
		if (selected == null) {
			status.addFatalError("No declaration element found for the selection");
			return;
		}
		if (selected instanceof ElementVariable && !changeTypeArguments) {
			status.addEntry(RefactoringStatus.FATAL, "Type arguments may not be changed", null, PLUGIN_ID,
					InferTypeRefactoring.ERROR_CODE_TYPE_ARGUMENT_MODIFICATION_NECESSARY);
			return;
		}
		if (InferTypeConstraintsModel.getAccessSet(selected) == null) {
			status.addFatalError("No access set calculated for " + selected); //$NON-NLS-1$
			return;
		}

		TCType initialType = determineInitialType(selected, newTypeName, checkedMembers, checkedInterfaces, status);
		if (initialType == null || status.hasFatalError() || !redeclareDEs)
			return;

		collect(selected);
		List<List<ConstraintVariable2>> components = new ComponentFinder().find(selected);
		Map<ConstraintVariable2, List<ConstraintVariable2>> componentOf = new HashMap<ConstraintVariable2, List<ConstraintVariable2>>();
		for (List<ConstraintVariable2> component : components)
			for (ConstraintVariable2 variable : component)
				componentOf.put(variable, component);

		for (List<ConstraintVariable2> component : components) {
			TCType type;
			if (component.contains(selected)) {
				type = initialType;
			} else {
				type = determineComponentType(component, componentOf, status);
				if (type == null)
					return;
			}
			for (ConstraintVariable2 variable : component)
				types.put(variable, type);
			checkFixedEdges(component, status);
			if (status.hasFatalError())
				return;
		}

		for (ConstraintVariable2 variable : variables) {
			TCType type = types.get(variable);
			// A variable whose type stays the declared one needs no change.
			if (type != null && !type.equals(hierarchy.getType(variable.getType())))
				InferTypeConstraintsModel.setNewType(variable, type);
		}
	}

	/* ---------------------------------------------------------------- initial type */

	/**
	 * Checked members or interfaces mean an existing type no longer fits, so a new type is forced.
	 * The checked members are handed in through a temporarily widened access set, so the new type
	 * declares them and the selected variable's own access set stays as calculated.
	 */
	private TCType determineInitialType(ConstraintVariable2 selected, String newTypeName, Iterable<BindingWrapper> checkedMembers,
			Iterable<ExistingTCType> checkedInterfaces, RefactoringStatus status) throws JavaModelException {
		boolean hasMembers = checkedMembers != null && checkedMembers.iterator().hasNext();
		boolean hasInterfaces = checkedInterfaces != null && checkedInterfaces.iterator().hasNext();
		if (hasMembers || hasInterfaces)
			hierarchy.setForceNewInitial(true);

		AccessSet accessSet = InferTypeConstraintsModel.getAccessSet(selected);
		TCType type;
		if (hasMembers) {
			BindingSet members = new BindingSet();
			members.addAll(accessSet.getMembers());
			for (BindingWrapper member : checkedMembers) {
				if (!members.contains(member, CovarianceType.NONE))
					members.add(member);
			}
			InferTypeConstraintsModel.setAccessSet(selected, new AccessSet(members));
			try {
				type = hierarchy.getInitialMinimalType(selected, newTypeName, status);
			} finally {
				InferTypeConstraintsModel.setAccessSet(selected, accessSet);
			}
		} else {
			type = hierarchy.getInitialMinimalType(selected, newTypeName, status);
		}
		typesWithArgument.add(type);

		if (hasInterfaces) {
			for (ExistingTCType checkedInterface : checkedInterfaces) {
				if (!makeSubtype(type, checkedInterface, status))
					return null;
			}
		}
		return type;
	}

	/* ---------------------------------------------------------------- walk */

	/**
	 * Records the constraints reached from the selected variable. The walk ends at
	 * DeclaringTypeVariables (the access sets cover them) and at variables keeping their type.
	 */
	private void collect(ConstraintVariable2 selected) throws JavaModelException {
		variables.add(selected);
		final Set<ConstraintVariable2> known = new HashSet<ConstraintVariable2>(variables);
		ConstraintTraversal.visitAllDirectedConstraints(selected, new ConstraintTraversal.Visitor() {
			public boolean visit(ConstraintVariable2 base, ConstraintVariable2 other, ITypeConstraint2 constraint) throws JavaModelException {
				boolean equality = constraint instanceof EqualityTypeConstraint;
				if (!equality && !(constraint instanceof SubTypeConstraint2 && constraint.getLeft() == base))
					return false;
				if (other instanceof DeclaringTypeVariable && !AccessSetCalculation.isImmutable(other))
					return false;
				if (keepsType(other)) {
					fixedEdges.add(new Edge(base, other, equality));
					return false;
				}
				if (known.add(other))
					variables.add(other);
				edges.add(new Edge(base, other, equality));
				addSuccessor(base, other);
				if (equality)
					addSuccessor(other, base);
				return true;
			}
		});
	}

	private void addSuccessor(ConstraintVariable2 from, ConstraintVariable2 to) {
		List<ConstraintVariable2> list = successors.get(from);
		if (list == null) {
			list = new ArrayList<ConstraintVariable2>();
			successors.put(from, list);
		}
		list.add(to);
	}

	/**
	 * Only variables declared with the selected type (by erasure) may get a new type.
	 */
	private boolean keepsType(ConstraintVariable2 cv) {
		if (AccessSetCalculation.isImmutable(cv))
			return true;
		ExistingTCType declaredType = hierarchy.getType(cv.getType());
		if (declaredType == null || !declaredType.equals(hierarchy.getOriginalSelectedType()))
			return true;
		if (cv instanceof ElementVariable && !changeTypeArguments)
			return true;
		return isTypeVariable(cv.getType());
	}

	private static boolean isTypeVariable(TType type) {
		if (type instanceof CaptureType)
			type = ((CaptureType) type).getWildcard();
		if (type instanceof WildcardType)
			type = ((WildcardType) type).getBound();
		return type != null && type.isTypeVariable();
	}

	/* ---------------------------------------------------------------- types */

	/**
	 * The type is found for the first predecessor's type; the other predecessors' types are made
	 * its subtypes.
	 */
	private TCType determineComponentType(List<ConstraintVariable2> component, Map<ConstraintVariable2, List<ConstraintVariable2>> componentOf,
			RefactoringStatus status) throws JavaModelException {
		ConstraintVariable2 representative = null;
		TCType firstSubType = null;
		Set<TCType> otherSubTypes = new LinkedHashSet<TCType>();
		for (Edge edge : edges) {
			if (componentOf.get(edge.to) != component || componentOf.get(edge.from) == component)
				continue;
			TCType subType = types.get(edge.from);
			if (firstSubType == null) {
				firstSubType = subType;
				representative = edge.to;
			} else if (!subType.equals(firstSubType)) {
				otherSubTypes.add(subType);
			}
		}
		if (firstSubType == null || InferTypeConstraintsModel.getAccessSet(representative) == null) {
			status.addFatalError("Could not determine a type for " + component.get(0)); //$NON-NLS-1$
			return null;
		}

		TCType type;
		if (!firstSubType.isModifiable() && !firstSubType.isObject()) {
			// A new supertype could not be added to it, and it has all the methods needed.
			type = firstSubType;
		} else {
			type = hierarchy.getType(representative, firstSubType, status);
		}
		if (typesWithArgument.add(type))
			type.setArgumentTType(representative.getType());
		for (TCType subType : otherSubTypes) {
			if (!makeSubtype(subType, type, status))
				return null;
		}
		return type;
	}

	/**
	 * Checks the constraints from the component's variables to variables that keep their type.
	 */
	private void checkFixedEdges(List<ConstraintVariable2> component, RefactoringStatus status) throws JavaModelException {
		for (Edge edge : fixedEdges) {
			if (!component.contains(edge.from))
				continue;
			TCType type = types.get(edge.from);
			ConstraintVariable2 fixed = edge.to;
			ExistingTCType fixedType = hierarchy.getType(fixed.getType());

			if (AccessSetCalculation.isImmutable(fixed)) {
				String message = AccessSetCalculation.getImmutabilityMessage(fixed);
				if (edge.equality) {
					if (!type.equals(fixedType))
						status.addFatalError(message);
				} else if (fixedType == null) {
					TType erasure = fixed.getType() == null ? null : fixed.getType().getErasure();
					if (erasure != null && erasure.isClass() && !erasure.isJavaLangObject())
						status.addFatalError(message);
				} else if (!isSubtype(type, fixedType)) {
					// Only an interface can become a supertype of the new type here.
					if (fixedType.isInterface() && !fixedType.equals(hierarchy.getOriginalSelectedType()))
						makeSubtype(type, fixedType, message, status);
					else
						status.addFatalError(message);
				}
			} else if (fixedType == null) {
				// not a type of the selected type's hierarchy: nothing to keep consistent
				continue;
			} else if (fixedType.equals(hierarchy.getOriginalSelectedType())) {
				// declared with the selected type, but it must not change
				if (!type.equals(fixedType)) {
					if (fixed instanceof ElementVariable)
						status.addEntry(RefactoringStatus.FATAL, "The type argument " + fixedType.getTypeName() + " of " + describe(((ElementVariable) fixed).getParentConstraintVariable())
								+ " would have to be changed", null, PLUGIN_ID, InferTypeRefactoring.ERROR_CODE_TYPE_ARGUMENT_MODIFICATION_NECESSARY);
					else
						status.addFatalError("The type variable " + fixed.getType().getName() + " of " + describe(fixed) + " would have to be changed");
				}
			} else if (edge.equality) {
				if (!type.equals(fixedType))
					status.addFatalError(describe(fixed) + " would have to be of type " + type.getTypeName() + " instead of " + fixedType.getTypeName());
			} else {
				makeSubtype(type, fixedType, status);
			}
		}
	}

	private static String describe(ConstraintVariable2 cv) {
		String name = InferTypeConstraintsModel.getSimpleName(cv);
		return name != null ? name : cv.toString();
	}

	private static boolean isSubtype(TCType subType, TCType superType) {
		return superType.isObject() || subType.equals(superType) || subType.getAllSupertypes().contains(superType);
	}

	private boolean makeSubtype(TCType subType, TCType superType, RefactoringStatus status) throws JavaModelException {
		return makeSubtype(subType, superType, null, status);
	}

	/**
	 * Makes subType a subtype of superType. An interface is added to subType; a class becomes the
	 * superclass of a new type, which turns it into an abstract class.
	 * @param message the fatal error reported when it cannot be done, or null for a generic one
	 * @return false when it cannot be done; a fatal error is then in the status
	 */
	private boolean makeSubtype(TCType subType, TCType superType, String message, RefactoringStatus status) throws JavaModelException {
		if (isSubtype(subType, superType))
			return true;
		if (superType.getAllSupertypes().contains(subType)) {
			status.addFatalError(message != null ? message : "The type " + subType.getTypeName() + " would have to be a subtype of its subtype " + superType.getTypeName());
			return false;
		}
		if (!subType.isModifiable()) {
			status.addFatalError(message != null ? message : "The type " + subType.getTypeName() + " cannot be changed to be a subtype of " + superType.getTypeName());
			return false;
		}
		if (superType.isInterface())
			return hierarchy.addSupertype(subType, superType, status) && !status.hasFatalError();

		if (message != null) {
			status.addFatalError(message);
			return false;
		}
		if (!(subType instanceof NewTCType)) {
			status.addFatalError("The type " + subType.getTypeName() + " would have to become a subclass of " + superType.getTypeName());
			return false;
		}
		if (noAbstractClasses) {
			status.addFatalError("The new type " + subType.getTypeName() + " would have to be an abstract class extending " + superType.getTypeName()
					+ ", but abstract classes may not be generated");
			return false;
		}
		return makeAbstractClass((NewTCType) subType, superType, status);
	}

	/**
	 * Makes the new type a subclass of superClass, or of a subclass of it which all of the new
	 * type's subtypes extend. The subtypes, which implemented the new type, then extend it.
	 */
	private boolean makeAbstractClass(NewTCType newType, TCType superClass, RefactoringStatus status) throws JavaModelException {
		TCType currentSuperClass = newType.getSuperType();
		if (!newType.isInterface()) {
			// already a class: its superclass may only be replaced by a subclass of it
			if (currentSuperClass == null || currentSuperClass.isObject() || superClass.getAllSupertypes().contains(currentSuperClass)) {
				newType.setSuperType(superClass, status);
				return !status.hasFatalError();
			}
			status.addFatalError("The new type " + newType.getTypeName() + " cannot extend both " + currentSuperClass.getTypeName() + " and " + superClass.getTypeName());
			return false;
		}

		List<TCType> subTypes = new ArrayList<TCType>();
		TCType chosenSuperClass = superClass;
		for (TCType type : hierarchy.getAllTypes()) {
			Set<TCType> interfaces = type.getInterfaces() == null ? Collections.<TCType>emptySet() : type.getInterfaces();
			if (!interfaces.contains(newType))
				continue;
			if (type.isInterface()) {
				status.addFatalError("The new type " + newType.getTypeName() + " would have to be an abstract class extending " + superClass.getTypeName()
						+ ", but the interface " + type.getTypeName() + " extends it");
				return false;
			}
			TCType typeSuperClass = type.getSuperType();
			if (typeSuperClass != null && !typeSuperClass.isObject() && !typeSuperClass.equals(chosenSuperClass)) {
				if (chosenSuperClass == superClass && typeSuperClass.getAllSupertypes().contains(superClass)) {
					chosenSuperClass = typeSuperClass;
				} else {
					status.addFatalError("The new type " + newType.getTypeName() + " cannot be inserted as an abstract class between " + type.getTypeName()
							+ " and its superclass " + typeSuperClass.getTypeName());
					return false;
				}
			}
			subTypes.add(type);
		}

		newType.setSuperType(chosenSuperClass, status);
		for (TCType type : subTypes) {
			type.removeInterface(newType);
			type.setSuperType(newType, status);
		}
		return !status.hasFatalError();
	}

	/* ---------------------------------------------------------------- components */

	/**
	 * Tarjan's algorithm on the changeable variables. The components come out with every
	 * component before the ones it reaches, so the selected variable's component is first.
	 */
	private final class ComponentFinder {
		private final Map<ConstraintVariable2, Integer> index = new HashMap<ConstraintVariable2, Integer>();
		private final Map<ConstraintVariable2, Integer> lowLink = new HashMap<ConstraintVariable2, Integer>();
		private final List<ConstraintVariable2> stack = new ArrayList<ConstraintVariable2>();
		private final Set<ConstraintVariable2> onStack = new HashSet<ConstraintVariable2>();
		private final List<List<ConstraintVariable2>> components = new ArrayList<List<ConstraintVariable2>>();

		List<List<ConstraintVariable2>> find(ConstraintVariable2 start) {
			visit(start);
			Collections.reverse(components);
			return components;
		}

		private void visit(ConstraintVariable2 variable) {
			int number = index.size();
			index.put(variable, number);
			lowLink.put(variable, number);
			stack.add(variable);
			onStack.add(variable);
			List<ConstraintVariable2> next = successors.get(variable);
			if (next != null) {
				for (ConstraintVariable2 successor : next) {
					if (!index.containsKey(successor)) {
						visit(successor);
						lowLink.put(variable, Math.min(lowLink.get(variable), lowLink.get(successor)));
					} else if (onStack.contains(successor)) {
						lowLink.put(variable, Math.min(lowLink.get(variable), index.get(successor)));
					}
				}
			}
			if (lowLink.get(variable).intValue() == index.get(variable).intValue()) {
				List<ConstraintVariable2> component = new ArrayList<ConstraintVariable2>();
				ConstraintVariable2 member;
				do {
					member = stack.remove(stack.size() - 1);
					onStack.remove(member);
					component.add(member);
				} while (member != variable);
				// members in the order the walk reached them
				List<ConstraintVariable2> ordered = new ArrayList<ConstraintVariable2>();
				for (ConstraintVariable2 reached : variables)
					if (component.contains(reached))
						ordered.add(reached);
				components.add(ordered);
			}
		}
	}
}
