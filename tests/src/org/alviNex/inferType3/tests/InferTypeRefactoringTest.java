/*
 * Exercises InferTypeRefactoring end to end on small bank projects, checking which type a selected
 * field or type is given, which new compilation units appear and whether the result still builds.
 * Each test builds a fresh project through refactoring(), which also stores the Teller unit in the
 * shared field teller. The test then runs the LTK lifecycle through perform() and inspects the
 * sources. units() and the teller checks depend on refactoring() having run first in the same
 * test.
 */
package org.alviNex.inferType3.tests;

import static org.junit.Assert.*;

import org.alviNex.inferType3.ExternalInferTypeRunnable;
import org.alviNex.inferType3.InferTypeRefactoring;
import org.alviNex.inferType3.internal.constraintModel.util.Scope;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElement;
import org.alviNex.inferType3.internal.util.ConversionUtil;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.Test;

/** The rules the type calculation rests on, through InferTypeRefactoring. */
public class InferTypeRefactoringTest {

	/**
	 * Set by each refactoring() call; a second call in one test points it at the new project's
	 * Teller.
	 */
	private ICompilationUnit teller;

	/**
	 * Creates bank.Account and bank.Teller in a new project, then resolves the named Teller field
	 * to its binding and the start of its declared type, and wraps that selection with a null
	 * scope.
	 */
	private InferTypeRefactoring refactoring(String account, String tellerSource, String field) throws Exception {
		IJavaProject project = TestProjects.createJavaProject();
		TestProjects.createCompilationUnit(project, "bank", "Account.java", account);
		teller = TestProjects.createCompilationUnit(project, "bank", "Teller.java", tellerSource);
		ConversionUtil.Result result = ConversionUtil.findBinding(teller.getType("Teller").getField(field));
		SelectedElement element = new SelectedElement(result.getBinding(), result.getTypeStartPos(), null);
		return new InferTypeRefactoring(element);
	}

