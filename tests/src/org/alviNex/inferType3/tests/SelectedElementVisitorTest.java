/*
 * Parses a Bank unit with resolved bindings and runs SelectedElementVisitor over a text range. The
 * tests check the field binding it reports, the start of the field's declared type, and type
 * variable keys when the range covers a type argument. A range inside a method body yields null.
 */
package org.alviNex.inferType3.tests;

import static org.junit.Assert.*;

import java.util.Collections;

import org.alviNex.inferType3.internal.constraintModel.util.SelectedElement;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElementVisitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.Test;

public class SelectedElementVisitorTest {

	/**
	 * Tests compute offsets with indexOf on this string, which match the created unit because it
	 * is stored with exactly this text.
	 */
	private static final String SOURCE = "package p;\npublic class Bank {\n\tAccount account;\n\tjava.util.List<Account> accounts;\n"
			+ "\tvoid pay() { account.deposit(5); }\n}\n" + "class Account { void deposit(int amount) { } }\n";

	private ICompilationUnit cu;

	/**
	 * Each call creates a new project and reassigns cu.
	 */
	private SelectedElement select(int start, int length) throws Exception {
		cu = TestProjects.createCompilationUnit("p", "Bank.java", SOURCE);
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setSource(cu);
		// Bindings must be resolved because the tests map them back to Java elements.
		parser.setResolveBindings(true);
		SelectedElementVisitor visitor = new SelectedElementVisitor(start, length);
		((CompilationUnit) parser.createAST(null)).accept(visitor);
		return visitor.getSelectedElement();
	}

	@Test
	public void findsFieldFromItsName() throws Exception {
		SelectedElement selected = select(SOURCE.indexOf("account;"), 7);
		assertEquals(cu.getType("Bank").getField("account"), selected.getBinding().getJavaElement());
		// The type start is the "Account" in "Account account", not the selected name.
		assertEquals(SOURCE.indexOf("Account account"), selected.getTypeStartPos());
		assertNull(selected.getTypeVariableKeys());
	}

	@Test
	public void givesTypeVariableKeyForTypeArgument() throws Exception {
		// Adding 5 skips "List<" and lands on the type argument Account. The key names List's type
		// variable E.
		SelectedElement selected = select(SOURCE.indexOf("List<Account>") + 5, 7);
		assertEquals(cu.getType("Bank").getField("accounts"), selected.getBinding().getJavaElement());
		assertEquals(Collections.singletonList("Ljava/util/List;:TE;"), selected.getTypeVariableKeys());
	}

	@Test
	public void givesNullInMethodBodyWithoutDeclaration() throws Exception {
		// deposit(5) is a call, not a declaration, so no element is selected.
		assertNull(select(SOURCE.indexOf("deposit(5)"), 7));
	}
}
