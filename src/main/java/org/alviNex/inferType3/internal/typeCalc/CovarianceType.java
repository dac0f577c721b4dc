package org.alviNex.inferType3.internal.typeCalc;

/**
 * How the methods of two method sets are matched. One set is the receiver, the one a method such
 * as {@link BindingSet#contains(org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper, CovarianceType)}
 * is called on; the other one is the argument. A member of the selected type can be declared in
 * several types of its hierarchy: a method and the methods it overrides, or methods with one
 * signature in supertypes that it joins. A set holds one of them, whichever was found, so the other
 * declarations match on either side.
 */
public enum CovarianceType {
	/**
	 * Only the same method matches.
	 */
	NONE,
	/**
	 * Every declaration of the same member matches; used where a type's methods, which may be
	 * declared in a subtype, are compared with an access set.
	 */
	ARGUMENT_POSSIBLE_SUBTYPE,
	/**
	 * Every declaration of the same member matches; used where a type's declared methods are
	 * looked up in an access set, whose methods may be declared in a subtype.
	 */
	RECEIVER_POSSIBLE_SUBTYPE
}
