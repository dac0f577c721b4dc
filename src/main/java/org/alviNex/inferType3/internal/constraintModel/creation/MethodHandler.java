/*
 * Builds type constraints for method declarations and method invocations and adds them to the
 * shared InferTypeConstraintsModel. For an invocation, handleInvocation takes getClass() down its
 * own path. Any other call first gets per-call variables for generic method type parameters, then
 * a variable for the returned value and subtype constraints from each argument to its parameter,
 * and finally constraints tying the receiver to the declaring types of every overridden method.
 * For a declaration, handleMethodDeclaration equates return and parameter types with those of the
 * methods it overrides or implements, and bounds thrown exceptions by Throwable. Constraint
 * variables of subexpressions and type nodes are read through InferTypeConstraintsCreator, and a
 * constraint is skipped where no variable is attached.
 */
package org.alviNex.inferType3.internal.constraintModel.creation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.internal.corext.dom.Bindings;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ParameterTypeVariable2;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;
import org.alviNex.inferType3.internal.constraintModel.TAA3EnhancedConstraintDataModel;
import org.alviNex.inferType3.internal.constraintModel.variables.ElementVariable;
import org.alviNex.inferType3.internal.constraintModel.variables.GenericMethodTypeArgumentVariable;
import org.alviNex.inferType3.internal.constraintModel.variables.ImmutabilityReason;
import org.alviNex.inferType3.internal.util.BindingUtil;
import org.alviNex.inferType3.internal.util.Cache;
import org.alviNex.inferType3.internal.util.InternalCalculationException;

/**
 * Handle all kinds of methods in the constraint model creation.
 *
 */
public class MethodHandler {

	/**
	 * Used only to register how a type parameter of an overridden method's declaring type maps
	 * onto the type through which the method is declared or called.
	 */
	private TypeDeclElementHandler typeDeclElementHandler;

	/**
	 * Creates every constraint variable and constraint that this handler produces.
	 */
	private InferTypeConstraintsModel model;

	/**
	 * Receives a fatal error when a hierarchy lookup in getRelatedMethods throws a CoreException.
	 */
	private RefactoringStatus status;

	public MethodHandler(TypeDeclElementHandler typeDeclElementHandler, InferTypeConstraintsModel model, RefactoringStatus status) {
		this.typeDeclElementHandler = typeDeclElementHandler;
		this.model = model;
		this.status = status;
	}

	/**
	 * currentTypeStack holds the enclosing type bindings with the innermost last.
	 * includeThisReceiver decides whether implicit, "this" and static receivers get declaring-type
	 * constraints. An unresolved binding produces nothing.
	 */
	public void handleInvocation(MethodInvocation node, Stack<ITypeBinding> currentTypeStack, boolean includeThisReceiver) {
		IMethodBinding binding= node.resolveMethodBinding();
		Expression expression = node.getExpression();
		if (binding != null) {
			// The no-argument getClass() has a return type that depends on its receiver, so it
			// gets special handling. Overloads that take parameters go down the normal path.
			if ("getClass".equals(binding.getName()) && binding.getParameterTypes().length == 0) { //$NON-NLS-1$
				handleGetClass(node, binding, expression);
			} else {
				// Must run before the return and parameter handling, because both look up
				// type-variable parameters in this map by key.
				Map<String, GenericMethodTypeArgumentVariable> methodTypeVariables = createMethodTypeArguments(binding, expression);

				// Null for constructors, and in some type-variable cases, in which case the
				// invocation node gets no variable.
				ConstraintVariable2 retTypeVar = handleInvocationReturn(expression, binding, methodTypeVariables);
				if (retTypeVar != null)
					InferTypeConstraintsCreator.setConstraintVariable(node, retTypeVar);

				handleInvocationParameters(node.arguments(), binding, expression, methodTypeVariables, currentTypeStack, includeThisReceiver);

				ConstraintVariable2 descendant = null;
				// An explicit receiver other than "this" contributes its own constraint variable.
				if (expression != null && !(expression instanceof ThisExpression)) {
					descendant = InferTypeConstraintsCreator.getConstraintVariable(expression);
				} else if (includeThisReceiver) { // no expression or "this."
					if (expression instanceof ThisExpression) {
						// "X.this.method()"
						ThisExpression thisExpression= (ThisExpression) expression;
						// For a qualified "X.this", the receiver is the this-variable of X's
						// resolved type.
						ITypeBinding calledOnType = thisExpression.resolveTypeBinding();
						descendant = model.makeThisVariable(calledOnType);
					} else {
						ITypeBinding declaringClass = binding.getDeclaringClass();
						// For an unqualified call the search runs from the innermost enclosing
						// type outward and takes the first type that is, or subclasses, the
						// declaring class. For example, with the stack [Outer, Inner] and a method
						// declared only in Outer's hierarchy, Inner fails and Outer is chosen.
						for (int i = currentTypeStack.size() - 1; i >= 0; i--) {
							ITypeBinding calledOnType= currentTypeStack.get(i);
							if (BindingUtil.isFirstSubclassOrEqual(calledOnType, declaringClass)) { //TODO declaringClass == null -> trouble
								descendant = model.makeThisVariable(calledOnType);
								break;
							}
						}
					}
				}
				// A static call whose receiver expression has no constraint variable falls back to
				// a static variable for the receiver's resolved type.
				if (expression != null && descendant == null && Modifier.isStatic(binding.getModifiers()) && includeThisReceiver) {
					ITypeBinding staticBinding= expression.resolveTypeBinding();
					descendant = model.makeStaticVariable(staticBinding);
				}
				// The receiver must then be a subtype of the declaring type of each original
				// method.
				if (descendant != null)
					handleDeclarationRequirements(binding, descendant);
			}
		}
	}

