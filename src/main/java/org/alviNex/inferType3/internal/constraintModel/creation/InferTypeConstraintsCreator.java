/*
 * Walks parsed Java syntax trees and fills the constraint model as it goes. The visit methods push
 * the binding of each entered type and method onto two stacks, and the endVisit methods pop them.
 * Since children end before their parent, each expression's constraint variable is stored as a
 * node property and read back by the enclosing node's handler. Invocations and method declarations
 * go to a MethodHandler that shares this visitor's TypeDeclElementHandler. endCreation has to run
 * once the trees have been visited, because only then are the recorded supertype type variables
 * tied together.
 */
package org.alviNex.inferType3.internal.constraintModel.creation;

import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.TypeVariable2;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;
import org.alviNex.inferType3.internal.constraintModel.variables.ElementVariable;
import org.alviNex.inferType3.internal.constraintModel.variables.ImmutabilityReason;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TypeHierarchy;

/**
 * Turns each parsed unit into constraint variables and constraints of the model. Expressions are
 * handled on leaving their node, so the variables of their parts are known; what flows into a
 * declaration element becomes its subtype.
 */
public class InferTypeConstraintsCreator extends ASTVisitor {
	/**
	 * Key under which each node's constraint variable is stored on the node, so later handlers can
	 * find it through getConstraintVariable.
	 */
	private static final String CV_PROPERTY = "org.alviNex.inferType3.constraintVariable"; //$NON-NLS-1$

	private final InferTypeConstraintsModel model;
	/**
	 * When false, a field accessed through an explicit `this` gets no receiver constraint; the
	 * flag is also passed on to the method handler for calls.
	 */
	private final boolean includeThisReceiver;
	private final boolean includeSuperMethodInvocations;
	private final boolean includeCasts;
	private final boolean includeInstanceOf;
	/**
	 * Shared with the method handler created in the constructor, and filled by registerSupertype
	 * until endCreation calls finish.
	 */
	private final TypeDeclElementHandler typeDeclElementHandler = new TypeDeclElementHandler();
	private final MethodHandler methodHandler;
	/**
	 * The top of each stack is the innermost enclosing type or method; return statements and super
	 * calls read it through peek.
	 */
	private final Stack<ITypeBinding> currentTypeStack = new Stack<ITypeBinding>();
	private final Stack<IMethodBinding> currentMethodStack = new Stack<IMethodBinding>();

	public InferTypeConstraintsCreator(InferTypeConstraintsModel model, boolean includeThisReceiver, boolean includeThisReceiverForSubclassFields,
			boolean includeSuperMethodInvocations, boolean includeCasts, boolean includeInstanceOf, TypeHierarchy typeHierarchy, RefactoringStatus status) {
		this.model = model;
		this.includeThisReceiver = includeThisReceiver;
		this.includeSuperMethodInvocations = includeSuperMethodInvocations;
		this.includeCasts = includeCasts;
		this.includeInstanceOf = includeInstanceOf;
		this.methodHandler = new MethodHandler(typeDeclElementHandler, model, status);
	}

	/**
	 * Gives null for a null node and for a node that has no variable stored.
	 */
	public static ConstraintVariable2 getConstraintVariable(ASTNode node) {
		return node == null ? null : (ConstraintVariable2) node.getProperty(CV_PROPERTY);
	}

	public static void setConstraintVariable(ASTNode node, ConstraintVariable2 variable) {
		node.setProperty(CV_PROPERTY, variable);
	}

	/**
	 * Ends the creation: ties the element variables declared by supertypes.
	 */
	public void endCreation() {
		typeDeclElementHandler.finish(model);
	}

	/* ---------------------------------------------------------------- types and methods */

	@Override
	public boolean visit(TypeDeclaration node) {
		ITypeBinding binding = node.resolveBinding();
		// With no binding, the type's body is not visited at all.
		if (binding == null)
			return false;
		currentTypeStack.push(binding);
		// Only a class declaration can name a superclass; the interfaces are registered after it.
		if (node.getSuperclassType() != null)
			registerSupertype(binding, node.getSuperclassType());
		for (Object type : node.superInterfaceTypes())
			registerSupertype(binding, (Type) type);
		return true;
	}

	@Override
	public void endVisit(TypeDeclaration node) {
		currentTypeStack.pop();
	}

	@Override
	public boolean visit(EnumDeclaration node) {
		ITypeBinding binding = node.resolveBinding();
		if (binding == null)
			return false;
		currentTypeStack.push(binding);
		for (Object type : node.superInterfaceTypes())
			registerSupertype(binding, (Type) type);
		return true;
	}

