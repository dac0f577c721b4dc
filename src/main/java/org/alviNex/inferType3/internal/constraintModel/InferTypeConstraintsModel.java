package org.alviNex.inferType3.internal.constraintModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.internal.corext.refactoring.structure.constraints.CovariantTypeConstraint;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.CompilationUnitRange;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.ArrayType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.GenericType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.ParameterizedType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TypeEnvironment;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TypeVariable;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.WildcardType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ITypeConstraint2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ImmutableTypeVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.IndependentTypeVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ParameterTypeVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ReturnTypeVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.SubTypeConstraint2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.TypeVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.VariableVariable2;
import org.eclipse.jdt.internal.corext.refactoring.util.RefactoringASTParser;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElement;
import org.alviNex.inferType3.internal.constraintModel.variables.DeclaringTypeVariable;
import org.alviNex.inferType3.internal.constraintModel.variables.ElementVariable;
import org.alviNex.inferType3.internal.constraintModel.variables.GenericMethodTypeArgumentVariable;
import org.alviNex.inferType3.internal.constraintModel.variables.ImmutabilityReason;
import org.alviNex.inferType3.internal.typeCalc.AccessSet;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TCType;
import org.alviNex.inferType3.internal.util.VariableSet;

/**
 * The type-constraint graph of one Infer Type run. Variables are canonical: asking twice for the
 * same variable gives the same object. Every constraint is registered in the usage of both of its
 * variables. Extra data sits on the variables under fixed keys, as in
 * TAA3EnhancedConstraintDataModel.
 */
public class InferTypeConstraintsModel {
	private static final String USAGE_KEY = "INFER_TYPE_USAGE"; //$NON-NLS-1$
	private static final String ACCESS_SET_KEY = "INFER_TYPE_ACCESS_SET"; //$NON-NLS-1$
	private static final String NEW_TYPE_KEY = "INFER_TYPE_NEW_TYPE"; //$NON-NLS-1$
	private static final String SIMPLE_NAME_KEY = "INFER_TYPE_SIMPLE_NAME"; //$NON-NLS-1$
	private static final String ELEMENTS_KEY = "INFER_TYPE_ELEMENTS"; //$NON-NLS-1$
	private static final String IMMUTABLE_KEY = "INFER_TYPE_IMMUTABLE"; //$NON-NLS-1$
	private static final String REASONS_KEY = "INFER_TYPE_IMMUTABILITY_REASONS"; //$NON-NLS-1$

	private final TypeEnvironment environment;
	private final SelectedElement selectedElement;
	private final VariableSet canonicalVariables = new VariableSet();
	/** Variables that are unique per construction, kept apart from the canonical ones. */
	private final List<ConstraintVariable2> uniqueVariables = new ArrayList<ConstraintVariable2>();
	private final Set<ITypeConstraint2> typeConstraints = new HashSet<ITypeConstraint2>();
	private final Map<String, TType> typeCache = new HashMap<String, TType>();
	private ConstraintVariable2 selectedVariable;

	public InferTypeConstraintsModel(TypeEnvironment environment, SelectedElement selectedElement) {
		this.environment = environment;
		this.selectedElement = selectedElement;
	}

	/* ---------------------------------------------------------------- data on variables */

	public static Collection<ITypeConstraint2> getVariableUsage(ConstraintVariable2 cv) {
		@SuppressWarnings("unchecked")
		Collection<ITypeConstraint2> usage = (Collection<ITypeConstraint2>) cv.getData(USAGE_KEY);
		return usage == null ? Collections.<ITypeConstraint2>emptyList() : usage;
	}

	public static AccessSet getAccessSet(ConstraintVariable2 cv) {
		return (AccessSet) cv.getData(ACCESS_SET_KEY);
	}

	public static void setAccessSet(ConstraintVariable2 cv, AccessSet accessSet) {
		cv.setData(ACCESS_SET_KEY, accessSet);
	}

	public static TCType getNewType(ConstraintVariable2 cv) {
		return (TCType) cv.getData(NEW_TYPE_KEY);
	}

	public static void setNewType(ConstraintVariable2 cv, TCType type) {
		cv.setData(NEW_TYPE_KEY, type);
	}

	public static String getSimpleName(ConstraintVariable2 cv) {
		return (String) cv.getData(SIMPLE_NAME_KEY);
	}

