package org.alviNex.inferType3.internal.constraintModel.variables;

/**
 * Why the type of an immutable constraint variable cannot change.
 */
public enum ImmutabilityReason {
	OTHER,
	STATIC_METHOD,
	PROTECTED_METHOD,
	PACKAGE_METHOD
}