	@Override
	public void endVisit(EnumDeclaration node) {
		currentTypeStack.pop();
	}

	@Override
	public boolean visit(AnonymousClassDeclaration node) {
		ITypeBinding binding = node.resolveBinding();
		if (binding == null)
			return false;
		currentTypeStack.push(binding);
		return true;
	}

	@Override
	public void endVisit(AnonymousClassDeclaration node) {
		currentTypeStack.pop();
	}

	/**
	 * A parameterized supertype ("implements List&lt;E&gt;") maps the declaring type's elements onto
	 * the supertype's.
	 */
	private void registerSupertype(ITypeBinding declaringType, Type supertype) {
		// A raw or simple supertype such as `extends Base` has no type arguments to map, so
		// nothing is registered for it.
		if (supertype.isParameterizedType()) {
			ConstraintVariable2 variable = model.makeTypeVariable(supertype, false);
			if (variable instanceof TypeVariable2)
				typeDeclElementHandler.registerTypeVariable(model.createTType(declaringType.getTypeDeclaration()), (TypeVariable2) variable);
		}
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		IMethodBinding binding = node.resolveBinding();
		if (binding == null)
			return false;
		currentMethodStack.push(binding);
		return true;
	}

	@Override
	public void endVisit(MethodDeclaration node) {
		// The return type's variable is made on leaving, after the body has been visited;
		// constructors have no return type and are skipped.
		Type returnType = node.getReturnType2();
		if (returnType != null && !node.isConstructor()) {
			ConstraintVariable2 variable = model.makeTypeVariable(returnType, true);
			if (variable != null) {
				setConstraintVariable(returnType, variable);
				InferTypeConstraintsModel.setSimpleName(variable, node.getName().getIdentifier());
			}
		}
		// The method is popped only after the handler has run, so the return statements in the
		// body found this method on the stack.
		methodHandler.handleMethodDeclaration(node);
		currentMethodStack.pop();
	}

	@Override
	public void endVisit(ReturnStatement node) {
		// For `return items;` in a method m, the variable of items becomes a subtype of m's return
		// type variable; a return with no value, or with no method on the stack, adds nothing.
		if (node.getExpression() != null && !currentMethodStack.isEmpty())
			model.createSubtypeConstraint(getConstraintVariable(node.getExpression()), model.makeReturnTypeVariable(currentMethodStack.peek(), false));
	}

	/* ---------------------------------------------------------------- declarations */

	@Override
	public void endVisit(SingleVariableDeclaration node) {
		ConstraintVariable2 typeVariable = model.makeTypeVariable(node.getType(), true);
		if (typeVariable == null)
			return;
		setConstraintVariable(node.getType(), typeVariable);
		InferTypeConstraintsModel.setSimpleName(typeVariable, node.getName().getIdentifier());
		// Method parameters are tied by the method handler; catch and for-each variables here.
		IVariableBinding binding = node.resolveBinding();
		// Without a resolved binding, the type variable is still named but is not tied to a
		// variable.
		if (!(node.getParent() instanceof MethodDeclaration) && binding != null)
			model.createEqualityConstraint(typeVariable, model.makeVariableVariable(binding));
	}

	@Override
	public void endVisit(VariableDeclarationFragment node) {
		// A fragment under any other parent gets no constraints.
		ASTNode parent = node.getParent();
		Type type;
		if (parent instanceof FieldDeclaration)
			type = ((FieldDeclaration) parent).getType();
		else if (parent instanceof VariableDeclarationStatement)
			type = ((VariableDeclarationStatement) parent).getType();
		else if (parent instanceof VariableDeclarationExpression)
			type = ((VariableDeclarationExpression) parent).getType();
		else
			return;
		IVariableBinding binding = node.resolveBinding();
		if (binding == null)
			return;
		ConstraintVariable2 variable = model.makeVariableVariable(binding);
		ConstraintVariable2 typeVariable = model.makeTypeVariable(type, true);
		if (variable == null || typeVariable == null)
			return;
		// When several fragments share one type node, as in `List a, b;`, the name given first is
		// kept.
		if (InferTypeConstraintsModel.getSimpleName(typeVariable) == null)
			InferTypeConstraintsModel.setSimpleName(typeVariable, node.getName().getIdentifier());
		// The declared type and the variable are made equal, and the initializer then flows in;
		// for `List x = new ArrayList()` this gives var(new ArrayList()) <= var(x) = type(List).
		model.createEqualityConstraint(typeVariable, variable);
		if (node.getInitializer() != null)
			model.createSubtypeConstraint(getConstraintVariable(node.getInitializer()), variable);
	}

