/*
 * Runs Infer Type headlessly through ExternalInferTypeRunnable on a fresh project with Account and
 * Teller in package bank, then inspects the rewritten sources. run selects an element by the
 * offset of a snippet and the length of the snippet's first word. The runnable then either reports
 * that the refactoring is not applicable, with an error message, or applies it and counts the
 * changes. The tests cover check-only runs, new interfaces for a field and a parameter with undo,
 * selection by binding, reuse of a fitting supertype, minimal types, positions without an element,
 * name clashes with imports, and type arguments. bank sets project, which source then reads, so
 * bank must run first.
 */
package org.alviNex.inferType3.tests;

import static org.junit.Assert.*;

import org.alviNex.inferType3.ExternalInferTypeRunnable;
import org.alviNex.inferType3.internal.util.ConversionUtil;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.junit.Test;

/** Infer Type end to end without the UI, through ExternalInferTypeRunnable and InferTypeRefactoring. */
public class ExternalInferTypeRunnableTest {

	/**
	 * Account has three methods; TELLER uses deposit through the field and balance through
	 * report's parameter, and never close.
	 */
	static final String ACCOUNT = "package bank;\npublic class Account { public void deposit(int x){} public int balance(){return 0;} public void close(){} }\n";
	static final String TELLER = "package bank;\npublic class Teller { private Account account = new Account(); public void serve(){ account.deposit(5); report(account); } void report(Account a){ a.balance(); } }\n";

	private IJavaProject project;

	/** Account and Teller (with the given text) in package bank. */
	private ICompilationUnit bank(String account, String teller) throws CoreException {
		project = TestProjects.createJavaProject();
		TestProjects.createCompilationUnit(project, "bank", "Account.java", account);
		return TestProjects.createCompilationUnit(project, "bank", "Teller.java", teller);
	}

	private static ExternalInferTypeRunnable run(ICompilationUnit unit, String name, boolean checkOnly) throws Exception {
		// The length is the snippet up to its first space or semicolon: "account =" selects
		// "account" (7 characters), "any;" selects "any" (3), and "5)" keeps both characters (2).
		ExternalInferTypeRunnable runnable = new ExternalInferTypeRunnable(unit, unit.getSource().indexOf(name), name.split("[ ;]")[0].length(), null, true, true, false, checkOnly);
		runnable.run(new NullProgressMonitor());
		return runnable;
	}

	private String source(String unit) throws CoreException {
		// Reads the current text of the unit declaring bank.<unit>, after any rewrite.
		return project.findType("bank." + unit).getCompilationUnit().getSource();
	}


	@Test
	public void checkOnlyChangesNothing() throws Exception {
		ICompilationUnit teller = bank(ACCOUNT, TELLER);
		ExternalInferTypeRunnable runnable = run(teller, "account =", true);
		// With checkOnly the refactoring is still judged applicable, yet Teller keeps its text and
		// no unit joins Account and Teller.
		assertTrue(runnable.wasApplicable());
		assertEquals(TELLER, teller.getSource());
		assertEquals(2, ((IPackageFragment) teller.getParent()).getCompilationUnits().length);
	}

	@Test
	public void fieldAndParameterGetNewInterfacesAndUndoRestores() throws Exception {
		ICompilationUnit teller = bank(ACCOUNT, TELLER);
		ExternalInferTypeRunnable runnable = run(teller, "account =", false);
		assertTrue(runnable.wasApplicable());
		assertTrue(runnable.getNumberOfChanges() > 0);
		// The regex takes the word before " account", which is the field's new declared type,
		// whatever name the refactoring chose.
		String fieldType = teller.getSource().replaceAll("(?s).*private (\\w+) account.*", "$1");
		// Likewise, this takes the new declared type of report's parameter a.
		String parameterType = teller.getSource().replaceAll("(?s).*report\\((\\w+) a\\).*", "$1");
		assertTrue(source("Account").contains("implements " + fieldType));
		String field = project.findType("bank." + fieldType).getCompilationUnit().getSource();
		String parameter = project.findType("bank." + parameterType).getCompilationUnit().getSource();
		assertTrue(field.contains("interface " + fieldType) && field.contains("void deposit(int x);"));
		// The field's interface either declares balance itself or inherits it from the parameter's
		// type, because the field is passed to report.
		assertTrue(field.contains("int balance();") || field.contains("extends " + parameterType));
		// The parameter only needs balance, so its type declares neither deposit nor close; close
		// is used nowhere.
		assertFalse(field.contains("close") || parameter.contains("close") || parameter.contains("deposit"));
		assertTrue(parameter.contains("int balance();"));
		TestProjects.assertCompiles(project);

		// Undoing the last refactoring must restore both edited units to their original text.
		RefactoringCore.getUndoManager().performUndo(null, new NullProgressMonitor());
		assertEquals(TELLER, teller.getSource());
		assertEquals(ACCOUNT, source("Account"));
	}

