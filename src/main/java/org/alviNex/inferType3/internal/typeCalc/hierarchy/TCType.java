/*
 * Models one type in an editable type hierarchy: a binding plus a superclass link and a set of
 * interfaces, with subclasses supplying names, methods and modifiability. Supertype queries walk
 * these links recursively, while setSuperType and addInterface edit them only on modifiable types
 * and report refusals through the RefactoringStatus. Edits that touch an ExistingTCType clear that
 * type's cached hierarchy. The name and signature helpers render this type as a supertype of a
 * given subtype, taking type arguments from the subtype's binding when this type is generic.
 */
package org.alviNex.inferType3.internal.typeCalc.hierarchy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jdt.core.BindingKey;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alviNex.inferType3.InferTypePlugin;
import org.alviNex.inferType3.internal.typeCalc.BindingSet;
import org.alviNex.inferType3.internal.typeCalc.CovarianceType;
import org.alviNex.inferType3.internal.util.Cache;
import org.alviNex.inferType3.internal.util.InternalCalculationException;

public abstract class TCType {
	protected TCType superType;
	protected Set<TCType> interfaces;
	protected ITypeBinding baseTypeBinding;
	private TType argumentTType;
	
	public abstract String getTypeName();
	public abstract BindingSet getAllMethods();
	public abstract boolean isInterface();
	public abstract boolean canBeMovedInHierarchy();
	public abstract boolean isModifiable();
	public abstract boolean hasOtherDeclaredMembers();
	
	public TCType(ITypeBinding baseTypeBinding) {
		this.baseTypeBinding = baseTypeBinding;
	}
	
	public void setArgumentTType(TType argumentTType) {
		this.argumentTType = argumentTType;
	}
	
	public ITypeBinding getBaseTypeBinding() {
		return baseTypeBinding;
	}
	
	public void setBaseTypeBinding(ITypeBinding baseTypeBinding) {
		this.baseTypeBinding = baseTypeBinding;
	}
	
	/**
	 * True for both a generic declaration and a parameterized use of it.
	 */
	public boolean isGenericType() {
		if (!baseTypeBinding.isGenericType() && !baseTypeBinding.isParameterizedType())
			return false;
		else
			return true;
	}
	
	public String getSimpleName() {
		// For "java.util.List" pos is 9 and the result is "List"; a name without a dot is returned
		// whole.
		int pos = getTypeName().lastIndexOf('.');
		return pos == -1 ? getTypeName() : getTypeName().substring(pos + 1);
	}
	
	public boolean isContainedIn(BindingSet otherMethods) throws JavaModelException {
		return otherMethods.containsAll(getAllMethods(), CovarianceType.NONE);
	}
	
	/**
	 * A type with other declared members never counts as covered, whatever its methods.
	 */
	public boolean containsAll(TCType otherType) {
		//TODO if this already is an interface, use StructuralPropertiesCollector.getMethodDeclarations(Type2)
		if (otherType.hasOtherDeclaredMembers() ||
			!getAllMethods().containsAll(otherType.getAllMethods(), CovarianceType.NONE))
			return false;
		else
			return true;
	}
	
	public Set<TCType> getInterfaces() {
		return interfaces;
	}
	
	public TCType getSuperType() {
		return superType;
	}
	
	public Set<TCType> getAllSupertypes() {
		Set<TCType> allSupertypes = new HashSet<TCType>();
		
		if (superType != null) {
			allSupertypes.add(superType);
			allSupertypes.addAll(superType.getAllSupertypes());
		}
		
		// Requires interfaces to be non-null; there is no cycle guard, so the recursion relies on
		// an acyclic hierarchy, and the result never contains this type itself.
		for (TCType currentIf : interfaces) {
			allSupertypes.add(currentIf);
			allSupertypes.addAll(currentIf.getAllSupertypes());
		}
		return allSupertypes;
	}

	public Set<TCType> getDeclaredSupertypes() {
		Set<TCType> declaredSupertypes = new HashSet<TCType>();
		if (superType != null)
			declaredSupertypes.add(superType);
		declaredSupertypes.addAll(interfaces);
		return declaredSupertypes;
	}
	
	public void setSuperType(TCType superType, RefactoringStatus status) throws JavaModelException {
		if (!isModifiable()) {
			status.addFatalError("tried to set supertype of non-modifiable type " + getTypeName() + " to " + superType.getTypeName());
			return;
		}
		
		// Keeps the more specific superclass: if the current superclass B already extends A,
		// setSuperType(A) leaves B in place.
		if (this.superType == null || !this.superType.getAllSupertypes().contains(superType)) {
			this.superType = superType;
			
			if (superType instanceof ExistingTCType) {
				//TODO only clear cache if model is being committed, make cache dependent on changeManager 
				Cache.clearHierarchyCache((IType) superType.getBaseTypeBinding().getJavaElement());
			}
		}
	}
	
