package org.alviNex.inferType3.internal.typeCalc;

/**
 * The members accessed through one constraint variable.
 */
public class AccessSet {
	private final BindingSet members;

	public AccessSet(BindingSet members) {
		this.members = members;
	}

	public BindingSet getMembers() {
		return members;
	}

	public boolean isEmpty() {
		return members.isEmpty();
	}
}
