/*
 * Generates Java source text for a new type: a header declaring a public interface or a public
 * abstract class with its type parameters, superclass and interfaces, then one abstract
 * declaration per distinct declared method. Every type name goes through the ImportRewrite, which
 * returns the name to print and records needed imports. Method bindings from a generic declaring
 * class are first replaced by their parameterization as seen from the new type's base binding, so
 * signatures show concrete type arguments. The GenerationUtil helpers render modifiers,
 * parameters, exceptions, type parameters and Javadoc.
 */
package org.alviNex.inferType3.internal.manipulation;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.BindingKey;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.ui.CodeGeneration;
import org.alviNex.inferType3.internal.typeCalc.BindingSet;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.NewTCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.ParameterizedTypeUtil;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TCType;
import org.alviNex.inferType3.internal.util.InternalCalculationException;

public class CodeGenerator {
	
	public static String getTypeComment(String fqName, ICompilationUnit workingCopy) throws CoreException {
		// Delegates to the JDT UI code templates for the type comment of fqName in workingCopy.
		return CodeGeneration.getTypeComment(workingCopy, fqName, getLineDelimitter());
	}

	public static StringBuffer getTypeBeginning(NewTCType newTCType, ImportRewrite importRewrite) throws JavaModelException, InternalCalculationException {
		StringBuffer sBuf= new StringBuffer();
		// append class/ interface plus name
		String typeName= newTCType.getSimpleName();
		// Classes are emitted abstract because their methods are generated as abstract
		// declarations without bodies.
		String type= (newTCType.isInterface() ? "public interface " : "public abstract class ");
		sBuf.append(type).append(typeName).append(newTCType.getErasureTypeParameters(importRewrite));

		// add super type
		if (newTCType.getSuperType() != null) {
			sBuf.append(" extends ");
			sBuf.append(newTCType.getSuperType().getHierarchyTypeName(newTCType, importRewrite));
		}
		
		// append all interfaces
		int ifCount= newTCType.getInterfaces().size();
		if (ifCount > 0) {
			// Interfaces inherit other interfaces with "extends", while classes use "implements".
			sBuf.append(newTCType.isInterface() ? " extends " : " implements ");
			int ifPos= 0;
			for (TCType interf: newTCType.getInterfaces()) {
				sBuf.append(interf.getHierarchyTypeName(newTCType, importRewrite));
				if (ifPos < ifCount -1)
					sBuf.append(", ");
				ifPos++;
			}
		}
		// Only the opening brace and a blank line are emitted, and the caller must close the type
		// body.
		sBuf.append(" {");
		sBuf.append(getLineDelimitter()).append(getLineDelimitter());
		return sBuf;
	}
	
	public static String getLineDelimitter() {
		// Falls back to "\n" when the system property is missing.
		return System.getProperty("line.separator", "\n");
	}

	public static StringBuffer getMethodDeclarations(NewTCType newTCType, 
			ImportRewrite importRewrite) throws JavaModelException, InternalCalculationException {
		// With no declared methods an empty buffer is returned, without the trailing blank line
		// added at the end.
		BindingSet methodSet= newTCType.getDeclaredMethods();
		StringBuffer declarations= new StringBuffer();
		if (methodSet.isEmpty())
			return declarations;
		
		Set<String> addedMethods= new HashSet<String>();
		BindingWrapper wrapper;
		for (java.util.Iterator<BindingWrapper> iter= methodSet.iterator(); iter.hasNext();) {
			wrapper= iter.next();

			// find correct parametrization
			IMethodBinding binding= findParametrizedBinding(wrapper.getMethodBinding(), 
					newTCType.getBaseTypeBinding());

			// make sure we have every method only once
			String signature= new BindingKey(binding.getKey()).toSignature();
			// Deduplication uses the method name plus its signature after parameterization. Two
			// wrappers that become identical only after type arguments are substituted therefore
			// produce a single declaration.
			if (addedMethods.add(binding.getName() + signature)) {
				IMethod originalMethod= wrapper.getOriginalMethod();

				// append Javadoc if applicable
				declarations.append(GenerationUtil.getJavadoc(originalMethod));
	
				// add modifiers
				StringBuffer modifiers= new StringBuffer(); // interface methods get no modifiers
				if (!newTCType.isInterface()) // methods of classes are generated as abstract
					modifiers= GenerationUtil.getModifiers(binding, true);
				// return type and name
				String returnTypeName= importRewrite.addImport(binding.getReturnType());
				String methodName = binding.getName();

				// add parameter list
				StringBuffer parameterList = GenerationUtil.getParametersList(binding, originalMethod,
						importRewrite);
				
				// add exception list
				StringBuffer exceptionList = GenerationUtil.getExceptionsList(binding, importRewrite);
				
				// Produces one line such as "\tpublic abstract <T> List<T> find(T key) throws
				// IOException;" with the optional pieces omitted when empty.
				declarations.append("\t").append(modifiers);
				// add type parameters if applicable
				StringBuffer methodTypeParameterList= GenerationUtil.getTypeParameterList(binding, importRewrite);
				if (methodTypeParameterList.length() != 0)
					declarations.append("<").append(methodTypeParameterList).append("> ");
				declarations.append(returnTypeName).append(" ").append(methodName);
				declarations.append("(").append(parameterList).append(")");
				if (exceptionList.length() != 0)
					declarations.append(" throws ").append(exceptionList);
				declarations.append(";");
				declarations.append(getLineDelimitter());
			}
		}
		declarations.append(getLineDelimitter());
		
		return declarations;
	}
	
	/** Finds the parametrized binding of wantedBinding if its declaring class is generic */
	public static IMethodBinding findParametrizedBinding(IMethodBinding wantedBinding, ITypeBinding subTypeBinding) throws JavaModelException, InternalCalculationException {
		// Compares against the generic declaration of the declaring class, so a parameterized
		// declaring class is also recognised as generic.
		ITypeBinding declaringClass= wantedBinding.getDeclaringClass().getTypeDeclaration();
		if (declaringClass.isGenericType()) {
			ITypeBinding parametrizedType= ParameterizedTypeUtil.getParametrizedTypeBinding(
					declaringClass.getKey(), subTypeBinding);
			if (parametrizedType != null) {
				// Picks the method of the parameterized type whose generic declaration key matches
				// the wanted method's. If the type is not generic, no parameterized type is found,
				// or nothing matches, the original binding is returned unchanged.
				for (IMethodBinding methodBinding: parametrizedType.getDeclaredMethods()) {
					if (methodBinding.getMethodDeclaration().getKey().equals(wantedBinding.getMethodDeclaration().getKey()))
						return methodBinding;
				}
			}
		}
		return wantedBinding;
	}
}