	/**
	 * For each argument, adds a subtype constraint to an invocation-specific ancestor and another
	 * to the declared parameter variable. receiver may be null, and a null methodTypeVariables is
	 * treated as empty.
	 */
	public void handleInvocationParameters(List arguments, IMethodBinding binding, Expression receiver,
			Map<String, GenericMethodTypeArgumentVariable> methodTypeVariables, Stack<ITypeBinding> currentTypeStack, boolean includeThisReceiver) {
		if (methodTypeVariables == null)
			methodTypeVariables = Collections.emptyMap();

		ITypeBinding declaringClass = binding.getDeclaringClass();
		// For a raw declaring class the invocation binding itself is kept instead of its generic
		// declaration, so parameterTypes and currentParameterTypes then come from the same
		// binding.
		IMethodBinding methodDeclaration = declaringClass.isRawType() ? binding : binding.getMethodDeclaration();
		ITypeBinding[] parameterTypes= methodDeclaration.getParameterTypes(); // declared parameter types
		ITypeBinding[] currentParameterTypes= binding.getParameterTypes(); // parameter types of current method binding (in case it's parameterized type)

		// The loop runs over the arguments, not the parameters, so extra varargs arguments are
		// also visited.
		for (int i= 0; i < arguments.size(); i++) {
			Expression expression= (Expression) arguments.get(i);
			ConstraintVariable2 descendant= InferTypeConstraintsCreator.getConstraintVariable(expression);
			ConstraintVariable2 ancestor= null;
			// With m(String, int...) called with four arguments, parameterTypes.length is 2, so
			// arguments 2 and 3 map to declIndex 1.
			int declIndex= i;
			// If binding is varargs, make sure to use last declParamVar for
			// arguments at position >= parameterTypes length.
			if (binding.isVarargs() && i >= parameterTypes.length)
				declIndex= parameterTypes.length - 1;

			// get the parameter type
			ITypeBinding parameterType= parameterTypes[declIndex];
			// Only the element type decides the type-variable and parameterized checks below, so
			// T[] is treated like T.
			if (parameterType.isArray())
				parameterType= parameterType.getElementType();
			// With an explicit non-this receiver or a generic method, a type-variable parameter
			// resolves first to the call's own method type argument. Failing that, it resolves to
			// an element variable of the receiver. For example, list.add(x) on List<E> finds no
			// method variable for E and uses the element variable for E of list's variable, typed
			// with the current parameter type.
			if ((receiver != null && !(receiver instanceof ThisExpression)) || methodTypeVariables.size() > 0) {
				if (parameterType.isTypeVariable()) {
					ancestor= methodTypeVariables.get(parameterType.getKey());
					if (ancestor == null) {
						ConstraintVariable2 receiverCv= InferTypeConstraintsCreator.getConstraintVariable(receiver);
						if (receiverCv != null)
							ancestor = model.makeElementVariable(receiverCv, parameterType, model.createTType(currentParameterTypes[declIndex]), true);
					}
				} else if (parameterType.isParameterizedType()){
					// A parameterized parameter such as List<T> gets an invocation-level parameter
					// variable. Equality constraints then tie its type arguments to the receiver
					// and to the method type variables, comparing the declared type with the
					// current one.
					ConstraintVariable2 receiverCv= InferTypeConstraintsCreator.getConstraintVariable(receiver);
					TType declaredTType= model.createTType(parameterType); // TODO Better use the binding if it's not fromSource
					ancestor= makeInvocationParameterTypeVariable(binding, declIndex);
					model.createTypeVariablesEqualityConstraints(receiverCv, methodTypeVariables, ancestor, declaredTType, model.createTType(currentParameterTypes[declIndex]));
				}
			} else if (declaringClass.isParameterizedType()) { // no expression or "this."
				if (receiver == null) { // no expression
					// The same innermost-outward search as in handleInvocation picks the enclosing
					// type through which the method is reached.
					for (int j = currentTypeStack.size() - 1; j >= 0; j--) {
						ITypeBinding calledOnType= currentTypeStack.get(j);
						if (BindingUtil.isFirstSubclassOrEqual(calledOnType, declaringClass)) { //TODO declaringClass == null -> trouble
							ancestor= makeParamterizedMethodInvocationVariable(binding, declIndex, calledOnType);
							break;
						}
					}
				} else {
					// "X.this.foo()"
					ThisExpression thisExpression= (ThisExpression) receiver;
					ITypeBinding calledOnType= thisExpression.resolveTypeBinding();
					ancestor= makeParamterizedMethodInvocationVariable(binding, declIndex, calledOnType);
				}
			}
			// An argument without a constraint variable adds no constraints at all.
			if (descendant != null) {
				if (ancestor != null)
					model.createSubtypeConstraint(descendant, ancestor);

				// declared parameter types
				ConstraintVariable2 declaredAncestor = makeDeclarationParameterTypeVariable(methodDeclaration, declIndex);
				// The declaration-level parameter variable is constrained too, with the extra
				// false flag, unless it is the very same variable as the invocation-level
				// ancestor.
				if (declaredAncestor != null && (ancestor == null || !declaredAncestor.equals(ancestor)))
					model.createSubtypeConstraint(descendant, declaredAncestor, false);

				// When the declaring class is not from source, the declared parameter is bounded
				// by an immutable variable, and its elements are made immutable, so inference
				// cannot change that signature. The bound uses parameterTypes[declIndex], which
				// keeps any array type.
				if (!declaringClass.isFromSource() && declaredAncestor != null) {
					String description= "used in non-source method " + declaringClass.getQualifiedName() + "." + binding.getName(); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					model.createSubtypeConstraint(declaredAncestor, model.makeImmutableTypeVariable(model.createTType(parameterTypes[declIndex]), description, null, ImmutabilityReason.OTHER));
					model.makeElementsImmutable(declaredAncestor, description);
				}
			}
		}
	}

