package org.alviNex.inferType3.internal.typeCalc.hierarchy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.ArrayType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.CaptureType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.HierarchyType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TypeVariable;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.WildcardType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alviNex.inferType3.InferTypePlugin;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;
import org.alviNex.inferType3.internal.typeCalc.AccessSet;
import org.alviNex.inferType3.internal.typeCalc.CovarianceType;
import org.alviNex.inferType3.internal.typeCalc.TypeNameGenerator;
import org.alviNex.inferType3.internal.util.ConversionUtil;
import org.alviNex.inferType3.internal.util.InternalCalculationException;

/**
 * Holds every type in one inference run: existing types reached from the selected type, optionally
 * its subtypes, and new types created for constraint variables. Existing types are keyed by the
 * Java element of their erasure, so each appears once.
 */
public class TypeHierarchy {
	private TypeNameGenerator typeNameGenerator;
	
	/**
	 * All types referenced by variables and their supertypes
	 */
	private Map<IType, ExistingTCType> iTypeToUsedType = new HashMap<IType, ExistingTCType>();
	private HashSet<TCType> allTypes = new HashSet<TCType>();
	private Map<String, BindingWrapper> keyToWrapper = new HashMap<String, BindingWrapper>();
	/**
	 * Maps each wrapper to itself, so an equal wrapper from a later binding lookup can find the
	 * stored instance in updateWrappers.
	 */
	private Map<BindingWrapper, BindingWrapper> allWrappers = new HashMap<BindingWrapper, BindingWrapper>();
	
	/**
	 * Subtypes of the initial type
	 */
	private Set<ExistingTCType> subTypes = new HashSet<ExistingTCType>();
	
	/**
	 * the original selected type from a method or field declaration,
	 * without its supertypes any subtypes
	 */
	private ExistingTCType originalSelectedType;
	private ExistingTCType objectType;
	
	private boolean forceNewInitial = false;
	
	/**
	 * Creates a new type hierarchy, based on the type initially selected for refactoring.
	 * 
	 * @param initialType the initially selected type
	 * @param includeSubtypes when true, include all subtypes of initialType in this hierarchy.
	 * @throws JavaModelException
	 */
	public TypeHierarchy(IType initialType, boolean includeSubtypes, boolean allMethods)
	throws JavaModelException, InternalCalculationException {
		
		typeNameGenerator = new TypeNameGenerator(initialType.getJavaProject());
		originalSelectedType
			= buildHierarchy(initialType, includeSubtypes, allMethods);
	}
	
	/**
	 * @return the type which should be used for a new parent type of selectedVar,
	 * a type which has all members (not counting those of other declared supertypes
	 * if preference private-declared-members is true) used to access selectedVar,
	 * and no other members (including those of other declared supertypes if preference
	 * private-declared-members is true).
	 */
	public TCType getInitialMinimalType(ConstraintVariable2 selectedVar, String newTypeName,
			RefactoringStatus status)
			throws JavaModelException {
		
		// The variable's type is reduced to its hierarchy type (capture, wildcard, array and type
		// variable unwrapped). The existing type found this way becomes the subtype of the result.
		TCType existingSubType = iTypeToUsedType.get(getHierarchyType(selectedVar.getType()).getJavaElementType());
		// A non-null newTypeName makes the existing-type search minimal. Only types without extra
		// members to hide then qualify.
		TCType ret = getType(selectedVar, existingSubType, newTypeName, forceNewInitial, status, CovarianceType.ARGUMENT_POSSIBLE_SUBTYPE);
		ret.setArgumentTType(selectedVar.getType());
		return ret;
	}
	
	/**
	 * Determines whether a new parent type is needed for the given constraint variable.
	 * If so, adds the type to the hierarchy and returns it. Otherwise returns an
	 * existing type.
	 * 
	 * @param variable the current constraint variable
	 * @return the type to be used for the given variable.
	 * @param subType the type whose parent should be determined
	 */
	public TCType getType(ConstraintVariable2 variable, TCType subType, RefactoringStatus status) throws JavaModelException {
		return getType(variable, subType, null, false, status, CovarianceType.NONE);
	}
	
	public String getNewTypeName(ConstraintVariable2 variable, String packageName) {
		if (variable == null)
			return "";
		else
			return typeNameGenerator.getName(variable, getHierarchyType(variable.getType()), packageName);
	}
	
	public Set<NewTCType> getNewTypes() {
		Set<NewTCType> ret = new HashSet<NewTCType>();
		
		for (TCType type : allTypes)
			if (type instanceof NewTCType)
				ret.add((NewTCType) type);
		
		return ret;
	}
	
	public Set<ExistingTCType> getModifiedTypes() {
		Set<ExistingTCType> ret = new HashSet<ExistingTCType>();
		
		for (TCType type : allTypes)
			if (type instanceof ExistingTCType && ((ExistingTCType) type).isModified())
				ret.add((ExistingTCType) type);
		
		return ret;
	}
	