	public static void setSimpleName(ConstraintVariable2 cv, String name) {
		cv.setData(SIMPLE_NAME_KEY, name);
	}

	/**
	 * The element variables of a parameterized variable, keyed by the binding key of the type
	 * parameter; empty for any other variable.
	 */
	public static Map<String, ElementVariable> getElementVariables(ConstraintVariable2 cv) {
		@SuppressWarnings("unchecked")
		Map<String, ElementVariable> elements = (Map<String, ElementVariable>) cv.getData(ELEMENTS_KEY);
		return elements == null ? Collections.<String, ElementVariable>emptyMap() : elements;
	}

	/**
	 * The description of why the variable's type cannot change, or null when it can.
	 */
	public static String getImmutabilityDescription(ConstraintVariable2 cv) {
		return (String) cv.getData(IMMUTABLE_KEY);
	}

	@SuppressWarnings("unchecked")
	public static Set<ImmutabilityReason> getImmutabilityReasons(ConstraintVariable2 cv) {
		Set<ImmutabilityReason> reasons = (Set<ImmutabilityReason>) cv.getData(REASONS_KEY);
		return reasons == null ? Collections.<ImmutabilityReason>emptySet() : reasons;
	}

	private static void setImmutable(ConstraintVariable2 cv, String description, Set<ImmutabilityReason> reasons) {
		cv.setData(IMMUTABLE_KEY, description == null ? "" : description); //$NON-NLS-1$
		cv.setData(REASONS_KEY, reasons);
	}

	/* ---------------------------------------------------------------- model */

	public ConstraintVariable2 getSelectedConstraintVariable() {
		return selectedVariable;
	}

	public Collection<ConstraintVariable2> getConstraintVariables() {
		List<ConstraintVariable2> all = new ArrayList<ConstraintVariable2>(canonicalVariables);
		all.addAll(uniqueVariables);
		return all;
	}

	public Collection<ITypeConstraint2> getTypeConstraints() {
		return typeConstraints;
	}

	public TType createTType(ITypeBinding binding) {
		if (binding == null)
			return null;
		if (binding.isPrimitive() && "void".equals(binding.getName())) //$NON-NLS-1$
			return environment.VOID;
		TType type = typeCache.get(binding.getKey());
		if (type == null) {
			type = environment.create(binding);
			typeCache.put(binding.getKey(), type);
		}
		return type;
	}

	/* ---------------------------------------------------------------- constraints */

	public void createSubtypeConstraint(ConstraintVariable2 descendant, ConstraintVariable2 ancestor) {
		createSubtypeConstraint(descendant, ancestor, true);
	}

	/**
	 * Type arguments are invariant, so the element variables of both sides are made equal.
	 * @param linkElements false when the caller ties the element variables itself
	 */
	public void createSubtypeConstraint(ConstraintVariable2 descendant, ConstraintVariable2 ancestor, boolean linkElements) {
		if (descendant == null || ancestor == null || descendant == ancestor)
			return;
		addConstraint(new SubTypeConstraint2(descendant, ancestor));
		if (linkElements)
			createElementEqualsConstraints(descendant, ancestor, false, false);
	}

	public void createEqualityConstraint(ConstraintVariable2 left, ConstraintVariable2 right) {
		if (left == null || right == null || left == right)
			return;
		if (addConstraint(new EqualityTypeConstraint(left, right)))
			createElementEqualsConstraints(left, right, false, false);
	}

	/**
	 * Ties an overriding method's return type to the overridden one's: the same when both declare
	 * the same type, covariant otherwise.
	 */
	public void createCovariantTypeConstraint(ConstraintVariable2 descendant, ITypeBinding descendantType, ConstraintVariable2 ancestor, ITypeBinding ancestorType) {
		if (descendant == null || ancestor == null)
			return;
		if (descendantType.getErasure().getKey().equals(ancestorType.getErasure().getKey()))
			createEqualityConstraint(descendant, ancestor);
		else
			addConstraint(new CovariantTypeConstraint(descendant, ancestor));
	}

