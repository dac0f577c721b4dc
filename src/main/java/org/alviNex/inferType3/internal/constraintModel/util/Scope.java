package org.alviNex.inferType3.internal.constraintModel.util;

/**
 * Scopes run from narrowest to widest; isInScope never accepts SINGLE_DECLARATION_ELEMENT.
 */
public enum Scope {
	SINGLE_DECLARATION_ELEMENT, // declaration element (e.g. method, attribute, class)
	COMPILATION_UNIT, // all declarations
	PACKAGE,
	PACKAGE_INCLUDING_SUBPACKAGES,
	PROJECT,
	EVERYTHING // everything
}
