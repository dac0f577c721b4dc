/*
 * Builds type-argument strings for generic types in two forms. One is source text such as "<K, V>"
 * from ITypeBinding, with names passed through an import rewrite when one is given. The other is
 * signature fragments such as "<TE;>" from refactoring TType objects. It also finds, in a
 * binding's super hierarchy or in that of its subtypes, the parameterized form of a given generic
 * declaration.
 */
package org.alviNex.inferType3.internal.typeCalc.hierarchy;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.ArrayType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.GenericType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.HierarchyType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.ParameterizedType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.WildcardType;
import org.alviNex.inferType3.internal.util.Cache;
import org.alviNex.inferType3.internal.util.InternalCalculationException;

public class ParameterizedTypeUtil {
	/**
	 * The erasure of a generic type is its declaration, so this yields the declared parameters,
	 * such as "<K, V>" for Map. Non-generic types give "".
	 */
	public static String getErasureTypeParameters(ITypeBinding baseType, ImportRewrite importRewrite) {
		return getTypeArguments(baseType.getErasure(), new ImportRewriteProxy(importRewrite));
	}

	public static String getTypeArguments(ITypeBinding baseType, ImportRewriteProxy importRewrite) {
		// Generic declarations list their type variables and parameterized instances list their
		// actual arguments, such as "<String>". Raw and plain types give "".
		if (baseType.isGenericType()) {
			return getTypeParameters(baseType.getTypeParameters(), importRewrite);
		} else if (baseType.isParameterizedType()) {
			return getTypeParameters(baseType.getTypeArguments(), importRewrite);
		}
		return "";
	}

	/**
	 * Searches upward from subTypeBinding first, then upward from each of its subtypes in a cached
	 * hierarchy. Throws if no ancestor has the wanted erased key.
	 */
	public static ITypeBinding getParametrizedTypeBinding(String wantedBindingKey, ITypeBinding subTypeBinding) throws JavaModelException, InternalCalculationException {
	    ITypeBinding ret = findInSuperHierarchy(wantedBindingKey, subTypeBinding);
	    if (ret != null)
	    	return ret;
		IType type = (IType) subTypeBinding.getJavaElement();
		ITypeHierarchy subHierarchy = Cache.getHierarchy(null, type, false);
		for (IType subType : subHierarchy.getAllSubtypes(type)) {
			ITypeBinding binding = Cache.getBinding(subType);
			ret = findInSuperHierarchy(wantedBindingKey, binding);
			if (ret != null)
				return ret;
		}
		throw new InternalCalculationException("Could not find parameterized type");
	}