	/**
	 * Adds newInterface to the interfaces of this type unless one of its interfaces
	 * already extends newInterface. Interfaces which newInterface extends are removed, unless
	 * this type is not modifiable.
	 * @return true if newInterface has been added, false otherwise.
	 * @throws JavaModelException
	 */
	public boolean addInterface(TCType newInterface, RefactoringStatus status) throws JavaModelException {
		// An existing interface that already inherits newInterface makes it redundant, so false is
		// returned before the modifiability check and no error is reported.
		for (Iterator<TCType> iter = interfaces.iterator(); iter.hasNext();) {
			TCType interf = iter.next();
			if (interf.getAllSupertypes().contains(newInterface)) {
				return false;
			} else if (isModifiable() && newInterface.getAllSupertypes().contains(interf)) {
				removeInterfaceInt(interf);
				iter.remove();
			}
		}
		if (!isModifiable()) {
			status.addFatalError("tried to add new interface " + newInterface.getTypeName() + " to non-modifiable type " + getTypeName());
			return false;
		}
		
		// A duplicate add is caught here rather than in the loop, because getAllSupertypes
		// excludes the interface itself.
		if (interfaces.add(newInterface)) {
			if (newInterface instanceof ExistingTCType) {
				//TODO only clear cache if model is being committed, make cache dependent on changeManager 
				Cache.clearHierarchyCache((IType) newInterface.getBaseTypeBinding().getJavaElement());
			}
			return true;
		} else
			return false;
	}
	
	public void removeInterface(TCType interf) {
		// The hook runs before the set removal, the same order addInterface uses.
		removeInterfaceInt(interf);
		interfaces.remove(interf);
	}
	
	/**
	 * Empty hook called just before an interface leaves the set.
	 */
	protected void removeInterfaceInt(TCType interf) {
	}
	
	@Override
	public String toString() {
		return getTypeName();
	}
	
	public boolean hasOtherAccessibleMembers() {
		// With no declared supertypes the loop is skipped and the result is false.
		Set<TCType> allSupertypes = getDeclaredSupertypes();
		
		for (TCType type : allSupertypes) {
			if (type.hasOtherAccessibleMembers())
				return true;
		}
		
		return false;
	}
	public boolean isObject() {
		return false;
	}
	
	public String getHierarchyTypeName(TCType subTCType, ImportRewrite importRewrite) throws JavaModelException, InternalCalculationException {
		ParameterizedTypeUtil.ImportRewriteProxy importRewriteProxy = new ParameterizedTypeUtil.ImportRewriteProxy(importRewrite);
		
		// For a generic type the subtype's binding supplies the actual type arguments, which are
		// appended to the imported simple name.
		if (baseTypeBinding.isGenericType()) {
			ITypeBinding parametrizedTypeBinding = ParameterizedTypeUtil.getParametrizedTypeBinding(
						baseTypeBinding.getKey(), subTCType.baseTypeBinding);
			
			return importRewriteProxy.addImport(getTypeName()) +
					ParameterizedTypeUtil.getTypeArguments(parametrizedTypeBinding, importRewriteProxy);
		} else {
			return importRewriteProxy.addImport(getTypeName());
		}
	}
	
	public String getHierarchyTypeSignature(TCType subTCType) throws JavaModelException, InternalCalculationException {
		// Names keep their dots, so "p.A" gives "Lp.A;" in the non-generic case.
		String nameSig = "L" + getTypeName();
		
		if (baseTypeBinding.isGenericType()) {
			ITypeBinding parametrizedTypeBinding = ParameterizedTypeUtil.getParametrizedTypeBinding(
					baseTypeBinding.getKey(), subTCType.baseTypeBinding);
			// Without a parameterized binding no signature can be formed, so null is returned.
			if (parametrizedTypeBinding == null || !parametrizedTypeBinding.isParameterizedType())
				return null;
			
			String baseSig = new BindingKey(parametrizedTypeBinding.getKey()).toSignature();
			// Only the argument part is reused: a baseSig of "Lq/B<Ljava/lang/String;>;"
			// contributes "<Ljava/lang/String;>;", which already ends with the semicolon.
			return nameSig + baseSig.substring(baseSig.indexOf('<'));
		} else {
			return nameSig + ";";
		}
	}
	
	public String getSignature(TType oldType) {
		// The argument part comes from argumentTType, which stays null until setArgumentTType is
		// called.
		return "L" + getTypeName() + ParameterizedTypeUtil.getTypeArgumentSignature(argumentTType, oldType) + ";";
	}
	
	public boolean hasOtherMembersToBeHidden() {
		// True when accessible other members exist, or when the "inferType3.considerPrivate"
		// preference is on and other declared members exist.
		if (!hasOtherAccessibleMembers() &&
			!(InferTypePlugin.getDefault().getPreferenceStore().getBoolean("inferType3.considerPrivate") &&
			 hasOtherDeclaredMembers()))
			return false;
		else
			return true;
	}
}