	/**
	 * An unresolved declaration produces no constraints.
	 */
	public void handleMethodDeclaration(MethodDeclaration node) {
		IMethodBinding binding= node.resolveBinding();
		if (binding == null)
			return; // no binding -> no constraints
		Collection<IMethodBinding> originals= null;
		// Constructors have no return type, so only parameters and exceptions apply to them.
		if (!binding.isConstructor()) {
			Type type= node.getReturnType2();
			if (type != null) {
				// The method's return type variable is equated with the variable attached to the
				// written return Type node.
				ConstraintVariable2 first= model.makeReturnTypeVariable(binding, false);
				ConstraintVariable2 second= InferTypeConstraintsCreator.getConstraintVariable(type);
				if (first != null) { // TODO Throw AssertionError if null
					if (second != null)
						model.createEqualityConstraint(first, second);
					// The related methods are computed here once and reused for the parameters.
					// originals stays null when this branch is skipped, and is then computed at
					// the parameter step.
					originals= getRelatedMethods(binding);
					// Relates this method's return to the return of each method it overrides or
					// implements.
					handleOriginalReturns(binding, originals, first);
				}
			}
		}

		List parameters= node.parameters();
		if (!parameters.isEmpty()) {
			if (originals == null)
				originals= getRelatedMethods(binding);
			SingleVariableDeclaration declaration= null;
			for (int i= 0; i < parameters.size(); i++) {
				declaration= (SingleVariableDeclaration) parameters.get(i);
				// Each parameter's declaration-level variable is equated with three things: the
				// variable of its written type, the variable of the parameter itself (recorded as
				// its corresponding parameter type variable), and the same-index parameter
				// variable of every related method.
				ParameterTypeVariable2 declParamVar= makeDeclarationParameterTypeVariable(binding, i);
				if (declParamVar != null) { // TODO AssertionError if null
					InferTypeConstraintsModel.setSimpleName(declParamVar, declaration.getName().toString());
					ConstraintVariable2 descendant= InferTypeConstraintsCreator.getConstraintVariable(declaration.getType());
					if (descendant != null)
						model.createEqualityConstraint(descendant, declParamVar);

					IVariableBinding variable= declaration.resolveBinding();
					InferTypeConstraintsModel.setSimpleName(declParamVar, variable.getName());

					descendant= model.makeVariableVariable(variable);
					if (descendant != null) { // TODO AssertionError if null
						TAA3EnhancedConstraintDataModel.setCorrespondingParameterTypeVar(descendant, declParamVar);
						model.createEqualityConstraint(declParamVar, descendant);
					}

					// Equality rather than subtype is used because an overriding method must keep
					// the parameter types of the method it overrides.
					for (IMethodBinding original : originals) {
						// Comparing keys excludes the method itself from its own related methods.
						if (!original.getKey().equals(binding.getKey())) {
							descendant= makeOriginalDeclarationParameterTypeVariable(original, i, binding, declParamVar);
							if (descendant != null)
								InferTypeConstraintsModel.setSimpleName(descendant, variable.getName());
							model.createEqualityConstraint(declParamVar, descendant);
						}
					}
				}
			}
		}
		List exceptions= node.thrownExceptions();
		if (!exceptions.isEmpty()) {
			// Every declared thrown exception becomes a subtype of an immutable variable for
			// java.lang.Throwable.
			ITypeBinding throwable= node.getAST().resolveWellKnownType("java.lang.Throwable"); //$NON-NLS-1$
			if (throwable != null) { // TODO AssertionError if null
				ConstraintVariable2 ancestor= model.makeImmutableTypeVariable(throwable, null, "thrown as exception", null, ImmutabilityReason.OTHER); //$NON-NLS-1$
				if (ancestor != null) {
					Name exception= null;
					for (int i= 0; i < exceptions.size(); i++) {
						exception= (Name) exceptions.get(i);
						ConstraintVariable2 descendant= InferTypeConstraintsCreator.getConstraintVariable(exception);
						if (descendant != null)
							model.createSubtypeConstraint(descendant, ancestor);
					}
				}
			}
		}
	}