	/**
	 * Makes the element variables of two variables equal: those of the same type parameter, and
	 * those that the supertype declaration maps onto each other (ArrayList's E is List's E).
	 * @param createLeft create missing element variables of left
	 * @param createRight create missing element variables of right
	 */
	public void createElementEqualsConstraints(ConstraintVariable2 left, ConstraintVariable2 right, boolean createLeft, boolean createRight) {
		Map<String, ElementVariable> leftElements = getElementVariables(left);
		Map<String, ElementVariable> rightElements = getElementVariables(right);
		if (leftElements.isEmpty() && rightElements.isEmpty())
			return;
		for (Map.Entry<String, String> entry : mapTypeParameters(left.getType(), right.getType()).entrySet()) {
			ElementVariable leftElement = leftElements.get(entry.getKey());
			ElementVariable rightElement = rightElements.get(entry.getValue());
			if (leftElement == null && createLeft && rightElement != null)
				leftElement = makeElementVariable(left, entry.getKey(), rightElement.getType());
			if (rightElement == null && createRight && leftElement != null)
				rightElement = makeElementVariable(right, entry.getValue(), leftElement.getType());
			if (leftElement != null && rightElement != null)
				createEqualityConstraint(leftElement, rightElement);
		}
	}

	/**
	 * For an invocation-specific variable whose declared type mentions type variables (List&lt;T&gt;),
	 * each element standing for T is made equal to T's variable: the call's method type argument,
	 * or else the receiver's element variable for that class type parameter.
	 */
	public void createTypeVariablesEqualityConstraints(ConstraintVariable2 receiver, Map<String, GenericMethodTypeArgumentVariable> methodTypeVariables, ConstraintVariable2 variable, TType declared, TType current) {
		if (variable == null)
			return;
		declared = strip(declared);
		if (!(declared instanceof ParameterizedType))
			return;
		TType[] arguments = ((ParameterizedType) declared).getTypeArguments();
		TypeVariable[] parameters = ((GenericType) declared.getTypeDeclaration()).getTypeParameters();
		Map<String, ElementVariable> elements = getElementVariables(variable);
		for (int i = 0; i < parameters.length && i < arguments.length; i++) {
			ElementVariable element = elements.get(parameters[i].getBindingKey());
			if (element == null)
				continue;
			TType argument = strip(arguments[i]);
			if (argument instanceof TypeVariable) {
				ConstraintVariable2 typeArgument = methodTypeVariables == null ? null : methodTypeVariables.get(argument.getBindingKey());
				if (typeArgument == null && receiver != null)
					typeArgument = getElementVariables(receiver).get(argument.getBindingKey());
				createEqualityConstraint(element, typeArgument);
			} else {
				createTypeVariablesEqualityConstraints(receiver, methodTypeVariables, element, argument, element.getType());
			}
		}
	}

	/* ---------------------------------------------------------------- variables */

	/**
	 * The variable of a type node. The type node of a declaration becomes the selected variable
	 * when it is the selected element's declared type (or, for a type selection, it is tied to
	 * that variable).
	 */
	public ConstraintVariable2 makeTypeVariable(Type type, boolean declaration) {
		ITypeBinding binding = type.resolveBinding();
		TType tType = createTType(stripBinding(binding));
		if (tType == null || tType.isPrimitiveType() || tType.isVoidType())
			return null;
		ICompilationUnit unit = RefactoringASTParser.getCompilationUnit(type);
		ConstraintVariable2 variable = canonicalVariables.addOrGet(new TypeVariable2(tType, new CompilationUnitRange(unit, type)));
		addElementVariables(variable);
		if (declaration)
			checkSelection(variable, type, unit);
		return variable;
	}

	public ConstraintVariable2 makeReturnTypeVariable(IMethodBinding method, boolean independent) {
		ITypeBinding returnType = method.getReturnType();
		TType type = createTType(stripBinding(returnType));
		if (type == null || type.isPrimitiveType() || type.isVoidType())
			return null;
		ConstraintVariable2 variable = independent ? new IndependentTypeVariable2(type) : new ReturnTypeVariable2(type, method);
		return add(variable, independent);
	}

	/**
	 * @param independent whether the variable belongs to one invocation only
	 * @return a ParameterTypeVariable2 unless independent, or null for a primitive parameter
	 */
	public ConstraintVariable2 makeParameterTypeVariable(IMethodBinding method, int index, boolean independent) {
		TType type = createTType(stripBinding(method.getParameterTypes()[index]));
		if (type == null || type.isPrimitiveType())
			return null;
		ConstraintVariable2 variable = independent ? new IndependentTypeVariable2(type) : new ParameterTypeVariable2(type, index, method);
		return add(variable, independent);
	}

