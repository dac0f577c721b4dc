/*
 * Attaches extra information to constraint variables through their generic data slots. Each setter
 * stores a value under a fixed string key, and the matching getter reads it back and casts it.
 * Each pair has its own key, so one pair's values never overwrite another's. The getters rely on
 * only their own setter writing that key.
 */
package org.alviNex.inferType3.internal.constraintModel;

import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ParameterTypeVariable2;

public class TAA3EnhancedConstraintDataModel {
	private static final String PARAMETER_KEY= "CORRESPONDING_PARAMETER"; //$NON-NLS-1$
	private static final String HANDLE_KEY = "JAVA_ELEMENT_HANDLE_IDENTIFIER"; //$NON-NLS-1$
	private static final String TYPE_RANGE= "TYPE_RANGE"; //$NON-NLS-1$
	
	public static void setCorrespondingParameterTypeVar(ConstraintVariable2 constraintVariable, ParameterTypeVariable2 param) {
		constraintVariable.setData(PARAMETER_KEY, param);
	}
	
	/**
	 * The cast throws ClassCastException if anything other than a ParameterTypeVariable2 was
	 * stored under this key.
	 */
	public static ParameterTypeVariable2 getCorrespondingParameterTypeVar(ConstraintVariable2 constraintVariable) {
		return (ParameterTypeVariable2) constraintVariable.getData(PARAMETER_KEY);
	}
	
	public static void setJavaElementBindingKey(ConstraintVariable2 constraintVariable, String key) {
		constraintVariable.setData(HANDLE_KEY, key);
	}
	
	public static String getJavaElementBindingKey(ConstraintVariable2 constraintVariable) {
		return (String) constraintVariable.getData(HANDLE_KEY);
	}

	public static void setTypeVariableRange(ConstraintVariable2 constraintVariable, ISourceRange range) {
		constraintVariable.setData(TYPE_RANGE, range);
	}

	public static ISourceRange getTypeVariableRange(ConstraintVariable2 constraintVariable) {
		return (ISourceRange) constraintVariable.getData(TYPE_RANGE);
	}
}