	/**
	 * Returns the variable that stands for the invocation's value, or null for a constructor. For
	 * example, list.get(0) on a List<String> has the declared return type E and no method variable
	 * for E, so it yields list's element variable for E, typed String.
	 */
	public ConstraintVariable2 handleInvocationReturn(Expression expression, IMethodBinding binding, Map<String, GenericMethodTypeArgumentVariable> methodTypeVariables) {
		if (!binding.isConstructor()) {
			if (methodTypeVariables == null)
				methodTypeVariables = Collections.emptyMap();
			IMethodBinding methodDeclaration= binding.getDeclaringClass().isRawType() ? binding : binding.getMethodDeclaration();
			// An implicit-receiver call to a non-generic method just uses the method's plain
			// return type variable.
			if (expression == null && methodTypeVariables.size() <= 0) {
				return model.makeReturnTypeVariable(binding, false);
			}
			// else:
			ITypeBinding returnTypeBinding = methodDeclaration.getReturnType();
			// Array returns are judged by their element type, so T[] toArray(T[]) finds T among
			// the method type variables.
			if (returnTypeBinding.isArray())
				returnTypeBinding = returnTypeBinding.getElementType();
			ConstraintVariable2 expressionCv = InferTypeConstraintsCreator.getConstraintVariable(expression);
			if (returnTypeBinding.isTypeVariable()) {
				ConstraintVariable2 methodTypeVar = methodTypeVariables.get(returnTypeBinding.getKey());
				// If neither a method type variable nor a receiver variable exists, control leaves
				// the if chain and null is returned.
				if (methodTypeVar != null)
					return methodTypeVar;
				// else:
				if (expressionCv != null)
					return model.makeElementVariable(expressionCv, returnTypeBinding, model.createTType(binding.getReturnType()), true);
			} else if (returnTypeBinding.isParameterizedType()) {
				TType declaredReturnTType = model.createTType(returnTypeBinding); // TODO Better use the binding if it's not fromSource
				// The return variable is marked independent when the return type contains
				// wildcards or type variables, and its type arguments are then tied to the
				// receiver and to the method type arguments.
				ConstraintVariable2 variable = model.makeReturnTypeVariable(binding, containsWildcardsOrTypeVars(returnTypeBinding));
				model.createTypeVariablesEqualityConstraints(expressionCv, methodTypeVariables, variable, declaredReturnTType, model.createTType(binding.getReturnType()));
				return variable;
			} else {
				return model.makeReturnTypeVariable(binding, false);
			}
		}
		return null;
	}

