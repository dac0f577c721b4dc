/*
 * Models a type that already exists in the code as a node of an editable hierarchy. The
 * constructor snapshots the starting supertype and interfaces, so isModified, getModifiedSuperType
 * and getNewInterfaces can compare the current links against them. It also sorts declared members
 * into tracked methods and into flags and descriptions of the other members. getAllMethods lazily
 * merges declared methods with those of the supertype and interfaces. getOtherMemberDescription
 * walks the declared supertypes to build a message for the user.
 */
package org.alviNex.inferType3.internal.typeCalc.hierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alviNex.inferType3.InferTypePlugin;
import org.alviNex.inferType3.internal.typeCalc.BindingSet;

public class ExistingTCType extends TCType {

	/**
	 * Methods tracked for the type computation; which ones are kept depends on the allMethods
	 * constructor flag.
	 */
	private final BindingSet declaredMethods = new BindingSet();

	/**
	 * Built on the first getAllMethods call and returned unchanged afterwards.
	 */
	private BindingSet allMethods;

	private TCType oldSuperType;

	/**
	 * Held apart from the live interfaces set so that later edits can be detected against the
	 * starting state.
	 */
	private final Set<TCType> oldInterfaces = new HashSet<>();

	private Set<String> removedInterfaces = new HashSet<>();

	private boolean hasOtherAccessibleMembers = false;

	private boolean hasOtherDeclaredMembers = false;
	
	private Set<String> otherAccessibleMemberDescriptions = new HashSet<>();

	private Set<String> otherDeclaredMemberDescriptions = new HashSet<>();
	
	private boolean object;

	private boolean modifiable;

	public ExistingTCType(ITypeBinding baseType, TCType superType,
			Set<TCType> interfaces, boolean allMethods) throws JavaModelException {
		// The erasure is stored, so a parameterized binding such as List<String> is handled as
		// List<E>.
		super(baseType.getErasure());
		this.superType = superType;
		this.interfaces = interfaces;
		oldSuperType = superType;
		oldInterfaces.addAll(interfaces);
		
		// When this is true, hasOtherAccessibleMembers returns false, modifiable is false and no
		// member descriptions are reported.
		object = baseType.getQualifiedName().equals(Object.class.getName());
		
		// add methods
		for (IMethodBinding methodBinding: baseType.getDeclaredMethods()) {
			if (! methodBinding.isConstructor()) {
				// With allMethods false, static methods are skipped and only public instance
				// methods are tracked. Protected ones count as accessible other members; private
				// and package-private ones count only as declared. With allMethods true, every
				// non-constructor method is tracked.
				if (allMethods || ! Modifier.isStatic(methodBinding.getModifiers())) {
					if (allMethods || Modifier.isPublic(methodBinding.getModifiers())) {
						this.declaredMethods.add(new BindingWrapper(methodBinding));
					} else if (Modifier.isProtected(methodBinding.getModifiers())) {
						hasOtherAccessibleMembers = true;
						hasOtherDeclaredMembers = true;
						checkModifiers(methodBinding.getModifiers(), "methods");
					} else {
						hasOtherDeclaredMembers = true;
						checkModifiers(methodBinding.getModifiers(), "methods");
					}
				}
			}
		}
		
		// Fields are never tracked. Each field, static or not, sets hasOtherDeclaredMembers;
		// public or protected fields also set hasOtherAccessibleMembers.
		for (IVariableBinding varBinding: baseType.getDeclaredFields()) {
			if (Modifier.isPublic(varBinding.getModifiers()) || Modifier.isProtected(varBinding.getModifiers())) {
				hasOtherAccessibleMembers = true;
				hasOtherDeclaredMembers = true;
			} else {
				hasOtherDeclaredMembers = true;				
			}
			checkModifiers(varBinding.getModifiers(), "fields");
		}
		
		// Only types with source, other than Object, can have their hierarchy rewritten.
		modifiable = baseType.isFromSource() && ! isObject();
	}

	/**
	 * Records a phrase such as "protected methods" in the accessible set or "private fields" in
	 * the declared set, chosen by visibility.
	 */
	private void checkModifiers(int modifiers, String memberType) {
		if (Modifier.isProtected(modifiers)) {
			otherAccessibleMemberDescriptions.add("protected " + memberType);			
		} else if (Modifier.isPublic(modifiers)) {
			otherAccessibleMemberDescriptions.add("public " + memberType);			
		} else if (Modifier.isPrivate(modifiers)) {
			otherDeclaredMemberDescriptions.add("private " + memberType);			
		} else { // package-private
			otherDeclaredMemberDescriptions.add("package-private " + memberType);
		}
	}

	public TCType getModifiedSuperType() {
		// Compared by identity, so only a different supertype object counts as modified.
		if (superType != oldSuperType)
			return superType;
		return null;
	}

	public boolean isModified() {
		return !(superType == oldSuperType && oldInterfaces.equals(interfaces));
	}

	public BindingSet getDeclaredMethods() {
		return declaredMethods;
	}

	public IType getIType() {
		return (IType) baseTypeBinding.getJavaElement();
	}

	/**
	 * Returns interfaces present now but absent from the starting snapshot.
	 */
	public Collection<TCType> getNewInterfaces() {
		List<TCType> list = new ArrayList<>();
		for (TCType currentIf : interfaces) {
			if (! oldInterfaces.contains(currentIf))
				list.add(currentIf);
		}
		return list;
	}