	/**
	 * A parameterized base emits the arguments of the matching declaration among oldType's
	 * ancestors, and a generic base emits its type variables. For example, base List<E> with old
	 * type ArrayList<String> reaches List<String> and gives "<Ljava.lang.String;>".
	 */
	public static String getTypeArgumentSignature(TType baseType, TType oldType) {
		baseType = stripType(baseType);
		oldType = stripType(oldType);
		if (baseType instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) baseType;
			TType parametrizedBaseType = findParametrizedBaseType(parameterizedType.getTypeDeclaration(), oldType);
			if (parametrizedBaseType instanceof ParameterizedType) {
				ParameterizedType paramType = (ParameterizedType) parametrizedBaseType;
				return getTypeParametersSig(paramType.getTypeArguments());
			}
		} else if (baseType instanceof GenericType) {
			GenericType genericType = (GenericType) baseType;
			return getTypeParametersSig(genericType.getTypeParameters());
		}
		return "";
	}

	/**
	 * Unwraps a wildcard to its bound and then an array to its element type, in that order, so "?
	 * extends String[]" yields String.
	 */
	private static TType stripType(TType baseType) {
		if (baseType instanceof WildcardType) {
			WildcardType wildcardType = (WildcardType) baseType;
			baseType = wildcardType.getBound();
		}
		if (baseType instanceof ArrayType) {
			ArrayType arrayType = (ArrayType) baseType;
			baseType = arrayType.getElementType();
		}
		return baseType;
	}

	/**
	 * Entries are concatenated without separators, as in JVM signatures, for example "<TK;TV;>".
	 */
	private static String getTypeParametersSig(TType[] typeParameters) {
		StringBuilder builder = new StringBuilder();
		builder.append("<");
		for (TType type : typeParameters) {
			builder.append(getTypeSig(type));
		}
		builder.append(">");
		return builder.toString();
	}

	private static CharSequence getTypeSig(TType type) {
		StringBuilder builder = new StringBuilder();
		
		// Marks the wildcard with '*' for unbounded, '+' for extends and '-' for super. If the
		// bound is null, only the marker is written.
		if (type.isWildcardType()) {
			if (type.isUnboundWildcardType()) {
				builder.append('*');	
			} else if (type.isExtendsWildcardType()) {
				builder.append('+');	
			} else {
				builder.append('-');	
			}
			type = ((WildcardType) type).getBound();
		}
		
		
		if (type != null) {
			// Writes one '[' per array dimension, so String[][] gives "[[Ljava.lang.String;".
			while (type.isArrayType()) {
				type = ((ArrayType) type).getComponentType();
				builder.append("[");
			}
			
			if (type.isTypeVariable()) {
				builder.append("T").append(type.getName());
			} else if (type.isHierarchyType()) {
				HierarchyType hierarchyType = (HierarchyType) type;
				// Names use dots rather than slashes. Nested type arguments are written
				// recursively before the closing ';'.
				builder.append("L").append(hierarchyType.getJavaElementType().getFullyQualifiedName('.'));
				if (hierarchyType instanceof ParameterizedType) {
					ParameterizedType paramType = (ParameterizedType) hierarchyType;
					builder.append(getTypeParametersSig(paramType.getTypeArguments()));
				} else if (hierarchyType instanceof GenericType) {
					GenericType genericType = (GenericType) hierarchyType;
					builder.append(getTypeParametersSig(genericType.getTypeParameters()));
				}
			} else {
				builder.append("L").append(type.getPrettySignature());
			}
			builder.append(";");
		}
		
		return builder;
	}

	/**
	 * Uses the same depth-first order as findInSuperHierarchy. It compares declarations, so any
	 * parameterization of the wanted generic type matches.
	 */
	private static TType findParametrizedBaseType(TType typeDeclaration, TType oldType) {
		if (oldType.getTypeDeclaration().equals(typeDeclaration))
			return oldType;
		if (oldType.getSuperclass() != null) {
			TType ret = findParametrizedBaseType(typeDeclaration, oldType.getSuperclass());
			if (ret != null)
				return ret;
		}
		for (TType interf : oldType.getInterfaces()) {
			TType ret = findParametrizedBaseType(typeDeclaration, interf);
			if (ret != null)
				return ret;
		}
		return null;
	}

	private static String getTypeParameters(ITypeBinding[] typeParameters, ImportRewriteProxy importRewrite) {
		StringBuilder builder = new StringBuilder();
		builder.append("<");
		for (int i = 0; i < typeParameters.length; i++) {
			builder.append(getPrettySignature(typeParameters[i], importRewrite));
			if (i < typeParameters.length - 1) {
				builder.append(", ");
			}
		}
		builder.append(">");
		return builder.toString();
	}

	private static String getPrettySignature(ITypeBinding binding, ImportRewriteProxy importRewrite) {
		return importRewrite.addImport(binding);
	}

	/**
	 * Walks the superclass and then the interfaces, comparing erased keys. It returns the binding
	 * as found, keeping its type arguments.
	 */
	private static ITypeBinding findInSuperHierarchy(String wantedBindingKey,
			ITypeBinding subTypeBinding) throws JavaModelException, InternalCalculationException {
		if (subTypeBinding.getErasure().getKey().equals(wantedBindingKey))
			return subTypeBinding;
		ITypeBinding superBinding = subTypeBinding.getSuperclass();
		if (superBinding != null) {
			ITypeBinding ret = findInSuperHierarchy(wantedBindingKey, superBinding);
			if (ret != null)
				return ret;
		}
		for (ITypeBinding interfaceType : subTypeBinding.getInterfaces()) {
			ITypeBinding ret = findInSuperHierarchy(wantedBindingKey, interfaceType);
			if (ret != null)
				return ret;
		}
		return null;
	}

	public static class ImportRewriteProxy {
		private ImportRewrite importRewrite;
		
		public ImportRewriteProxy(ImportRewrite importRewrite) {
			this.importRewrite = importRewrite;
		}

		/**
		 * Without an import rewrite, the qualified name is returned and no import is added. With
		 * one, the rewrite records the import and may return a shorter name.
		 */
		public String addImport(ITypeBinding binding) {
			if (importRewrite == null)
				return binding.getQualifiedName();
			return importRewrite.addImport(binding);
		}

		public String addImport(String qualifiedName) {
			if (importRewrite == null)
				return qualifiedName;
			return importRewrite.addImport(qualifiedName);
		}

	}
}