	@Override
	public void endVisit(EnhancedForStatement node) {
		IVariableBinding binding = node.getParameter().resolveBinding();
		ConstraintVariable2 expression = getConstraintVariable(node.getExpression());
		if (binding == null || expression == null)
			return;
		ConstraintVariable2 variable = model.makeVariableVariable(binding);
		ITypeBinding expressionType = node.getExpression().resolveTypeBinding();
		// For an array, the variable of the whole array expression flows into the loop variable.
		if (expressionType != null && expressionType.isArray()) {
			model.createSubtypeConstraint(expression, variable);
		} else {
			// An Iterable of one type argument hands out its element.
			Map<String, ElementVariable> elements = InferTypeConstraintsModel.getElementVariables(expression);
			// With no element variable, or with two or more as in a Map, no constraint is added.
			if (elements.size() == 1)
				model.createSubtypeConstraint(elements.values().iterator().next(), variable);
		}
	}

	/* ---------------------------------------------------------------- expressions */

	@Override
	public void endVisit(SimpleName node) {
		// Declared names get their variables from the declaration handlers.
		if (node.isDeclaration())
			return;
		IBinding binding = node.resolveBinding();
		// Names of types and methods get no variable.
		if (binding instanceof IVariableBinding)
			setConstraintVariable(node, model.makeVariableVariable((IVariableBinding) binding));
	}

	@Override
	public void endVisit(QualifiedName node) {
		IBinding binding = node.resolveBinding();
		if (binding instanceof IVariableBinding) {
			setConstraintVariable(node, model.makeVariableVariable((IVariableBinding) binding));
			// The qualifier was visited first, so its variable is already set. For a static access
			// through a type name such as `Foo.f`, the qualifier has no variable and no receiver
			// constraint is added.
			handleFieldAccess((IVariableBinding) binding, getConstraintVariable(node.getQualifier()));
		}
	}

	@Override
	public void endVisit(FieldAccess node) {
		IVariableBinding binding = node.resolveFieldBinding();
		if (binding == null)
			return;
		setConstraintVariable(node, model.makeVariableVariable(binding));
		// An implicit receiver is a SimpleName, not a FieldAccess, so only explicit receivers
		// reach this check.
		if (!(node.getExpression() instanceof ThisExpression) || includeThisReceiver)
			handleFieldAccess(binding, getConstraintVariable(node.getExpression()));
	}

	@Override
	public void endVisit(SuperFieldAccess node) {
		// Through super, the variable is set, but no receiver constraint is made.
		IVariableBinding binding = node.resolveFieldBinding();
		if (binding != null)
			setConstraintVariable(node, model.makeVariableVariable(binding));
	}

