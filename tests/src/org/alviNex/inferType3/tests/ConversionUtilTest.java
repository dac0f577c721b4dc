/*
 * Checks that ConversionUtil.findBinding returns, for a source field and a source method, a
 * binding whose Java element is that member. It also returns the offset where the member's
 * declared or return type begins. The tests check too that it refuses a method of a class file.
 */
package org.alviNex.inferType3.tests;

import static org.junit.Assert.*;

import org.alviNex.inferType3.internal.util.ConversionUtil;
import org.alviNex.inferType3.internal.util.InternalCalculationException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.junit.Test;

public class ConversionUtilTest {

	private static final String SOURCE = "package p;\npublic class Bank {\n\tAccount account;\n\tAccount open() { return account; }\n}\n"
			+ "class Account { }\n";

	@Test
	public void findsFieldBindingAndTypeStart() throws Exception {
		IType bank = TestProjects.createCompilationUnit("p", "Bank.java", SOURCE).getType("Bank");
		ConversionUtil.Result result = ConversionUtil.findBinding(bank.getField("account"));
		assertTrue(result.getBinding() instanceof IVariableBinding);
		assertEquals(bank.getField("account"), result.getBinding().getJavaElement());
		// The type start is the offset of "Account" before the field name, not of the name itself.
		assertEquals(SOURCE.indexOf("Account account"), result.getTypeStartPos());
	}

	@Test
	public void findsMethodBindingAndReturnTypeStart() throws Exception {
		IType bank = TestProjects.createCompilationUnit("p", "Bank.java", SOURCE).getType("Bank");
		IMethod open = bank.getMethod("open", new String[0]);
		ConversionUtil.Result result = ConversionUtil.findBinding(open);
		assertTrue(result.getBinding() instanceof IMethodBinding);
		assertEquals(open, result.getBinding().getJavaElement());
		// For a method, the start is that of its return type, the "Account" before "open".
		assertEquals(SOURCE.indexOf("Account open"), result.getTypeStartPos());
	}

	@Test
	public void rejectsClassFileMember() throws Exception {
		ICompilationUnit cu = TestProjects.createCompilationUnit("p", "Bank.java", SOURCE);
		// String is a binary type from the JRE, a class file rather than a compilation unit.
		IMethod length = cu.getJavaProject().findType("java.lang.String").getMethod("length", new String[0]);
		try {
			ConversionUtil.findBinding(length);
			// Reached only if findBinding threw nothing.
			fail();
		} catch (InternalCalculationException e) {
			assertEquals("Type can not be parsed.", e.getMessage());
		}
	}
}