	public ConstraintVariable2 makeVariableVariable(IVariableBinding binding) {
		IVariableBinding declaration = binding.getVariableDeclaration();
		TType type = createTType(stripBinding(declaration.getType()));
		if (type == null || type.isPrimitiveType())
			return null;
		ConstraintVariable2 variable = add(new VariableVariable2(type, declaration), false);
		if (getSimpleName(variable) == null)
			setSimpleName(variable, declaration.getName());
		// Fields of binary types cannot be redeclared.
		if (declaration.isField() && declaration.getDeclaringClass() != null && !declaration.getDeclaringClass().isFromSource())
			setImmutable(variable, "field of non-source type " + declaration.getDeclaringClass().getQualifiedName(), EnumSet.of(ImmutabilityReason.OTHER)); //$NON-NLS-1$
		return variable;
	}

	/**
	 * A variable of the given type that nothing else shares, e.g. for a conditional expression.
	 */
	public ConstraintVariable2 makeIndependentVariable(ITypeBinding binding) {
		TType type = createTType(stripBinding(binding));
		if (type == null || type.isPrimitiveType() || type.isNullType())
			return null;
		return add(new IndependentTypeVariable2(type), true);
	}

	/**
	 * The receiver "this" of the given type; its type is the type itself and cannot change.
	 */
	public ConstraintVariable2 makeThisVariable(ITypeBinding type) {
		return makeImmutableTypeVariable(createTType(type.getTypeDeclaration()), "this", null, ImmutabilityReason.OTHER); //$NON-NLS-1$
	}

	/**
	 * The receiver of a static method called through a type.
	 */
	public ConstraintVariable2 makeStaticVariable(ITypeBinding type) {
		if (type == null)
			return null;
		return makeImmutableTypeVariable(createTType(type.getTypeDeclaration()), "static receiver", null, ImmutabilityReason.STATIC_METHOD); //$NON-NLS-1$
	}

	public ElementVariable makeElementVariable(ConstraintVariable2 parent, ITypeBinding typeVariable, TType type, boolean create) {
		if (parent == null)
			return null;
		ElementVariable element = getElementVariables(parent).get(typeVariable.getKey());
		if (element == null && create)
			element = makeElementVariable(parent, typeVariable.getKey(), strip(type));
		return element;
	}

	public ConstraintVariable2 makeImmutableTypeVariable(TType type, String description, String methodKey, ImmutabilityReason reason) {
		type = strip(type);
		if (type == null || type.isPrimitiveType() || type.isVoidType())
			return null;
		ConstraintVariable2 variable = methodKey == null ? new ImmutableTypeVariable2(type) : new DeclaringTypeVariable(type, methodKey);
		variable = add(variable, methodKey == null);
		setImmutable(variable, description, EnumSet.of(reason));
		return variable;
	}

	public ConstraintVariable2 makeImmutableTypeVariable(ITypeBinding type, String simpleName, String description, String methodKey, ImmutabilityReason reason) {
		ConstraintVariable2 variable = makeImmutableTypeVariable(createTType(stripBinding(type)), description, methodKey, reason);
		if (variable != null && simpleName != null)
			setSimpleName(variable, simpleName);
		return variable;
	}

	public ConstraintVariable2 makeImmutableDeclaringTypeVariable(ITypeBinding type, String description, String methodKey, ImmutabilityReason reason) {
		return makeImmutableDeclaringTypeVariable(type, description, methodKey, EnumSet.of(reason));
	}

	public ConstraintVariable2 makeImmutableDeclaringTypeVariable(ITypeBinding type, String description, String methodKey, EnumSet<ImmutabilityReason> reasons) {
		type = stripBinding(type);
		ConstraintVariable2 variable = makeImmutableTypeVariable(createTType(type == null ? null : type.getTypeDeclaration()), description, methodKey, ImmutabilityReason.OTHER);
		if (variable != null)
			setImmutable(variable, description, reasons);
		return variable;
	}

	/**
	 * x &lt;= DeclaringTypeVariable(method) records that the method is used through x.
	 */
	public ConstraintVariable2 makeDeclaringTypeVariable(IMethodBinding method, ITypeBinding declaringClass) {
		return add(new DeclaringTypeVariable(createTType(declaringClass.getTypeDeclaration()), method.getMethodDeclaration().getKey()), false);
	}

