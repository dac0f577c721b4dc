package org.alviNex.inferType3.internal.typeCalc;

/**
 * How the methods of two method sets are matched. One set is the receiver, the one a method such
 * as {@link BindingSet#contains(org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper, CovarianceType)}
 * is called on; the other one is the argument.
 */
public enum CovarianceType {
	/**
	 * Only the same method matches.
	 */
	NONE,
	/**
	 * The same method matches, and so does a method of the argument that overrides the method of
	 * the receiver, i.e. the argument's method may be the one declared in the subtype.
	 */
	ARGUMENT_POSSIBLE_SUBTYPE,
	/**
	 * The same method matches, and so does a method of the receiver that overrides the method of
	 * the argument, i.e. the receiver's method may be the one declared in the subtype.
	 */
	RECEIVER_POSSIBLE_SUBTYPE
}
