/*
 * Builds the constraint model for a selection in the bank sample and checks several things about
 * it. These are which constraint variables are reached from the selected one, how VariableSet
 * keeps its canonical instances, which variable a type argument selects, and what the GML export
 * writes. collect makes a fresh project holding Account and the given Teller text, then parses
 * Teller with bindings. It finds the element at the given range and runs Collector over it,
 * storing the TypeHierarchy in a field that the GML test reuses. reached walks every directed
 * constraint from the selected variable and records the variable at the other end of each.
 */
package org.alviNex.inferType3.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.alviNex.inferType3.internal.constraintModel.EqualityTypeConstraint;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;
import org.alviNex.inferType3.internal.constraintModel.creation.Collector;
import org.alviNex.inferType3.internal.constraintModel.util.ConstraintTraversal;
import org.alviNex.inferType3.internal.constraintModel.util.InferTypeGmlHandler;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElement;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElementVisitor;
import org.alviNex.inferType3.internal.constraintModel.variables.DeclaringTypeVariable;
import org.alviNex.inferType3.internal.constraintModel.variables.ElementVariable;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TypeHierarchy;
import org.alviNex.inferType3.internal.util.VariableSet;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TypeEnvironment;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ITypeConstraint2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.SubTypeConstraint2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.TypeVariable2;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.Test;

/** The constraint model that Collector.run builds, as InferTypeRefactoring calls it. */
public class ConstraintModelTest {

	/**
	 * Set by each collect call and read by writeGml, so a test must call collect before it uses
	 * this field.
	 */
	private TypeHierarchy hierarchy;

	/**
	 * start and length are offsets into the teller text; every test here passes length 7, the
	 * length of both "account" and "Account".
	 */
	private InferTypeConstraintsModel collect(String teller, int start, int length) throws Exception {
		IJavaProject project = TestProjects.createJavaProject();
		TestProjects.createCompilationUnit(project, "bank", "Account.java", ExternalInferTypeRunnableTest.ACCOUNT);
		ICompilationUnit unit = TestProjects.createCompilationUnit(project, "bank", "Teller.java", teller);
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		SelectedElementVisitor visitor = new SelectedElementVisitor(start, length);
		((CompilationUnit) parser.createAST(null)).accept(visitor);
		SelectedElement element = visitor.getSelectedElement();
		// The visitor sees only the AST, so the Java model unit is attached afterwards.
		element.setCompilationUnit(unit);
		InferTypeConstraintsModel model = new InferTypeConstraintsModel(new TypeEnvironment(), element);
		// The hierarchy is rooted at the selected element's declared type, bank.Account in every
		// test here.
		hierarchy = new TypeHierarchy((IType) element.getDeclaredType().getJavaElement(), false, false);
		RefactoringStatus status = new RefactoringStatus();
		// WorkingCopyOwner is abstract, hence the empty anonymous subclass; all six boolean flags
		// are off.
		new Collector(new WorkingCopyOwner() {}, model, project, hierarchy, false, false, false, false, false, false).run(new NullProgressMonitor(), status);
		// The status text becomes the failure message, so a collection problem shows its cause.
		assertTrue(status.toString(), status.isOK());
		return model;
	}

	private static List<ConstraintVariable2> reached(InferTypeConstraintsModel model) throws Exception {
		final List<ConstraintVariable2> reached = new ArrayList<ConstraintVariable2>();
		// Each visit adds one entry and returns true to go on, so the list has one entry per
		// visited constraint, and a variable reached along two constraints appears twice.
		ConstraintTraversal.visitAllDirectedConstraints(model.getSelectedConstraintVariable(), new ConstraintTraversal.Visitor() {
			public boolean visit(ConstraintVariable2 base, ConstraintVariable2 other, ITypeConstraint2 constraint) {
				reached.add(other);
				return true;
			}
		});
		return reached;
	}