	public boolean addSupertype(TCType changeType, TCType superType, RefactoringStatus status) throws JavaModelException {
			//TODO for interfaces: do not join interfaces directly, let them join common interface
			if (superType.isObject())
				return true;
			else if (changeType.equals(superType))
				return true;
			else if (superType.isInterface()) {
				addInterface(changeType, superType, status);
				return true;
			} else if (!changeType.isInterface()) {
				// Any direct interface declaration of the new superclass is dropped before it
				// becomes the superclass.
				changeType.removeInterface(superType);
				changeType.setSuperType(superType, status);
				return true;
			} else {
				/* if a class should be the supertype of an interface, we cannot use it */
				status.addFatalError("tried to add class " + superType + " as super type of interface " + changeType);
				return false;
			}
	}
	
	/**
	 * Returns the existing type of the hierarchy which represents the given TType.
	 * @return the existing type, or null if there is none.
	 */
	public ExistingTCType getType(TType tType) {
		HierarchyType hierarchyType = getHierarchyType(tType);
		if (hierarchyType == null)
			return null;
		return iTypeToUsedType.get(hierarchyType.getJavaElementType());
	}
	
	public Set<TCType> getAllTypes() {
		return allTypes;
	}
	
	public BindingWrapper getMethod(String bindingKey) {
		return keyToWrapper.get(bindingKey);
	}
	
