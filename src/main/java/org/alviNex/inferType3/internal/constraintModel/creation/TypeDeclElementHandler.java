/*
 * Gathers two kinds of records while constraints are built and turns them into constraints in one
 * last step. registerTypeVariable files type variable constraints under their declaring type.
 * registerParameter walks a parameter's type binding down to its type variables, remembering the
 * constraint variable reached. finish must follow all registrations: it matches parameter records
 * against type variables declared by a type and its supertypes, links every model type variable
 * likewise, then drops all state.
 */
package org.alviNex.inferType3.internal.constraintModel.creation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.TypeVariable2;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;
import org.alviNex.inferType3.internal.constraintModel.variables.ElementVariable;
import org.alviNex.inferType3.internal.util.CacheMap;

public class TypeDeclElementHandler {
	private HashMap<TType, List<TypeDeclElementInfo>> typeDeclElementMap = new HashMap<TType, List<TypeDeclElementInfo>>();
	private List<MethodInfo> methodInfos = new ArrayList<MethodInfo>();
	/**
	 * Filled only during finish, after all registrations, so no cached list misses a later entry.
	 */
	private CacheMap<TType, List<TypeDeclElementInfo>> declInfoCache = new CacheMap<TType, List<TypeDeclElementInfo>>(500);
	
	/**
	 * Records nothing unless the method's declaring class is a parameterized instantiation such as
	 * List<String>.
	 */
	public void registerParameter(IMethodBinding originalBinding, ITypeBinding parameterBinding, TType origType, TType methodDeclType, ConstraintVariable2 declVar, InferTypeConstraintsModel model) {
		ITypeBinding origDeclClass = originalBinding.getDeclaringClass();

		if (origDeclClass.isParameterizedType()) {
			addMethodInfo(origType, methodDeclType, declVar, parameterBinding, model);				
		}				
	}
	
	public void registerTypeVariable(TType declaringType, TypeVariable2 typeVariable) {		
		TypeDeclElementInfo typeDeclElementInfo = new TypeDeclElementInfo(declaringType, typeVariable.getType(), typeVariable);
		
		List<TypeDeclElementInfo> list = typeDeclElementMap.get(declaringType);
		if (list == null) {
			list = new ArrayList<TypeDeclElementHandler.TypeDeclElementInfo>();
			typeDeclElementMap.put(declaringType, list);
		}
		
		list.add(typeDeclElementInfo);
	}				
	
	
	public void finish(InferTypeConstraintsModel model) {
		for (MethodInfo methodInfo: methodInfos) {
			List<TypeDeclElementInfo> allDeclInfos = getAllDeclInfos(methodInfo.methodDeclType);
			for (TypeDeclElementInfo typeDeclElementInfo: allDeclInfos) {
				// Matches when paramSuperType equals origType or has it among its supertypes.
				if (isSecondSubType(methodInfo.origType, typeDeclElementInfo.paramSuperType)) {
					ElementVariable elementVariable = InferTypeConstraintsModel.getElementVariables(typeDeclElementInfo.typeVariable).get(methodInfo.key);
					if (elementVariable != null) {
						model.createEqualityConstraint(elementVariable, methodInfo.declVar);
					}
				}				
			}
		}

		// link the elements of every type variable with those declared by its type and supertypes
		List<ConstraintInfo> constraintInfos = new ArrayList<TypeDeclElementHandler.ConstraintInfo>();
		// All pairs are gathered before any constraint is created, so the model is not changed
		// while its variables are iterated.
		for (Iterator<ConstraintVariable2> iterator = model.getConstraintVariables().iterator(); iterator.hasNext();) {
			ConstraintVariable2 cv= iterator.next();
			if (cv instanceof TypeVariable2) {
				TType type= cv.getType().getTypeDeclaration();
				if (type != null) {
					List<TypeDeclElementInfo> allDeclInfos = getAllDeclInfos(type);
					for (TypeDeclElementInfo typeDeclElementInfo: allDeclInfos) {
						constraintInfos.add(new ConstraintInfo(cv, typeDeclElementInfo.typeVariable));
					}
				}
			}
		}
		for (ConstraintInfo constraintInfo: constraintInfos) {
			model.createElementEqualsConstraints(constraintInfo.cv1, constraintInfo.cv2, false, false);
		}
		
		// After this, registerTypeVariable or a second finish throws NullPointerException.
		typeDeclElementMap = null;
		methodInfos = null;
		declInfoCache = null;
	}
	
	
	/**
	 * Unwraps a wildcard to its bound (an unbounded wildcard has none and is ignored) and an array
	 * to its element type. Argument i is paired with declared parameter i: for List<T>, List's E
	 * selects the element variable, and recursing with T stores a MethodInfo for T's key.
	 */
	private void addMethodInfo(TType origType, TType methodDeclType, ConstraintVariable2 contraintVar, ITypeBinding currentBinding, InferTypeConstraintsModel model) {
		
		if (currentBinding.isWildcardType()) {
			currentBinding = currentBinding.getBound();
			if (currentBinding == null) 
				return;
		}

		if (currentBinding.isArray()) {
			currentBinding = currentBinding.getElementType();
		}

		if (currentBinding.isTypeVariable()) {
			MethodInfo methodInfo = new MethodInfo(contraintVar, currentBinding.getKey(), origType, methodDeclType);
			methodInfos.add(methodInfo);
		} else if (currentBinding.isParameterizedType()) {
			ITypeBinding[] params = currentBinding.getTypeDeclaration().getTypeParameters();
			ITypeBinding[] args = currentBinding.getTypeArguments();

			for (int i= 0; i < args.length; i++) {
				ElementVariable elementVariable = InferTypeConstraintsModel.getElementVariables(contraintVar).get(params[i].getKey());
				if (elementVariable != null) {
					addMethodInfo(origType, methodDeclType, elementVariable, args[i], model);
				}
			}
		}
	}
	