	/**
	 * The type argument of one call of a generic method. A bound that is another type parameter
	 * of the same call makes it a subtype of that one's variable.
	 */
	public GenericMethodTypeArgumentVariable makeGenericMethodTypeArgumentVariable(TType argument, Map<String, GenericMethodTypeArgumentVariable> methodTypeVariables, ConstraintVariable2 receiver, ITypeBinding typeParameter) {
		GenericMethodTypeArgumentVariable variable = (GenericMethodTypeArgumentVariable) add(new GenericMethodTypeArgumentVariable(strip(argument)), true);
		for (ITypeBinding bound : typeParameter.getTypeBounds()) {
			if (bound.isTypeVariable()) {
				ConstraintVariable2 boundVariable = methodTypeVariables.get(bound.getKey());
				if (boundVariable == null && receiver != null)
					boundVariable = getElementVariables(receiver).get(bound.getKey());
				createSubtypeConstraint(variable, boundVariable);
			}
		}
		return variable;
	}

	/**
	 * The element variables of the variable, and theirs, may not change their types.
	 */
	public void makeElementsImmutable(ConstraintVariable2 cv, String description) {
		for (ElementVariable element : getElementVariables(cv).values()) {
			setImmutable(element, description, EnumSet.of(ImmutabilityReason.OTHER));
			makeElementsImmutable(element, description);
		}
	}

	/* ---------------------------------------------------------------- helpers */

	private boolean addConstraint(ITypeConstraint2 constraint) {
		if (!typeConstraints.add(constraint))
			return false;
		addUsage(constraint.getLeft(), constraint);
		addUsage(constraint.getRight(), constraint);
		return true;
	}

	private static void addUsage(ConstraintVariable2 cv, ITypeConstraint2 constraint) {
		@SuppressWarnings("unchecked")
		Collection<ITypeConstraint2> usage = (Collection<ITypeConstraint2>) cv.getData(USAGE_KEY);
		if (usage == null) {
			usage = new ArrayList<ITypeConstraint2>(2);
			cv.setData(USAGE_KEY, usage);
		}
		usage.add(constraint);
	}

	private ConstraintVariable2 add(ConstraintVariable2 variable, boolean unique) {
		if (unique) {
			uniqueVariables.add(variable);
		} else {
			ConstraintVariable2 existing = canonicalVariables.addOrGet(variable);
			if (existing != variable)
				return existing;
		}
		addElementVariables(variable);
		return variable;
	}

	/**
	 * A parameterized type gets one element variable per type parameter, recursively.
	 */
	private void addElementVariables(ConstraintVariable2 variable) {
		TType type = variable.getType();
		if (!(type instanceof ParameterizedType) || variable.getData(ELEMENTS_KEY) != null)
			return;
		TType[] arguments = ((ParameterizedType) type).getTypeArguments();
		TypeVariable[] parameters = ((GenericType) type.getTypeDeclaration()).getTypeParameters();
		for (int i = 0; i < parameters.length && i < arguments.length; i++) {
			TType argument = strip(arguments[i]);
			if (argument != null)
				makeElementVariable(variable, parameters[i].getBindingKey(), argument);
		}
	}

	private ElementVariable makeElementVariable(ConstraintVariable2 parent, String key, TType type) {
		@SuppressWarnings("unchecked")
		Map<String, ElementVariable> elements = (Map<String, ElementVariable>) parent.getData(ELEMENTS_KEY);
		if (elements == null) {
			elements = new LinkedHashMap<String, ElementVariable>();
			parent.setData(ELEMENTS_KEY, elements);
		}
		ElementVariable element = elements.get(key);
		if (element == null) {
			element = (ElementVariable) canonicalVariables.addOrGet(new ElementVariable(type, parent, key));
			elements.put(key, element);
			addElementVariables(element);
			if (getImmutabilityDescription(parent) != null)
				setImmutable(element, getImmutabilityDescription(parent), getImmutabilityReasons(parent));
		}
		return element;
	}