	public boolean updateWrappers(List<BindingWrapper> newBindings) {
		boolean changed = false;
		for (BindingWrapper wrapper : newBindings) {
			BindingWrapper oldWrapper = allWrappers.get(wrapper);
			// Only wrappers already known and whose method key changed are updated. Unknown
			// wrappers are ignored.
			if (oldWrapper != null && !oldWrapper.getMethodBinding().getKey().equals(wrapper.getMethodBinding().getKey())) {
				oldWrapper.setUpdatedMethodBinding(wrapper.getMethodBinding());
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * True when some interface in the hierarchy has baseType among its supertypes.
	 */
	public boolean hasInterfaceSubtype(TCType baseType) {
		for (TCType type : allTypes) {
			if (type.getAllSupertypes().contains(baseType) &&
				type.isInterface()) {
				return true;
			}
		}
		return false;
	}
	
	public Set<ExistingTCType> getSubTypes() {
		return subTypes;
	}
	
	public ExistingTCType getOriginalSelectedType() {
		return originalSelectedType;
	}
	
	public TCType getFittingExistingType(AccessSet accessSet) {
		return tryExistingType(accessSet, originalSelectedType, true, CovarianceType.ARGUMENT_POSSIBLE_SUBTYPE);
	}
	
	public String getOtherMemberDescription() {
		return originalSelectedType.getOtherMemberDescription();
	}
	
	/**
	 * Sets whether to force inferring a new initial type for a constraint variable, even if existing
	 * supertypes would suffice. When "forceNew" is true, the minimal type will directly be
	 * created as a new type, whereas by default the number of (newly created) types is minimized.
	 * @param forceNewInitial should inference of new initial types for constraint variables
	 * always lead to new types?
	 */
	public void setForceNewInitial(boolean forceNewInitial) {
		this.forceNewInitial = forceNewInitial;
	}
	
	private ExistingTCType buildHierarchy(IType initialType, boolean includeSubtypes, boolean allMethods)
	throws JavaModelException, InternalCalculationException {
		ConversionUtil.Result result = ConversionUtil.findBinding(initialType);
		ExistingTCType existingTCType = build((ITypeBinding) result.getBinding(), allMethods);
		// Object is built too, so it can be returned for variables that access no members.
		objectType = build(result.getObjectBinding(), allMethods);
		
		if (includeSubtypes) {
			ITypeHierarchy subHierarchy = initialType.newTypeHierarchy(null);
			for (IType type : subHierarchy.getAllSubtypes(initialType)) {
				try {
					// Subtypes are built without their own subtypes, since getAllSubtypes already
					// returns the transitive set. A subtype that cannot be parsed is logged as a
					// warning and skipped rather than aborting the build.
					subTypes.add(buildHierarchy(type, false, allMethods));
				} catch (InternalCalculationException e) {
					InferTypePlugin.getDefault().getLog().log(new Status(
								Status.WARNING, InferTypePlugin.getDefault().getBundle().getSymbolicName(),
								Status.OK, "Subtype cannot be parsed.", e));
				}
			}
		}
		
		return existingTCType;
	}
	
	private ExistingTCType build(ITypeBinding binding, boolean allMethods) throws JavaModelException {
		if (binding == null)
			return null;
		
		ITypeBinding erasureBinding = binding.getErasure();
		// Lookup is by erasure, so List<String> and List<Integer> share one node. That node keeps
		// the binding it was first built from.
		ExistingTCType existingTCType = iTypeToUsedType.get(erasureBinding.getJavaElement());
		if (existingTCType == null) {
			Set<TCType> interfaces = new HashSet<TCType>();
			// Supertypes are built first, recursively, because the constructor takes them. A
			// missing superclass yields null from build.
			for (ITypeBinding currentIf : binding.getInterfaces())
				interfaces.add(build(currentIf, allMethods));
			ITypeBinding superClass = binding.getSuperclass();
			existingTCType = new ExistingTCType(binding, build(superClass, allMethods), interfaces, allMethods);
			
			iTypeToUsedType.put((IType) erasureBinding.getJavaElement(), existingTCType);
			allTypes.add(existingTCType);
			for (BindingWrapper method : existingTCType.getDeclaredMethods()) {
				// Keyed by the declaration key, so bindings of a parameterized method map to the
				// wrapper of its declaration.
				String key = method.getMethodBinding().getMethodDeclaration().getKey();
				keyToWrapper.put(key, method);
				allWrappers.put(method, method);
			}
		}
		
		return existingTCType;
	}
	
	private TCType getType(ConstraintVariable2 selectedVar, TCType existingSubType, String newTypeName, boolean forceNewNow, RefactoringStatus status, CovarianceType covarianceType) throws JavaModelException {
		AccessSet accessSet = InferTypeConstraintsModel.getAccessSet(selectedVar);
		
		assert(accessSet != null);
		
		// With forceNewNow set, reuse is skipped and a new type is created even when an existing
		// one fits.
		if (!forceNewNow) {
			TCType existingType = tryExistingType(accessSet, existingSubType, newTypeName != null, covarianceType);
			if (existingType != null) {
				return existingType;
			}
		}
		
		// The new type's methods are exactly the members accessed through the variable.
		NewTCType newTCType = new NewTCType(accessSet.getMembers(), this, getType(selectedVar.getType()));
		allTypes.add(newTCType);
		
		newTCType.setTypeName(newTypeName != null ? newTypeName : getNewTypeName(selectedVar, null));
		
		/* update concrete hierarchy */
		addInterface(existingSubType, newTCType, status);
		
		return newTCType;
	}
	
	/**
	 * Determines whether an existing supertype could be used for selectedVar,
	 * considering all existing types.
	 * @return the more specific one of an existing super type of subType
	 * or objectType if selectedVar is not used for accessing any members.
	 */
	private TCType tryExistingType(AccessSet accessSet, TCType currentType, boolean minimal,
			CovarianceType covarianceType) {
		//TODO take possible existing subtypes into account
		
		if (accessSet.isEmpty() && !currentType.getAllMethods().isEmpty()) {
			return objectType;
		} else if (currentType.isGenericType()) {
			if (checkType(accessSet, currentType, minimal, covarianceType))
				return currentType;
			else
				return null;
		} else {
			//TODO add possibility for multiple interfaces
			Set<TCType> declaredSupertypes = currentType.getDeclaredSupertypes();
			// The search is depth-first through supertypes before the current type is checked. The
			// most general fitting ancestor found on the first successful branch wins. Among
			// siblings, set iteration order decides.
			for (TCType superType : declaredSupertypes) {
				TCType ret = tryExistingType(accessSet, superType, minimal, covarianceType);
				if (ret != null)
					return ret;
			}
			
			if (checkType(accessSet, currentType, minimal, covarianceType))
				return currentType;
			else
				return null;
		}
	}
	
	private boolean checkType(AccessSet accessSet, TCType currentType, boolean minimal,
			CovarianceType covarianceType) {
		// A type fits when its methods equal the accessed members exactly. A minimal type must
		// also have no other members to hide, and a non-minimal type must be movable in the
		// hierarchy.
		return
			accessSet.getMembers().equals(currentType.getAllMethods(), covarianceType) &&
			!(minimal && currentType.hasOtherMembersToBeHidden()) &&
			(minimal || currentType.canBeMovedInHierarchy());
	}
	
	private void addInterface(TCType changeType, TCType interf, RefactoringStatus status) throws JavaModelException {
		if (changeType.addInterface(interf, status)) {
			/* subtypes of changeType now inherit interf, so their direct declarations of it are dropped */
			removeInterfaceFromSubtypes(changeType, interf);
		}
	}
	
	private void removeInterfaceFromSubtypes(TCType changeType, TCType interf) {
		for (TCType type : allTypes) {
			if (type.getAllSupertypes().contains(changeType))
				type.removeInterface(interf);
		}
	}
	
	private HierarchyType getHierarchyType(TType tType) {
		// The unwrapping order matters: capture to its wildcard, wildcard to its bound, then array
		// to its element type. A wildcard without a bound yields null here.
		if (tType instanceof CaptureType)
			tType = ((CaptureType) tType).getWildcard();
		if (tType instanceof WildcardType)
			tType = ((WildcardType) tType).getBound();
		if (tType instanceof ArrayType)
			tType = ((ArrayType) tType).getElementType();
		
		if (tType == null)
			return null;
		
		if (tType instanceof TypeVariable) {
			// A type variable is represented by its erasure.
			return (HierarchyType) ((TypeVariable) tType).getErasure();
		} else if (tType instanceof HierarchyType) {
			return (HierarchyType) tType;
		} else {
			return null;
		}
	}
}
