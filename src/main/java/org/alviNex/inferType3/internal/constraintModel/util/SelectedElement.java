/*
 * Describes the program element a user selected: its binding, declaring class, declared type,
 * compilation unit, package and the scope of the search. Constructors that take a method, variable
 * or type binding derive the declaring class and declared type from it. The other constructors
 * build a type selection from an AST node or from an import declaration. The isTypeSelection
 * overloads check whether a method's return type, a variable's type or a TType has the selected
 * type's binding key, and whether its compilation unit falls within the scope.
 */
package org.alviNex.inferType3.internal.constraintModel.util;

import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.alviNex.inferType3.internal.util.ConversionUtil;
import org.alviNex.inferType3.internal.util.InternalCalculationException;

public class SelectedElement {

	private IBinding binding;
	private ITypeBinding declaringClass;
	private ITypeBinding declaredType;
	private ICompilationUnit compilationUnit;
	private String packageName;
	private int typeStartPos;
	private Scope scope;
	private List<String> typeVariableKeys;

	/**
	 * Scope starts as SINGLE_DECLARATION_ELEMENT, and only a type binding widens it to EVERYTHING.
	 * packageName stays null in this constructor, so package scopes need setPackageName before
	 * use.
	 */
	public SelectedElement(IBinding binding, int typeStartPos, List<String> typeVariableKeys) {

		this.binding = binding;
		this.typeStartPos = typeStartPos;
		this.typeVariableKeys = typeVariableKeys;

		declaringClass = null;
		declaredType = null;
		scope = Scope.SINGLE_DECLARATION_ELEMENT;

		if (binding.getKind() == IBinding.METHOD) {
			declaringClass = ((IMethodBinding) binding).getDeclaringClass();
			declaredType = ((IMethodBinding) binding).getReturnType();
		}

		if (binding.getKind() == IBinding.VARIABLE) {
			declaringClass = ((IVariableBinding) binding).getDeclaringClass();
			declaredType = ((IVariableBinding) binding).getType();
		}

		if (binding.getKind() == IBinding.TYPE) {
			declaringClass = (ITypeBinding) binding;
			declaredType = (ITypeBinding) binding;
			scope = Scope.EVERYTHING;
		}

		// Each key steps into one generic type argument. Declared type Map<String, List<Integer>>
		// with the keys of V and then E gives List<Integer> and then Integer. A key that matches
		// no type parameter leaves the type unchanged for that step.
		if (typeVariableKeys != null) {
			declaredType = stripType(declaredType);

			for (String key : typeVariableKeys) {
				ITypeBinding[] typeVariables = declaredType.getTypeDeclaration().getTypeParameters();
				ITypeBinding[] typeArguments = declaredType.getTypeArguments();

				for (int i = 0; i < typeVariables.length; i++)
					if (typeVariables[i].getKey().equals(key)) {
						declaredType = stripType(typeArguments[i]);
						break;
					}
			}
		}

		declaredType = stripType(declaredType);
		// If the binding's element is not an IMember, the compilation unit is taken from the
		// declared type's element instead.
		if (binding.getJavaElement() instanceof IMember)
			compilationUnit = ((IMember) binding.getJavaElement()).getCompilationUnit();
		else
			compilationUnit = ((IMember) declaredType.getJavaElement()).getCompilationUnit();
	}

	public SelectedElement(IBinding binding, ITypeBinding declaringClass, int typeStartPos, List<String> typeVariableKeys) {
		this(binding, typeStartPos, typeVariableKeys);
		// Overrides the declaring class that the delegated constructor derived from the binding.
		this.declaringClass = declaringClass;
	}

	/**
	 * The declaring class is the first top-level type in the node's compilation unit. Scope is not
	 * set here, so setScope must be called before an isTypeSelection overload reaches isInScope.
	 */
	public SelectedElement(ITypeBinding binding, ASTNode coveringNode) {
		this.binding = binding;
		this.declaredType = binding;

		CompilationUnit cu = (CompilationUnit) coveringNode.getRoot();
		compilationUnit = (ICompilationUnit) cu.getJavaElement();
		packageName = ((IPackageFragment) compilationUnit.getParent()).getElementName();

		List types = cu.types();
		if (types != null && types.size() > 0) {
			AbstractTypeDeclaration abstractTypeDeclaration = (AbstractTypeDeclaration) types.get(0);
			declaringClass = abstractTypeDeclaration.resolveBinding();
		}
	}