	public Set<String> getRemovedInterfaces() {
		return removedInterfaces;
	}

	@Override
	public boolean isInterface() {
		return baseTypeBinding.isInterface();
	}

	@Override
	public String getTypeName() {
		return baseTypeBinding.getQualifiedName();
	}

	@Override
	public BindingSet getAllMethods() {
		if (allMethods == null) {
			allMethods = new BindingSet();
			allMethods.addAll(declaredMethods);
			// Methods of Object are left out of the merged set.
			if (superType != null && ! superType.isObject()) {
				allMethods.addAll(superType.getAllMethods());
			}
			for (TCType usedType : interfaces) {
				allMethods.addAll(usedType.getAllMethods());
			}
		}
		return allMethods;
	}

	@Override
	protected void removeInterfaceInt(TCType interf) {
		// Only existing types are recorded, by binding key; removing a new type adds nothing here.
		if (interf instanceof ExistingTCType) {
			removedInterfaces.add(interf.baseTypeBinding
					.getKey());
		}
	}

	@Override
	public boolean hasOtherAccessibleMembers() {
		// Always false for Object. Otherwise true if this type or the superclass logic reports
		// other accessible members.
		if (object || (! hasOtherAccessibleMembers && ! super.hasOtherAccessibleMembers()))
			return false;
		return true;
	}

	@Override
	public boolean isObject() {
		return object;
	}

	@Override
	public void setSuperType(TCType superType, RefactoringStatus status) throws JavaModelException {
		if (isInterface()) {
			status.addFatalError("tried to set superclass for interface "
					+ getTypeName() + " to " + superType.getTypeName());
			return;
		}
		super.setSuperType(superType, status);
		// A new supertype takes this type's binding as its base, so it works from this type's
		// members and type parameters.
		if (superType instanceof NewTCType) {
			superType.setBaseTypeBinding(baseTypeBinding);
		}
	}

	@Override
	public boolean addInterface(TCType newInterface, RefactoringStatus status) throws JavaModelException {
		if (super.addInterface(newInterface, status)) {
			if (newInterface instanceof NewTCType) {
				newInterface.setBaseTypeBinding(baseTypeBinding);
			}
			return true;
		}
		return false;
	}


	@Override
	public boolean canBeMovedInHierarchy() {
		return ! isGenericType();
	}

	@Override
	public void setArgumentTType(TType argumentTType) {
		// Replaces the argument with its ancestor whose erasure has this type's key. For example,
		// ArrayList<String> given to List yields the List<String> node; null is passed if there is
		// no match.
		super.setArgumentTType(findExistingTType(baseTypeBinding.getKey(), argumentTType));
	}

	@Override
	public boolean isModifiable() {
		return modifiable;
	}

	@Override
	public boolean hasOtherDeclaredMembers() {
		return hasOtherDeclaredMembers;
	}

	/**
	 * Searches depth-first: the type itself, then its superclass chain, then its interfaces in
	 * order. The first match wins.
	 */
	private static TType findExistingTType(String wantedBindingKey, TType argumentTType) {
		if (argumentTType.getErasure().getBindingKey().equals(wantedBindingKey))
			return argumentTType;
		TType superBinding = argumentTType.getSuperclass();
		if (superBinding != null) {
			TType ret = findExistingTType(wantedBindingKey, superBinding);
			if (ret != null)
				return ret;
		}
		for (TType interfaceType : argumentTType.getInterfaces()) {
			TType ret = findExistingTType(wantedBindingKey, interfaceType);
			if (ret != null)
				return ret;
		}
		return null;
	}
	
	/**
	 * This type's accessible member kinds always count, and its private and package-private kinds
	 * only when all is true. Supertypes are always asked with all false, so their declared-only
	 * kinds never appear.
	 */
	private Set<String> getOtherMemberDescriptions(boolean all) {
		Set<String> ret = new HashSet<String>();
		if (isObject()) {
			return ret;
		}
		if (otherAccessibleMemberDescriptions != null)
			ret.addAll(otherAccessibleMemberDescriptions);
		if (all && otherDeclaredMemberDescriptions != null) {
			ret.addAll(otherDeclaredMemberDescriptions);
		}
		Set<TCType> allSupertypes = getDeclaredSupertypes();
		for (TCType type : allSupertypes) {
			if (type instanceof ExistingTCType) {
				ret.addAll(((ExistingTCType)type).getOtherMemberDescriptions(false));
			}
		}
		return ret;
	}

	public String getOtherMemberDescription() {
		// The considerPrivate preference decides whether this type's private and package-private
		// member kinds are included.
		Set<String> descriptions = getOtherMemberDescriptions(InferTypePlugin.getDefault()
				.getPreferenceStore().getBoolean("inferType3.considerPrivate"));
		if (descriptions.isEmpty())
			return null;
		StringBuilder builder = new StringBuilder();
		builder.append("The original type has the following other kinds of members: ");
		// Descriptions are joined with ", " in HashSet iteration order, which is unspecified.
		Iterator<String> it = descriptions.iterator();
		while (it.hasNext()) {
			builder.append(it.next());
			if (it.hasNext())
				builder.append(", ");
		}
		return builder.toString();
	}

}