	@Test
	public void fieldReachesTheMethodsUsedThroughIt() throws Exception {
		String teller = ExternalInferTypeRunnableTest.TELLER;
		// indexOf("account =") lands on the field name in "private Account account = new
		// Account()", the first such text in TELLER.
		InferTypeConstraintsModel model = collect(teller, teller.indexOf("account ="), 7);
		// The selected variable's range starts at the declared type, so its offset is that of
		// "Account account", not that of the name.
		assertEquals(teller.indexOf("Account account"), ((TypeVariable2) model.getSelectedConstraintVariable()).getRange().getSourceRange().getOffset());
		// Binding keys of the DeclaringTypeVariables reached are concatenated; a method key
		// contains ".name(", so contains can test for each method.
		String methods = "";
		for (ConstraintVariable2 variable : reached(model))
			if (variable instanceof DeclaringTypeVariable)
				methods += ((DeclaringTypeVariable) variable).getBindingKey();
		// serve calls deposit through the field and passes it to report, which calls balance on
		// its parameter, so both are reached; close is called nowhere in TELLER.
		assertTrue(methods, methods.contains(".deposit(") && methods.contains(".balance("));
		assertFalse(methods.contains(".close("));
	}

	/* The model's canonical variables: the first of two equal ones stays, and an equal one removes it. */
	@Test
	public void variableSetKeepsTheStoredInstance() {
		VariableSet set = new VariableSet();
		// Both variables have the same arguments, so they are equal without being the same object.
		ElementVariable first = new ElementVariable(null, null, "E");
		ElementVariable second = new ElementVariable(null, null, "E");
		assertTrue(set.add(first));
		assertFalse(set.add(second));
		assertSame(first, set.addOrGet(second));
		assertTrue(set.remove(second));
		assertTrue(set.isEmpty());
	}

	@Test
	public void typeArgumentSelectsElementVariable() throws Exception {
		// The selection is the type argument in List<Account>, not the field's declared type List.
		String teller = "package bank;\npublic class Teller { java.util.List<Account> accounts; void serve(){ accounts.get(0).deposit(1); } }\n";
		InferTypeConstraintsModel model = collect(teller, teller.indexOf("Account>"), 7);
		ElementVariable selected = (ElementVariable) model.getSelectedConstraintVariable();
		// The key names List's type parameter E, while the variable's type is the argument
		// Account.
		assertEquals("Ljava/util/List;:TE;", selected.getTypeVariableKey());
		assertEquals("Lbank/Account;", selected.getType().getBindingKey());
	}

	@Test
	public void gmlHoldsSelectedNodeAndAllOrTraversedEdges() throws Exception {
		// Other uses an Account local that calls close, adding constraints the traversal from the
		// Teller field never reaches.
		String teller = ExternalInferTypeRunnableTest.TELLER + "class Other { void m(){ Account b = new Account(); b.close(); } }\n";
		InferTypeConstraintsModel model = collect(teller, teller.indexOf("account ="), 7);
		// Counts the constraints of the two kinds the full export is expected to draw as edges.
		int drawn = 0;
		for (ITypeConstraint2 constraint : model.getTypeConstraints())
			if (constraint instanceof EqualityTypeConstraint || constraint instanceof SubTypeConstraint2)
				drawn++;
		File all = File.createTempFile("all", ".gml");
		InferTypeGmlHandler.writeGml(all.getPath(), false, false, model, hierarchy);
		String gml = new String(Files.readAllBytes(all.toPath()));
		// Nodes are identified by the identity hash code of their variable, so the selected
		// variable must appear as a node id.
		assertTrue(gml.contains("id\t" + System.identityHashCode(model.getSelectedConstraintVariable())));
		// Splitting on the edge marker yields one more piece than there are edges, hence the minus
		// one.
		assertEquals(drawn, gml.split("\tedge\n").length - 1);

		File traversed = File.createTempFile("traversed", ".gml");
		// The second flag limits the output to traversed nodes, so the edge count must equal the
		// number of visits that reached records.
		InferTypeGmlHandler.writeGml(traversed.getPath(), false, true, model, hierarchy);
		String onlyTraversed = new String(Files.readAllBytes(traversed.toPath()));
		assertEquals(reached(model).size(), onlyTraversed.split("\tedge\n").length - 1);
		// close is used only in Other, which the traversal does not reach, while the full export
		// still holds it.
		assertFalse(onlyTraversed.contains(".close("));
		assertTrue(gml.contains(".close("));
	}
}