	/**
	 * Maps the type parameter keys of the left type onto those of the right type, through the
	 * supertypes of the left type's declaration when the two declarations differ.
	 */
	private static Map<String, String> mapTypeParameters(TType left, TType right) {
		Map<String, String> result = new HashMap<String, String>();
		left = strip(left);
		right = strip(right);
		if (left == null || right == null || !(left.getTypeDeclaration() instanceof GenericType) || !(right.getTypeDeclaration() instanceof GenericType))
			return result;
		TType leftDeclaration = left.getTypeDeclaration();
		TType rightDeclaration = right.getTypeDeclaration();
		if (leftDeclaration.equals(rightDeclaration)) {
			for (TypeVariable parameter : ((GenericType) leftDeclaration).getTypeParameters())
				result.put(parameter.getBindingKey(), parameter.getBindingKey());
			return result;
		}
		mapThroughSupertypes(leftDeclaration, rightDeclaration, result, new HashSet<TType>());
		if (result.isEmpty()) {
			// the right side is the subtype
			Map<String, String> reverse = new HashMap<String, String>();
			mapThroughSupertypes(rightDeclaration, leftDeclaration, reverse, new HashSet<TType>());
			for (Map.Entry<String, String> entry : reverse.entrySet())
				result.put(entry.getValue(), entry.getKey());
		}
		return result;
	}

	/**
	 * Finds the parameterization of target among the supertypes of type (a generic declaration);
	 * each of its arguments that is a type parameter of the declaration maps onto target's
	 * parameter.
	 */
	private static void mapThroughSupertypes(TType type, TType target, Map<String, String> result, Set<TType> visited) {
		if (type == null || !visited.add(type))
			return;
		List<TType> supertypes = new ArrayList<TType>();
		if (type.getSuperclass() != null)
			supertypes.add(type.getSuperclass());
		Collections.addAll(supertypes, type.getInterfaces());
		for (TType supertype : supertypes) {
			if (supertype instanceof ParameterizedType && supertype.getTypeDeclaration().equals(target)) {
				TType[] arguments = ((ParameterizedType) supertype).getTypeArguments();
				TypeVariable[] parameters = ((GenericType) target).getTypeParameters();
				for (int i = 0; i < parameters.length && i < arguments.length; i++)
					if (arguments[i] instanceof TypeVariable)
						result.put(arguments[i].getBindingKey(), parameters[i].getBindingKey());
				return;
			}
		}
		// Only direct parameterizations are mapped; deeper ones go through the declaration.
		for (TType supertype : supertypes) {
			Map<String, String> inner = new HashMap<String, String>();
			mapThroughSupertypes(supertype.getTypeDeclaration(), target, inner, visited);
			if (!inner.isEmpty() && supertype instanceof ParameterizedType) {
				TType[] arguments = ((ParameterizedType) supertype).getTypeArguments();
				TypeVariable[] parameters = ((GenericType) supertype.getTypeDeclaration()).getTypeParameters();
				for (int i = 0; i < parameters.length && i < arguments.length; i++)
					if (arguments[i] instanceof TypeVariable && inner.containsKey(parameters[i].getBindingKey()))
						result.put(arguments[i].getBindingKey(), inner.get(parameters[i].getBindingKey()));
				return;
			}
		}
	}

	/**
	 * The selected element's declared type node gives the selected variable; its type-variable keys
	 * lead to an element variable of it. For a type selection every declaration of the type within
	 * the selection's scope is tied to the first one.
	 */
	private void checkSelection(ConstraintVariable2 variable, Type type, ICompilationUnit unit) {
		if (selectedElement.isTypeSelection()) {
			if (selectedElement.isTypeSelection(variable.getType(), unit)) {
				if (selectedVariable == null)
					selectedVariable = variable;
				else
					createEqualityConstraint(selectedVariable, variable);
			}
		} else if (type.getStartPosition() == selectedElement.getTypeStartPos() && unit != null && unit.equals(selectedElement.getCompilationUnit())) {
			ConstraintVariable2 selected = variable;
			if (selectedElement.getTypeVariableKeys() != null) {
				for (String key : selectedElement.getTypeVariableKeys()) {
					selected = getElementVariables(selected).get(key);
					if (selected == null)
						return;
				}
			}
			selectedVariable = selected;
		}
	}

	private static ITypeBinding stripBinding(ITypeBinding binding) {
		if (binding != null && binding.isWildcardType())
			binding = binding.getBound();
		if (binding != null && binding.isArray())
			binding = binding.getElementType();
		return binding;
	}

	private static TType strip(TType type) {
		if (type instanceof WildcardType)
			type = ((WildcardType) type).getBound();
		if (type instanceof ArrayType)
			type = ((ArrayType) type).getElementType();
		return type;
	}
}
