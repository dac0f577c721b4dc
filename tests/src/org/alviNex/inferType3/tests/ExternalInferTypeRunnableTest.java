package org.alviNex.inferType3.tests;

import static org.junit.Assert.*;

import org.alviNex.inferType3.ExternalInferTypeRunnable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.Test;

/** Infer Type without the UI, through ExternalInferTypeRunnable. */
public class ExternalInferTypeRunnableTest {

	static final String ACCOUNT = "package bank;\npublic class Account { public void deposit(int x){} public int balance(){return 0;} public void close(){} }\n";
	static final String TELLER = "package bank;\npublic class Teller { private Account account = new Account(); public void serve(){ account.deposit(5); report(account); } void report(Account a){ a.balance(); } }\n";

	@Test
	public void fieldGetsNewInterface() throws Exception {
		IJavaProject project = TestProjects.createJavaProject();
		TestProjects.createCompilationUnit(project, "bank", "Account.java", ACCOUNT);
		ICompilationUnit teller = TestProjects.createCompilationUnit(project, "bank", "Teller.java", TELLER);
		ExternalInferTypeRunnable runnable = new ExternalInferTypeRunnable(teller, TELLER.indexOf("account ="), "account".length(), null, true, true, false, false);
		runnable.run(new NullProgressMonitor());
		System.out.println("STATUS " + runnable.getRefactoringStatus());
		System.out.println("CHANGES " + runnable.getNumberOfChanges());
		for (ICompilationUnit cu : project.findPackageFragment(project.getPath().append("src/bank")).getCompilationUnits())
			System.out.println("UNIT " + cu.getElementName() + "\n" + cu.getSource());
		assertTrue(runnable.wasApplicable());
	}
}