	public SelectedElement(ITypeBinding binding, IImportDeclaration importDeclaration, Scope scope)
			throws JavaModelException, InternalCalculationException {
		this.binding = binding;
		this.declaredType = binding;
		this.scope = scope;
		// The compilation unit is found by walking the import declaration's parent chain.
		this.compilationUnit = getCompilationUnit(importDeclaration);
		packageName = ((IPackageFragment) compilationUnit.getParent()).getElementName();

		IType[] types = compilationUnit.getTypes();
		if (types != null && types.length > 0) {
			declaringClass = ConversionUtil.getTypeBinding(types[0]);
		}
	}

	public boolean isTypeSelection() {
		return binding instanceof ITypeBinding;
	}

	public boolean isTypeSelection(IMethodBinding methodBinding) {
		// Matching compares binding keys, so the return type must be exactly the selected type.
		// The scope is then checked against the compilation unit of the method's declaring class.
		if (isTypeSelection() && methodBinding.getReturnType().getKey().equals(binding.getKey())) {
			return isInScope(getCompilationUnit(methodBinding.getDeclaringClass().getJavaElement()));
		}
		return false;
	}

	public boolean isTypeSelection(IVariableBinding variableBinding) {
		if (isTypeSelection() && variableBinding.getType().getKey().equals(binding.getKey())) {
			ITypeBinding varDecl = variableBinding.getDeclaringClass();
			// Local variables and parameters have no declaring class, so the declaring method's
			// class is used to locate the compilation unit.
			if (varDecl == null)
				varDecl = variableBinding.getDeclaringMethod().getDeclaringClass();

			return isInScope(getCompilationUnit(varDecl.getJavaElement()));
		}
		return false;
	}

	public boolean isTypeSelection(TType type, ICompilationUnit cu) {
		if (isTypeSelection()) {
			// A null TType never matches.
			if (type != null && type.getBindingKey().equals(binding.getKey()))
				return isInScope(cu);
		}

		return false;
	}

	public IBinding getBinding() {
		return binding;
	}

	public ITypeBinding getDeclaringClass() {
		return declaringClass;
	}

	public ITypeBinding getDeclaredType() {
		return declaredType;
	}

	public String getFullyQualifiedNameOfType() {
		if (binding instanceof IVariableBinding)
			return ((IVariableBinding) binding).getType().getQualifiedName();
		else if (binding instanceof IMethodBinding)
			return ((IMethodBinding) binding).getReturnType().getQualifiedName();

		// For type selections and other kinds of binding, the result is the empty string.
		return "";
	}

	public ICompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

	public void setCompilationUnit(ICompilationUnit compilationUnit) {
		this.compilationUnit = compilationUnit;
	}

	public int getTypeStartPos() {
		return typeStartPos;
	}

	public List<String> getTypeVariableKeys() {
		return typeVariableKeys;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	private boolean isInScope(ICompilationUnit cu) {
		// A null compilation unit is never in scope. SINGLE_DECLARATION_ELEMENT hits the default
		// case and also yields false.
		if (cu != null) {
			switch (scope) {
			case COMPILATION_UNIT:
				return compilationUnit.equals(cu);
			case PACKAGE: {
				String otherPackageName = ((IPackageFragment) cu.getParent()).getElementName();
				return packageName.equals(otherPackageName);
			}
			case PACKAGE_INCLUDING_SUBPACKAGES: {
				String otherPackageName = ((IPackageFragment) cu.getParent()).getElementName();
				// The added dot keeps sibling packages out: with packageName "a.b", the packages
				// "a.b" and "a.b.c" match but "a.bc" does not.
				if (packageName.equals(otherPackageName)
						|| otherPackageName.startsWith(packageName + "."))
					return true;
				break;
			}
			case PROJECT:
				return compilationUnit.getJavaProject().equals(cu.getJavaProject());
			case EVERYTHING:
				return true;
			default:
				break;
			}
		}
		return false;
	}

	private static ICompilationUnit getCompilationUnit(IJavaElement javaElement) {
		// Returns the nearest ancestor that is an ICompilationUnit, or null when there is none.
		while (javaElement != null) {
			if (javaElement instanceof ICompilationUnit)
				return (ICompilationUnit) javaElement;
			javaElement = javaElement.getParent();
		}
		return null;
	}

	private ITypeBinding stripType(ITypeBinding type) {
		// The wildcard is unwrapped before the array, so a wildcard bounded by String[] becomes
		// String. Only one array level is removed, but getElementType already gives the innermost
		// element type of a multi-dimensional array.
		if (type != null && type.isWildcardType()) {
			type = type.getBound();
		}

		if (type != null && type.isArray()) {
			type = type.getElementType();
		}

		return type;
	}

}
