/*
 * Represents a type the refactoring will create. It starts as an interface that declares every
 * wanted method. Setting a supertype turns it into a class. Each supertype or added interface
 * removes the methods it already provides, leaving only those the new type must declare itself.
 */
package org.alviNex.inferType3.internal.typeCalc.hierarchy;

import java.util.HashSet;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alviNex.inferType3.internal.typeCalc.BindingSet;

public class NewTCType extends TCType {

	private String typeName;
	private BindingSet allMethods;
	private BindingSet declaredMethods = new BindingSet();
	private boolean isInterface = true;

	/**
	 * allMethods is kept as given for getAllMethods. declaredMethods is a separate set that
	 * shrinks as supertypes are attached.
	 */
	public NewTCType(BindingSet allMethods, TypeHierarchy typeHierarchy, ExistingTCType baseTCType) {
		super(baseTCType.baseTypeBinding);
		this.allMethods = allMethods;
		interfaces = new HashSet<TCType>();
		declaredMethods.addAll(allMethods);
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	
	public BindingSet getDeclaredMethods() {
		return declaredMethods;
	}
	
	public String getErasureTypeParameters(ImportRewrite importRewrite) {
		return ParameterizedTypeUtil.getErasureTypeParameters(baseTypeBinding, importRewrite);
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	@Override
	public BindingSet getAllMethods() {
		return allMethods;
	}

	@Override
	public void setSuperType(TCType superType, RefactoringStatus status) throws JavaModelException {
		super.setSuperType(superType, status);
		// Once a superclass is set the type stays a class; nothing here resets it to an interface.
		isInterface = false;
		BindingSet allSuperMethods = superType.getAllMethods();
		declaredMethods.removeAllSuperMethods(allSuperMethods);
	}

	@Override
	public boolean isInterface() {
		return isInterface;
	}

	@Override
	public boolean addInterface(TCType newInterface, RefactoringStatus status) throws JavaModelException {
		if (super.addInterface(newInterface, status)) {
			// Only runs when the base class accepted the interface, so a rejected interface leaves
			// the declared methods intact.
			declaredMethods.removeAllSuperMethods(newInterface.getAllMethods());
			return true;
		}
		return false;
	}

	@Override
	public boolean canBeMovedInHierarchy() {
		return true;
	}

	@Override
	public boolean isModifiable() {
		return true;
	}

	@Override
	public boolean hasOtherDeclaredMembers() {
		return false;
	}

}