	@Test
	public void byBindingFieldIsRedeclared() throws Exception {
		ICompilationUnit teller = bank(ACCOUNT, TELLER);
		ConversionUtil.Result result = ConversionUtil.findBinding(teller.getType("Teller").getField("account"));
		IVariableBinding binding = (IVariableBinding) result.getBinding();
		// This constructor takes the binding and its declaring class instead of a unit and a
		// selection, with the type start from findBinding.
		ExternalInferTypeRunnable runnable = new ExternalInferTypeRunnable(binding, binding.getDeclaringClass(), result.getTypeStartPos(), null, true, true, false, false);
		runnable.run(new NullProgressMonitor());
		assertTrue(runnable.wasApplicable());
		assertFalse(teller.getSource().contains("private Account account"));
		TestProjects.assertCompiles(project);
	}

	/* deposit, declared by Depositor and by Keeper, is one member: Depositor fits it exactly. */
	@Test
	public void fittingExistingInterfaceIsUsed() throws Exception {
		String account = "package bank;\npublic class Account implements Depositor, Keeper { public void deposit(int x){} public int balance(){return 0;} public void close(){} }\n";
		String teller = "package bank;\npublic class Teller { void serve(){ Account d = new Account(); d.deposit(1); } }\n";
		ICompilationUnit unit = bank(account, teller);
		TestProjects.createCompilationUnit(project, "bank", "Depositor.java", "package bank;\npublic interface Depositor { void deposit(int x); }\n");
		TestProjects.createCompilationUnit(project, "bank", "Keeper.java", "package bank;\npublic interface Keeper { void deposit(int x); int balance(); }\n");
		ExternalInferTypeRunnable runnable = run(unit, "d =", false);
		assertTrue(runnable.wasApplicable());
		assertTrue(unit.getSource() + runnable.getNumberOfChanges(), unit.getSource().contains("Depositor d = new Account()"));
		// Four units, Account, Teller, Depositor and Keeper, mean that no new type was created.
		assertEquals(4, ((IPackageFragment) unit.getParent()).getCompilationUnits().length);
		TestProjects.assertCompiles(project);
	}

	@Test
	public void minimalTypesAreNotApplicable() throws Exception {
		// Each field's type is expected to count as minimal: String, Object, the primitive int and
		// the type parameter T.
		ICompilationUnit unit = bank(ACCOUNT, "package bank;\npublic class Teller<T> { String name = \"\"; Object any; int count; T item; }\n");
		ExternalInferTypeRunnable runnable = run(unit, "name =", false);
		assertFalse(runnable.wasApplicable());
		assertEquals("Declared type is already minimal", runnable.getErrorMessage());
		// Every run uses the same unit, which stays unchanged because nothing was applicable.
		assertEquals("Declared type is already minimal", run(unit, "any;", false).getErrorMessage());
		assertEquals("Declared type is already minimal", run(unit, "count;", false).getErrorMessage());
		assertEquals("Declared type is already minimal", run(unit, "item;", false).getErrorMessage());
	}

	@Test
	public void positionWithoutElementIsNotApplicable() throws Exception {
		ICompilationUnit unit = bank(ACCOUNT, TELLER);
		// "5)" lies inside the call deposit(5), which is an argument and not a declaration
		// element.
		ExternalInferTypeRunnable runnable = run(unit, "5)", true);
		assertFalse(runnable.wasApplicable());
		assertEquals("No declaration element at the given position", runnable.getErrorMessage());
	}

	/* Account's unit imports another IAccount, so the new bank.IAccount is written qualified. */
	@Test
	public void newTypeNamedLikeAnImportIsQualified() throws Exception {
		String account = "package bank;\nimport other.IAccount;\npublic class Account<T> { IAccount link; public void deposit(T x){} public void close(){} }\n";
		ICompilationUnit unit = bank(account, "package bank;\npublic class Teller { Account<String> account; void serve(){ account.deposit(\"5\"); } }\n");
		TestProjects.createCompilationUnit(project, "other", "IAccount.java", "package other;\npublic interface IAccount { }\n");
		assertTrue(run(unit, "account;", false).wasApplicable());
		// Account is generic, so the new interface also carries its type parameter T.
		assertTrue(source("Account"), source("Account").contains("implements bank.IAccount<T>"));
		TestProjects.assertCompiles(project);
	}

	@Test
	public void typeArgumentIsRedeclared() throws Exception {
		String teller = "package bank;\nimport java.util.*;\npublic class Teller { private List<Account> accounts = new ArrayList<Account>(); void serve(){ accounts.get(0).deposit(1); } }\n";
		ICompilationUnit unit = bank(ACCOUNT, teller);
		// The offset of the type argument in the field's List<Account>; the selection covers just
		// "Account".
		int start = teller.indexOf("Account> accounts");
		ExternalInferTypeRunnable runnable = new ExternalInferTypeRunnable(unit, start, "Account".length(), null, true, true, false, false);
		runnable.run(new NullProgressMonitor());
		assertTrue(runnable.getRefactoringStatus() + " " + runnable.getNumberOfChanges() + unit.getSource(), runnable.wasApplicable());
		// No "<Account>" remains, so the type arguments of both the declaration and the ArrayList
		// creation were changed.
		assertFalse(unit.getSource(), unit.getSource().contains("<Account>"));
		TestProjects.assertCompiles(project);
	}
}