	/**
	 * Any fatal error stops the run before the change is built, so a failing refactoring leaves
	 * the sources untouched. The returned status merges both condition checks, so callers can test
	 * isOK or hasFatalError.
	 */
	private static RefactoringStatus perform(InferTypeRefactoring refactoring) throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		RefactoringStatus status = refactoring.checkInitialConditions(monitor);
		if (status.hasFatalError())
			return status;
		status.merge(refactoring.checkFinalConditions(monitor));
		if (!status.hasFatalError()) {
			Change change = refactoring.createChange(monitor);
			// LTK changes need their validation data initialized before perform.
			change.initializeValidationData(monitor);
			change.perform(monitor);
		}
		return status;
	}

	private int units() throws Exception {
		// The package starts with Account and Teller, so a count of 3 means exactly one new unit
		// was added.
		return ((IPackageFragment) teller.getParent()).getCompilationUnits().length;
	}

	@Test
	public void existingSupertypeIsUsedOnlyWhenItFitsExactly() throws Exception {
		// Depositor declares only deposit, but Teller also calls balance, so Depositor does not
		// cover what the field needs.
		String account = "package bank;\npublic class Account implements Depositor { public void deposit(int x){} public int balance(){return 0;} public void close(){} }\ninterface Depositor { void deposit(int x); }\n";
		InferTypeRefactoring refactoring = refactoring(account, "package bank;\npublic class Teller { Account a; void m(){ a.deposit(1); a.balance(); } }\n", "a");
		assertTrue(perform(refactoring).isOK());
		assertFalse(teller.getSource().contains("Depositor a"));
		assertEquals(3, units());
		TestProjects.assertCompiles(teller.getJavaProject());
	}

	@Test
	public void noAbstractClassesKeepsNewTypesInterfaces() throws Exception {
		// Teller passes a to check(Base), so the inferred type must still be a Base.
		String account = "package bank;\npublic class Account extends Base { public void deposit(int x){} public void close(){} }\nabstract class Base { public void audit(){} }\n";
		String source = "package bank;\npublic class Teller { Account a; void m(){ a.deposit(1); check(a); } void check(Base b){ b.audit(); } }\n";
		InferTypeRefactoring abstractClasses = refactoring(account, source, "a");
		RefactoringStatus status = perform(abstractClasses);
		assertTrue(status.isOK() && teller.getSource().contains("IAccount a"));
		// With abstract classes allowed, the new type can be an abstract class extending Base.
		assertTrue(teller.getJavaProject().findType("bank.IAccount").getCompilationUnit().getSource().contains("abstract class IAccount extends Base"));
		TestProjects.assertCompiles(teller.getJavaProject());
		InferTypeRefactoring interfaces = refactoring(account, source, "a");
		interfaces.setNoAbstractClasses(true);
		// When only interfaces may be created, the Base subtype requirement cannot be met, and the
		// run fails fatally.
		assertTrue(perform(interfaces).hasFatalError());
	}

	@Test
	public void redeclareOffChangesOnlyTheHierarchy() throws Exception {
		InferTypeRefactoring refactoring = refactoring(ExternalInferTypeRunnableTest.ACCOUNT, ExternalInferTypeRunnableTest.TELLER, "account");
		refactoring.setRedeclareDEs(false);
		assertTrue(perform(refactoring).isOK());
		assertEquals(ExternalInferTypeRunnableTest.TELLER, teller.getSource());
		// substring(5) strips the first five characters of the new type name, the length of the
		// "bank." prefix.
		assertTrue(teller.getJavaProject().findType("bank.Account").getCompilationUnit().getSource().contains("implements " + refactoring.getNewTypeName().substring(5)));
		assertEquals(3, units());
	}

	@Test
	public void packagePrivateMethodPinsTheType() throws Exception {
		String account = "package bank;\npublic class Account { public void deposit(int x){} void audit(){} }\n";
		String source = "package bank;\npublic class Teller { private Account account = new Account(); void m(){ account.deposit(1); account.audit(); } }\n";
		// refactoring() is called only to create the project and set teller; a constructed object
		// is never null, so unit is always teller.
		ICompilationUnit unit = refactoring(account, source, "account") == null ? null : teller;
		// The offset and length 7 select the field name "account".
		ExternalInferTypeRunnable runnable = new ExternalInferTypeRunnable(unit, source.indexOf("account ="), 7, null, true, true, false, false);
		runnable.run(new NullProgressMonitor());
		assertFalse(runnable.wasApplicable());
		assertEquals("access to package-private method bank.Account.audit", runnable.getErrorMessage());
		// The failed run leaves the source unchanged.
		assertEquals(source, unit.getSource());
	}

	@Test
	public void typeSelectionInUnitScopeGivesItsDeclarationsOneType() throws Exception {
		// Called only to set up Account and Teller in a project.
		refactoring(ExternalInferTypeRunnableTest.ACCOUNT, ExternalInferTypeRunnableTest.TELLER, "account");
		IJavaProject project = teller.getJavaProject();
		String office = "package office;\nimport bank.Account;\npublic class Office { Account first; Account second; void m(){ first.deposit(1); second.balance(); } }\n";
		ICompilationUnit unit = TestProjects.createCompilationUnit(project, "office", "Office.java", office);
		// The selection is the type Account itself, located at its import, and limited to the
		// Office unit.
		SelectedElement element = new SelectedElement(ConversionUtil.getTypeBinding(project.findType("bank.Account")), unit.getImport("bank.Account"), Scope.COMPILATION_UNIT);
		assertTrue(perform(new InferTypeRefactoring(element)).isOK());
		// (?s) lets .* span lines, so the whole source is replaced by the word before " first;".
		// If nothing changed, "{ Account first;" would yield "Account".
		String first = unit.getSource().replaceAll("(?s).*\\{ (\\w+) first;.*", "$1");
		assertFalse(first.equals("Account"));
		// first uses only deposit and second only balance, yet both must end up with the same new
		// type.
		assertTrue(unit.getSource(), unit.getSource().contains(first + " second;"));
		assertEquals(ExternalInferTypeRunnableTest.TELLER, teller.getSource());
		TestProjects.assertCompiles(project);
	}
}