	/**
	 * Makes the receiver variable a subtype of the declaring type of each original method.
	 * Declaring types of static, protected or non-public originals become immutable, with the
	 * matching reasons, and only public instance methods get a changeable declaring-type variable.
	 */
	public void handleDeclarationRequirements(IMethodBinding binding, ConstraintVariable2 descendant) {
		Collection<IMethodBinding> methods= getOriginalMethods(binding);
		IMethodBinding originalMethod= null;
		for (Iterator<IMethodBinding> iter= methods.iterator(); iter.hasNext();) {
			originalMethod= iter.next();
			ITypeBinding originalDeclaringClass= originalMethod.getDeclaringClass();
			if (originalDeclaringClass != null) {
				int modifiers= originalMethod.getModifiers();
				ConstraintVariable2 ancestor;
				// Static protected gives STATIC and PROTECTED, static public gives STATIC alone,
				// and any other static method gives STATIC and PACKAGE.
				if (Modifier.isStatic(modifiers)) {
					EnumSet<ImmutabilityReason> reason;
					if (Modifier.isProtected(modifiers))
						reason= EnumSet.of(ImmutabilityReason.STATIC_METHOD, ImmutabilityReason.PROTECTED_METHOD);
					else if (Modifier.isPublic(modifiers))
						reason= EnumSet.of(ImmutabilityReason.STATIC_METHOD);
					else
						reason= EnumSet.of(ImmutabilityReason.STATIC_METHOD, ImmutabilityReason.PACKAGE_METHOD);
					ancestor= model.makeImmutableDeclaringTypeVariable(originalDeclaringClass, "access to static method " + binding.getDeclaringClass().getQualifiedName() + "." + binding.getName(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							originalMethod.getMethodDeclaration().getKey(), reason);
				} else if (Modifier.isProtected(modifiers)) {
					ancestor= model.makeImmutableDeclaringTypeVariable(originalDeclaringClass, "access to protected method " + binding.getDeclaringClass().getQualifiedName() + "." + binding.getName(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							originalMethod.getMethodDeclaration().getKey(), ImmutabilityReason.PROTECTED_METHOD);
				} else if (!Modifier.isPublic(modifiers)) {
					ancestor= model.makeImmutableDeclaringTypeVariable(originalDeclaringClass, "access to package-private method " + binding.getDeclaringClass().getQualifiedName() + "." + binding.getName(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							originalMethod.getMethodDeclaration().getKey(), ImmutabilityReason.PACKAGE_METHOD);
				} else {
					ancestor= model.makeDeclaringTypeVariable(originalMethod, originalDeclaringClass);
				}
				if (ancestor != null)
					model.createSubtypeConstraint(descendant, ancestor);
			}
		}
	}

	/**
	 * For every related method other than itself, adds a covariant constraint between this
	 * method's return and that method's return, passing both return type bindings.
	 */
	private void handleOriginalReturns(IMethodBinding binding, Collection<IMethodBinding> originals, ConstraintVariable2 declVar) {
		if (declVar != null) {
			for (Iterator<IMethodBinding> iter= originals.iterator(); iter.hasNext();) {
				IMethodBinding originalBinding= iter.next();
				if (!originalBinding.getKey().equals(binding.getKey())) {
					ConstraintVariable2 ancestor= makeOriginalReturnTypeVariable(originalBinding, binding, declVar);
					if (ancestor != null) {
						model.createCovariantTypeConstraint(declVar, binding.getReturnType(), ancestor, originalBinding.getReturnType());
					}
				}
			}
		}
	}

	/**
	 * For e.getClass(), the element variable for Class's type parameter in the return variable is
	 * made a supertype of e's variable. An unqualified call or a non-parameterized return type
	 * adds nothing.
	 */
	private void handleGetClass(MethodInvocation node, IMethodBinding binding, Expression expression) {
		ITypeBinding returnType= binding.getReturnType();
		if (returnType.isParameterizedType() && expression != null) {
			// The key of Class's first type parameter selects the matching element variable of the
			// return variable.
			String classKey= returnType.getTypeDeclaration().getTypeParameters()[0].getKey();
			ConstraintVariable2 expressionCv= InferTypeConstraintsCreator.getConstraintVariable(expression);
			if (expressionCv != null) {
				ConstraintVariable2 retTypeVar= model.makeReturnTypeVariable(binding, true);
				ElementVariable elementVariable = InferTypeConstraintsModel.getElementVariables(retTypeVar).get(classKey);
				if (retTypeVar != null && elementVariable != null) {
					InferTypeConstraintsCreator.setConstraintVariable(node, retTypeVar);
					model.createSubtypeConstraint(expressionCv, elementVariable);
				}
			}
		}
	}

	/**
	 * Builds one variable per type parameter of the generic declaration from the call's type
	 * argument at the same index, keyed by the parameter's binding key. A non-generic method
	 * yields an empty, immutable map.
	 */
	private Map<String, GenericMethodTypeArgumentVariable> createMethodTypeArguments(IMethodBinding methodBinding, Expression expression) {
		Map<String, GenericMethodTypeArgumentVariable> methodTypeVariables;
	    ITypeBinding[] methodTypeParameters = methodBinding.getMethodDeclaration().getTypeParameters();
		ITypeBinding[] methodTypeArguments = methodBinding.getTypeArguments();
	    if (methodTypeParameters.length == 0)
	    	methodTypeVariables = Collections.emptyMap();
	    else {
	    	methodTypeVariables = new HashMap<String, GenericMethodTypeArgumentVariable>();
	    	for (int i= 0; i < methodTypeParameters.length; i++) {
				ITypeBinding methodTypeParameter = methodTypeParameters[i];

				// create arguments for this (generic) method call
				TType argument = model.createTType(methodTypeArguments[i]); // TODO Better use the binding if it's not fromSource
				// The partly filled map is passed along, so each variable is created with access
				// to those of earlier type parameters.
				GenericMethodTypeArgumentVariable typeVariableCv = model.makeGenericMethodTypeArgumentVariable(argument, methodTypeVariables, InferTypeConstraintsCreator.getConstraintVariable(expression), methodTypeParameter);

				methodTypeVariables.put(methodTypeParameter.getKey(), typeVariableCv);
			}
	    }
		return methodTypeVariables;
	}

	/**
	 * Returns the method itself plus each method it overrides in any supertype, with duplicates
	 * dropped by the set. Constructors, private methods and static methods yield only themselves.
	 */
	private Collection<IMethodBinding> getOriginalMethods(IMethodBinding methodBinding) {
		Collection<IMethodBinding> originals= new HashSet<IMethodBinding>();
		if (methodBinding.isConstructor() || Modifier.isPrivate(methodBinding.getModifiers()) || Modifier.isStatic(methodBinding.getModifiers())) {
			originals.add(methodBinding);
			return originals;
		}

		ITypeBinding declaringClass= methodBinding.getDeclaringClass(); //TODO null -> trouble
		ITypeBinding[] allSuperTypes= Bindings.getAllSuperTypes(declaringClass);
		ITypeBinding superType= null;
		IMethodBinding superMethod= null;
		for (int i= 0; i < allSuperTypes.length; i++) {
			superType= allSuperTypes[i];
			superMethod= Bindings.findOverriddenMethodInType(superType, methodBinding);
			if (superMethod != null) {
				originals.add(superMethod);
			}
		}

		originals.add(methodBinding);
		return originals;
	}

	// collects the leaf subtypes below baseType that have (or inherit from a subtype with) super interfaces
	private static List<IType> getSubtypeLeafsWithInferfaces(ITypeHierarchy hierarchy, IType baseType, boolean parentInterfaces) throws JavaModelException {
		List<IType> list= new ArrayList<IType>();
		IType[] subTypes= hierarchy.getSubtypes(baseType);
		for (IType type: subTypes) {
			boolean hasInterfaces= parentInterfaces ? true : type.getSuperInterfaceNames().length > 0;
			List<IType> subSubLeaves= getSubtypeLeafsWithInferfaces(hierarchy, type, hasInterfaces);
			if (subSubLeaves.isEmpty()) {
				if (hasInterfaces)
					list.add(type);
			} else {
				list.addAll(subSubLeaves);
			}
		}
		return list;
	}

	// TODO Remove redundance from getOriginalMethods(IMethodBinding)
	private Collection<IMethodBinding> getRelatedMethods(IMethodBinding methodBinding) {
		Collection<IMethodBinding> originals= new ArrayList<IMethodBinding>();
		if (methodBinding.isConstructor() || Modifier.isPrivate(methodBinding.getModifiers()) || Modifier.isStatic(methodBinding.getModifiers())) {
			return originals;
		}
		// Records qualified names of supertypes that are already covered, so each interface is
		// searched at most once.
		Set<String> handledSuperTypes= new HashSet<String>();

		ITypeBinding declaringClass= methodBinding.getDeclaringClass(); //TODO null -> trouble
		ITypeBinding[] allSuperTypes= Bindings.getAllSuperTypes(declaringClass);
		for (int i= 0; i < allSuperTypes.length; i++) {
			ITypeBinding superType= allSuperTypes[i];
			handledSuperTypes.add(superType.getQualifiedName());
			IMethodBinding superMethod= Bindings.findOverriddenMethodInType(superType, methodBinding);
			if (superMethod != null) {
				originals.add(superMethod);
			}
		}
		handledSuperTypes.add(declaringClass.getQualifiedName());

		// The subclass search runs only for public methods of source classes that are neither
		// interfaces nor java.lang.Object.
		if (!Modifier.isPublic(methodBinding.getModifiers()) || declaringClass.isInterface() || !declaringClass.isFromSource() || declaringClass.getQualifiedName().equals("java.lang.Object")) //$NON-NLS-1$
			return originals;

		try {
			IMethod searchedMethod= (IMethod) methodBinding.getJavaElement();
			IType declaringType= (IType) declaringClass.getJavaElement();
			ITypeHierarchy subHierarchy= Cache.getHierarchy(null, declaringType, true);

			if (subHierarchy != null) {
				// Only leaf subtypes on branches that declare interfaces are examined, because
				// their full supertype sets contain every such interface.
				List<IType> subTypes= getSubtypeLeafsWithInferfaces(subHierarchy, declaringType, false);
				for (IType subType: subTypes) {
					ITypeHierarchy superHierarchy= Cache.getSuperHierarchy(subType);
					IType[] superTypes= superHierarchy.getAllSupertypes(subType);

					for (int i= 0; i < superTypes.length; i++) {
						// add returns false for a name seen before, so an interface reached from
						// several leaves is scanned once.
						if (superTypes[i].isInterface() && handledSuperTypes.add(superTypes[i].getFullyQualifiedName('.'))) {
							IMethod[] superMethods= superTypes[i].getMethods();

							for (int j= 0; j < superMethods.length; j++) {
								// Only the first similar method in the interface is used, and the
								// break stops the scan after it even if no binding is found.
								if (superMethods[j].isSimilar(searchedMethod)) {
									ITypeBinding superBinding= Cache.getBinding(superTypes[i]);
									IMethodBinding superMethod= Bindings.findOverriddenMethodInType(superBinding, methodBinding);
									if (superMethod != null) {
										originals.add(superMethod);
									}
									break;
								}
							}
						}
					}
				}
				// With no qualifying subtypes, the cached hierarchy is marked as unused.
				if (subTypes.isEmpty())
					Cache.markHierarchyAsUnused(declaringType);
				return originals;
			}
		} catch (InternalCalculationException e) {
			// no action just continue
		} catch (CoreException e) {
			e.printStackTrace();
			// Reported as a fatal error, and the methods collected so far are still returned.
			status.addFatalError(e.toString());
		}
		return originals;
	}

	/**
	 * A source original yields its return type variable. A binary original yields an immutable
	 * variable of its declared return type. The original's declaring type is then registered
	 * against the overriding method's declaring type, so type variables in the return type can be
	 * related.
	 */
	private ConstraintVariable2 makeOriginalReturnTypeVariable(IMethodBinding originalBinding, IMethodBinding declBinding, ConstraintVariable2 declVar) {
		IMethodBinding methodDecl= originalBinding.getMethodDeclaration();
		ConstraintVariable2 origVar= null;
		if (originalBinding.getDeclaringClass().isFromSource()) {
			origVar= model.makeReturnTypeVariable(methodDecl, false);
		} else {
			origVar= model.makeImmutableDeclaringTypeVariable(originalBinding.getMethodDeclaration().getReturnType(), "Binary method " + originalBinding.getMethodDeclaration() + " would have to be changed.", null, ImmutabilityReason.OTHER); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (origVar != null) {
			TType origType= model.createTType(originalBinding.getDeclaringClass());
			TType methodDeclType= model.createTType(declBinding.getDeclaringClass());
			ITypeBinding parameterBinding= methodDecl.getReturnType();
			typeDeclElementHandler.registerParameter(originalBinding, parameterBinding, origType, methodDeclType, declVar, model);
		}
		return origVar;
	}

	/**
	 * Works the same way as makeOriginalReturnTypeVariable, but for the parameter at index. The
	 * registered binding is read at declVar's own parameter index, which callers create with the
	 * same index.
	 */
	private ConstraintVariable2 makeOriginalDeclarationParameterTypeVariable(IMethodBinding originalBinding, int index, IMethodBinding declBinding, ParameterTypeVariable2 declVar) {
		IMethodBinding methodDecl= originalBinding.getMethodDeclaration();
		ConstraintVariable2 origVar= null;
		if (originalBinding.getDeclaringClass().isFromSource()) {
			origVar= model.makeParameterTypeVariable(methodDecl, index, false);
		} else {
			origVar= model.makeImmutableDeclaringTypeVariable(methodDecl.getParameterTypes()[index], "Binary method " + originalBinding.getMethodDeclaration() + " would have to be changed.", null, ImmutabilityReason.OTHER); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (origVar != null) {
			TType origType= model.createTType(originalBinding.getDeclaringClass());
			TType methodDeclType= model.createTType(declBinding.getDeclaringClass());
			ITypeBinding parameterBinding= methodDecl.getParameterTypes()[declVar.getParameterIndex()];
			typeDeclElementHandler.registerParameter(originalBinding, parameterBinding, origType, methodDeclType, declVar, model);
		}
		return origVar;
	}

	/**
	 * Creates a parameter variable for the invocation binding and registers it against usedOnType,
	 * the enclosing type through which an implicit or "this" receiver reaches the method.
	 */
	private ConstraintVariable2 makeParamterizedMethodInvocationVariable(IMethodBinding originalBinding, int index, ITypeBinding usedOnType) {
		IMethodBinding methodDecl= originalBinding.getMethodDeclaration();
		ConstraintVariable2 uniqueVar= model.makeParameterTypeVariable(originalBinding, index, mustBeIndependent(originalBinding, index));
		if (uniqueVar != null) {
			TType origType= model.createTType(originalBinding.getDeclaringClass());
			TType methodUsedType= model.createTType(usedOnType);
			ITypeBinding parameterBinding= methodDecl.getParameterTypes()[index];
			typeDeclElementHandler.registerParameter(originalBinding, parameterBinding, origType, methodUsedType, uniqueVar, model);
		}
		return uniqueVar;
	}

	/**
	 * Always uses the generic declaration and is never independent, so all call sites share one
	 * variable per declared parameter.
	 */
	private ParameterTypeVariable2 makeDeclarationParameterTypeVariable(IMethodBinding methodBinding, int parameterIndex) {
		return (ParameterTypeVariable2) model.makeParameterTypeVariable(methodBinding.getMethodDeclaration(), parameterIndex, false);
	}

	private ConstraintVariable2 makeInvocationParameterTypeVariable(IMethodBinding methodBinding, int parameterIndex) {
		// Unlike the declaration variable, this uses the invocation binding, which is independent
		// when mustBeIndependent says so.
		return model.makeParameterTypeVariable(methodBinding, parameterIndex, mustBeIndependent(methodBinding, parameterIndex));
	}

	/**
	 * True for a call of a parameterized generic method, or when the declared parameter mentions
	 * wildcards or type variables. For example, add(E) is true and foo(String) in a non-generic
	 * class is false.
	 */
	private static boolean mustBeIndependent(IMethodBinding methodBinding, int parameterIndex) {
		if (methodBinding.isParameterizedMethod()
				|| containsWildcardsOrTypeVars(methodBinding.getMethodDeclaration().getParameterTypes()[parameterIndex])) {
			return true;
		} else
			return false;
	}

	/**
	 * Checks recursively through type arguments. Map<String, List<? extends X>> is true through
	 * the nested wildcard, while List<String>[] is false after unwrapping the array. Bounds of
	 * type variables and wildcards are not examined.
	 */
	public static boolean containsWildcardsOrTypeVars(ITypeBinding typeBinding) {
		if (typeBinding.isArray())
			typeBinding = typeBinding.getElementType();
		if (typeBinding.isWildcardType()) // wildcard: contains wildcard per definition
			return true;

		if (typeBinding.isTypeVariable()) // type variable: contains type variable per definition
			return true;

		if (typeBinding.isParameterizedType()) // "other" parameterized type: check type arguments
			for (ITypeBinding arg : typeBinding.getTypeArguments())
				if (containsWildcardsOrTypeVars(arg))
					return true;


		// default
		return false;
	}
}