	private List<TypeDeclElementInfo> getAllDeclInfos(TType type) {
		List<TypeDeclElementInfo> allDeclInfos = declInfoCache.get(type);
		if (allDeclInfos == null) {
			allDeclInfos = new ArrayList<TypeDeclElementHandler.TypeDeclElementInfo>();
			addAllDeclInfos(allDeclInfos, type);
			declInfoCache.put(type, allDeclInfos);
		}
		
		return allDeclInfos;
	}
	
	/**
	 * No visited set is kept, so an interface reached along two paths adds its records twice.
	 */
	private void addAllDeclInfos(List<TypeDeclElementInfo> allDeclInfos, TType type) {
		if (type == null) {
			return;
		}
		
		List<TypeDeclElementInfo> singleList = typeDeclElementMap .get(type);
		if (singleList != null) {
			allDeclInfos.addAll(singleList);
		}
		
		addAllDeclInfos(allDeclInfos, type.getSuperclass());
		
		for (TType interfaceType: type.getInterfaces()) {
			addAllDeclInfos(allDeclInfos, interfaceType);
		}
	}	
	
	
	
	/**
	 * Searches superclasses and interfaces recursively; a null type ends a branch with false.
	 */
	private static boolean isSecondSubType(TType possibleSuperType, TType type) {
	
		if (type != null) {
			if (possibleSuperType.equals(type)) {
				return true;
			}					
			if (isSecondSubType(possibleSuperType, type.getSuperclass())) {
				return true;
			}
			for (TType interfaceType: type.getInterfaces()) {
				if (isSecondSubType(possibleSuperType, interfaceType)) {
					return true;
				}
			}
			return false;
		}
		
		return false;
	}
	
	
	/**
	 * A type variable key found in a parameter type, with the constraint variable reached through
	 * it.
	 */
	private static class MethodInfo {
		ConstraintVariable2 declVar;
		String key;
		TType origType;
		TType methodDeclType;
		
		public MethodInfo(ConstraintVariable2 declVar, String key, TType origType, TType methodDeclType) {
			this.declVar = declVar;
			this.key = key;
			this.origType = origType;
			this.methodDeclType = methodDeclType;
		}
		
		@Override
		public String toString() {
			return MethodInfo.class.getSimpleName() + ":\n" +
					"declVar: " + declVar + "\n" +
					"key: " + key + "\n" +
					"origType: " + origType + "\n" +
					"methodDeclType: " + methodDeclType + "\n" +
					"-------------------------------";
		}
	}
	
	private static class TypeDeclElementInfo {
		TType declaringType;
		TType paramSuperType;
		TypeVariable2 typeVariable;
		
		public TypeDeclElementInfo(TType declaringType, TType superType, TypeVariable2 typeVariable) {
			this.declaringType = declaringType;
			this.paramSuperType = superType;
			this.typeVariable = typeVariable;
		}
		
		@Override
		public String toString() {
			return TypeDeclElementInfo.class.getSimpleName() + ":\n" +
					"declaringType: " + declaringType + "\n" +
					"superType: " + paramSuperType + "\n" +
					"typeVariable: " + typeVariable + "\n" +
					"-------------------------------";
		}
	}
	
	/**
	 * A pair whose elements finish makes equal.
	 */
	private static class ConstraintInfo {
		ConstraintVariable2 cv1;
		ConstraintVariable2 cv2;
		
		public ConstraintInfo(ConstraintVariable2 cv1, ConstraintVariable2 cv2) {
			this.cv1 = cv1;
			this.cv2 = cv2;
		}
	}
}