	/**
	 * A field is only reachable through a type declaring it, so its receiver keeps that type.
	 */
	private void handleFieldAccess(IVariableBinding field, ConstraintVariable2 receiver) {
		// Locals and parameters fail isField and are skipped. For a field access a.f, the variable
		// of a must be a subtype of an immutable variable holding f's declaring class.
		if (receiver != null && field.isField() && field.getDeclaringClass() != null)
			model.createSubtypeConstraint(receiver, model.makeImmutableDeclaringTypeVariable(field.getDeclaringClass(),
					"access to field " + field.getDeclaringClass().getQualifiedName() + "." + field.getName(), null, ImmutabilityReason.OTHER)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void endVisit(ThisExpression node) {
		// Every `this` in a type resolves to the same this variable of that type.
		ITypeBinding binding = node.resolveTypeBinding();
		if (binding != null)
			setConstraintVariable(node, model.makeThisVariable(binding));
	}

	@Override
	public void endVisit(Assignment node) {
		ConstraintVariable2 left = getConstraintVariable(node.getLeftHandSide());
		// Only plain `=` adds a constraint; a compound operator such as `+=` does not. The
		// assignment itself takes the left side's variable, so `a = b = c` gives c <= b and then b
		// <= a.
		if (node.getOperator() == Assignment.Operator.ASSIGN)
			model.createSubtypeConstraint(getConstraintVariable(node.getRightHandSide()), left);
		setConstraintVariable(node, left);
	}

	@Override
	public void endVisit(MethodInvocation node) {
		methodHandler.handleInvocation(node, currentTypeStack, includeThisReceiver);
	}

	@Override
	public void endVisit(SuperMethodInvocation node) {
		IMethodBinding binding = node.resolveMethodBinding();
		if (binding == null)
			return;
		// A super call has no receiver variable, hence the null arguments.
		ConstraintVariable2 returnVariable = methodHandler.handleInvocationReturn(null, binding, null);
		if (returnVariable != null)
			setConstraintVariable(node, returnVariable);
		methodHandler.handleInvocationParameters(node.arguments(), binding, null, null, currentTypeStack, includeThisReceiver);
		// When enabled, the enclosing type's this variable has to meet what the called super
		// method's declaration requires.
		if (includeSuperMethodInvocations && !currentTypeStack.isEmpty())
			methodHandler.handleDeclarationRequirements(binding, model.makeThisVariable(currentTypeStack.peek()));
	}

	@Override
	public void endVisit(ClassInstanceCreation node) {
		// The creation expression takes the variable of the type it names, so it can flow into
		// whatever receives the new object.
		setConstraintVariable(node, model.makeTypeVariable(node.getType(), false));
		handleConstructorArguments(node.resolveConstructorBinding(), node.arguments());
	}

	@Override
	public void endVisit(ConstructorInvocation node) {
		handleConstructorArguments(node.resolveConstructorBinding(), node.arguments());
	}

	@Override
	public void endVisit(SuperConstructorInvocation node) {
		handleConstructorArguments(node.resolveConstructorBinding(), node.arguments());
	}

	private void handleConstructorArguments(IMethodBinding binding, List arguments) {
		// Calls without arguments add nothing.
		if (binding != null && !arguments.isEmpty())
			methodHandler.handleInvocationParameters(arguments, binding, null, null, currentTypeStack, includeThisReceiver);
	}

	@Override
	public void endVisit(CastExpression node) {
		// A cast always has its own type variable. Unless includeCasts is set, the operand does
		// not flow into it, so the cast breaks the flow at that point.
		ConstraintVariable2 variable = model.makeTypeVariable(node.getType(), false);
		setConstraintVariable(node, variable);
		if (includeCasts)
			model.createSubtypeConstraint(getConstraintVariable(node.getExpression()), variable);
	}

	@Override
	public void endVisit(InstanceofExpression node) {
		// The tested type becomes a subtype of the operand's variable; the boolean result gets no
		// variable.
		if (includeInstanceOf)
			model.createSubtypeConstraint(model.makeTypeVariable(node.getRightOperand(), false), getConstraintVariable(node.getLeftOperand()));
	}

	@Override
	public void endVisit(ParenthesizedExpression node) {
		// Parentheses pass the inner variable through unchanged.
		setConstraintVariable(node, getConstraintVariable(node.getExpression()));
	}

	@Override
	public void endVisit(ConditionalExpression node) {
		// A fresh variable of the conditional's resolved type receives both branches: for `c ? a :
		// b` this gives a <= v and b <= v. If no variable can be made, the node stays without one.
		ConstraintVariable2 variable = model.makeIndependentVariable(node.resolveTypeBinding());
		if (variable == null)
			return;
		model.createSubtypeConstraint(getConstraintVariable(node.getThenExpression()), variable);
		model.createSubtypeConstraint(getConstraintVariable(node.getElseExpression()), variable);
		setConstraintVariable(node, variable);
	}

	@Override
	public void endVisit(ArrayAccess node) {
		// `arr[i]` reuses the array's own variable, so the element and the array share one
		// variable.
		setConstraintVariable(node, getConstraintVariable(node.getArray()));
	}

	@Override
	public void endVisit(ArrayCreation node) {
		ConstraintVariable2 variable = model.makeTypeVariable(node.getType(), false);
		setConstraintVariable(node, variable);
		// Elements given in braces flow into the created array's type variable.
		if (node.getInitializer() != null)
			model.createSubtypeConstraint(getConstraintVariable(node.getInitializer()), variable);
	}

	@Override
	public void endVisit(ArrayInitializer node) {
		// Each element flows into one independent variable; nested initializers end first, so an
		// inner `{...}` already has its own variable.
		ConstraintVariable2 variable = model.makeIndependentVariable(node.resolveTypeBinding());
		if (variable == null)
			return;
		for (Object expression : node.expressions())
			model.createSubtypeConstraint(getConstraintVariable((Expression) expression), variable);
		setConstraintVariable(node, variable);
	}
}
