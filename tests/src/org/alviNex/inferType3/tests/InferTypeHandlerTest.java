/*
 * Drives the Infer Type command through the workbench UI and checks the sources it leaves. Each
 * test builds a project with bank.Account and bank.Teller through bank and selects text in an
 * editor with select, or an element in the Package Explorer. It then registers a dialog step with
 * when or whenWizard and calls execute, which runs the command through the handler service. The
 * dialogs are modal, so each step runs from a display timer inside the dialog's own event loop.
 * The step records what it met in seen and leaves any assertion failure in failure, which execute
 * rethrows once the command returns. tearDown sets finished so that leftover timers of one test do
 * nothing in the next, then closes the editors and resets the two preferences.
 */
package org.alviNex.inferType3.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.alviNex.inferType3.InferTypePlugin;
import org.alviNex.inferType3.InferTypeRefactoring;
import org.alviNex.inferType3.internal.ui.ImportScopeDialog;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

/**
 * The jobs of the "Infer Type..." command as Eclipse runs them: an editor or view holds the
 * selection, the command goes through the handler service, and the dialogs are driven from timers
 * inside their own event loops.
 */
public class InferTypeHandlerTest {

	/**
	 * The two %s take Account's supertype clause, ending in a space, and extra members; bank fills
	 * them with String.format.
	 */
	private static final String ACCOUNT = "package bank;\npublic class Account %s{ public void deposit(int x){} public int balance(){return 0;} public void close(){} %s}\n";
	private static final String TELLER = "package bank;\npublic class Teller { private Account account = new Account(); private String name = \"t\";\n"
			+ "  public void serve(){ account.deposit(5); report(account); } void report(Account a){ a.balance(); } }\n";
	/**
	 * Shop, in another package, imports bank.Account and declares two Account fields, for the
	 * scope and import tests.
	 */
	private static final String SHOP = "package shop;\nimport bank.Account;\npublic class Shop { Account first = new Account(); Account second;\n"
			+ "  void use(){ first.deposit(1); second.deposit(2); } }\n";

	/**
	 * Display.getCurrent is null off the UI thread, so these tests must run on it.
	 */
	private final Display display = Display.getCurrent();
	/**
	 * Holds the first throwable of a dialog step, or the error of a timer that gave up waiting;
	 * execute rethrows it.
	 */
	private Throwable failure;
	/**
	 * Markers "wizard" and "error" for the dialogs the steps met, checked by expectError and
	 * cancelInScopeDialog.
	 */
	private final List<String> seen = new ArrayList<>();
	/** Ends the dialog watches of this test, so none acts in a later one. */
	private boolean finished;

	/**
	 * An action on a dialog's shell, run from a timer; what it throws is kept in failure.
	 */
	private interface Step {
		void run(Shell shell) throws Exception;
	}

	@After
	public void tearDown() {
		finished = true;
		// false discards unsaved editor changes without asking.
		page().closeAllEditors(false);
		store().setToDefault("inferType3.showExport");
		store().setToDefault("inferType3.considerPrivate");
	}

	/* Job 1: field in the editor; access set fixed, close() added, new interface made. */
	@Test
	public void fieldInEditorMakesNewInterface() throws Throwable {
		// Account implements Depositor, which declares only deposit.
		IJavaProject project = bank("implements Depositor ", "");
		TestProjects.createCompilationUnit(project, "bank", "Depositor.java", "package bank;\npublic interface Depositor { void deposit(int x); }\n");
		// The first "account" in Teller is the field name.
		IEditorPart editor = select(project, "bank.Teller", "account", 0);
		assertTrue(menuHas(editor.getAdapter(Control.class).getMenu()));
		String[] name = new String[1];
		whenWizard(shell -> {
			// Account.deposit overrides the used Depositor.deposit: it is no extra to offer
			List<String> extras = new ArrayList<>();
			for (TreeItem item : items(find(shell, Tree.class, t -> true).getItems(), new ArrayList<>()))
				if (item.getText().equals("bank.Account"))
					for (TreeItem leaf : item.getItems())
						extras.add(leaf.getText());
			assertTrue(extras.toString(), extras.size() == 1 && extras.get(0).contains("close("));
			// deposit and balance start checked because the field's uses need them; close does
			// not.
			assertChecked(shell, "deposit", true);
			assertChecked(shell, "balance", true);
			assertChecked(shell, "close", false);
			check(shell, "deposit", false); // stays checked: it is in the access set
			assertChecked(shell, "deposit", true);
			check(shell, "close", true);
			// Reads the proposed type name from the text after the "Type name" label and drops the
			// package prefix.
			name[0] = find(shell, Text.class, InferTypeHandlerTest::isTypeName).getText().replace("bank.", "");
			assertFalse(name[0].isEmpty());
			press(shell, "OK");
		});
		execute();
		String teller = source(project, "bank.Teller");
		// The field gets the new type; report's parameter no longer reads Account because it
		// receives the field.
		assertTrue(name[0] + teller, teller.contains("private " + name[0] + " account"));
		assertFalse(teller, teller.contains("report(Account a)"));
		String account = source(project, "bank.Account");
		// The regex accepts the new name anywhere in Account's implements list, next to Depositor.
		assertTrue(account, account.matches("(?s).*implements\\s+[\\w,\\s]*\\b" + name[0] + "\\b.*"));
		IType newType = project.findType("bank." + name[0]);
		assertTrue(newType.isInterface());
		// close was checked in the wizard, so the new interface declares it.
		assertTrue(newType.getSource(), newType.getSource().contains("close()"));
	}

	/* Job 1: without "redeclare the selected declaration element" the declarations stay; Preview, then OK. */
	@Test
	public void noRedeclarationKeepsDeclarations() throws Throwable {
		IJavaProject project = bank("", "");
		select(project, "bank.Teller", "account", 0);
		whenWizard(shell -> {
			// click flips the check box before notifying, so this turns the redeclare option off.
			click(find(shell, Button.class, b -> b.getText().contains("redeclare the selected")));
			press(shell, "Preview");
			press(shell, "OK");
		});
		execute();
		// Teller must be unchanged character for character.
		assertEquals(TELLER, source(project, "bank.Teller"));
	}

	/* Job 2: an existing supertype fits and is used. */
	@Test
	public void existingSupertypeIsUsed() throws Throwable {
		IJavaProject project = bank("implements Depositor ", "");
		TestProjects.createCompilationUnit(project, "bank", "Depositor.java", "package bank;\npublic interface Depositor { void deposit(int x); int balance(); }\n");
		select(project, "bank.Teller", "account", 0);
		whenWizard(shell -> {
			// The option to use Depositor is preselected; the next line only needs the create
			// option to exist, since find throws otherwise.
			assertTrue(find(shell, Button.class, b -> b.getText().equals(" use type bank.Depositor")).getSelection());
			find(shell, Button.class, b -> b.getText().equals(" create a new type"));
			press(shell, "OK");
		});
		execute();
		String teller = source(project, "bank.Teller");
		assertTrue(teller, teller.contains("private Depositor account") && !teller.contains("report(Account a)"));
	}

	/* Job 3: the field selected in the Package Explorer, whose context menu offers the command. */
	@Test
	public void fieldInPackageExplorer() throws Throwable {
		IJavaProject project = bank("", "");
		IPackagesViewPart view = (IPackagesViewPart) page().showView(JavaUI.ID_PACKAGES);
		IJavaElement field = project.findType("bank.Teller").getField("account");
		// dispatch then runs the events the selection change posts before the command runs.
		view.getTreeViewer().setSelection(new StructuredSelection(field), true);
		dispatch();
		assertTrue(menuHas(view.getTreeViewer().getControl().getMenu()));
		whenWizard(shell -> press(shell, "OK"));
		execute();
		assertFalse(source(project, "bank.Teller").contains("private Account account"));
	}

	/* Job 4: an import declaration of another package's unit in the Package Explorer; one new type for the unit. */
	@Test
	public void importDeclarationAsksScope() throws Throwable {
		IJavaProject project = bank("", "");
		ICompilationUnit shop = TestProjects.createCompilationUnit(project, "shop", "Shop.java", SHOP);
		IPackagesViewPart view = (IPackagesViewPart) page().showView(JavaUI.ID_PACKAGES);
		view.getTreeViewer().resetFilters(); // the view's "Import declarations" filter hides imports
		view.getTreeViewer().setSelection(new StructuredSelection(shop.getImport("bank.Account")), true);
		dispatch();
		assertTrue(menuHas(view.getTreeViewer().getControl().getMenu()));
		// The scope dialog opens first; its step registers the wizard's watch before pressing OK,
		// so that timer is already running when the wizard opens.
		when(ImportScopeDialog.class::isInstance, shell -> {
			// "this compilation unit" is the preselected scope.
			assertTrue(find(shell, Button.class, b -> b.getText().equals(" this compilation unit")).getSelection());
			whenWizard(wizard -> press(wizard, "OK"));
			press(shell, "OK");
		});
		execute();
		String source = shop.getSource();
		// Neither Shop field keeps the declared type Account, while Teller in the other package
		// stays as it was.
		assertFalse(source, source.matches("(?s).*\\bAccount (first|second).*"));
		assertEquals(TELLER, source(project, "bank.Teller"));
	}

	/* Job 4: the type name selected in the editor. */
	@Test
	public void typeNameInEditorAsksScope() throws Throwable {
		IJavaProject project = bank("", "");
		ICompilationUnit shop = TestProjects.createCompilationUnit(project, "shop", "Shop.java", SHOP);
		// The first "Account" in Shop is the one in its import declaration.
		select(project, "shop.Shop", "Account", 0);
		when(ImportScopeDialog.class::isInstance, shell -> {
			whenWizard(wizard -> press(wizard, "OK"));
			press(shell, "OK");
		});
		execute();
		assertFalse(shop.getSource(), shop.getSource().matches("(?s).*\\bAccount (first|second).*"));
	}

	/* Job 5: the export group and its .gml file. */
	@Test
	public void graphExport() throws Throwable {
		// The export group appears only while this preference is on; tearDown resets it.
		store().setValue("inferType3.showExport", true);
		IJavaProject project = bank("", "");
		select(project, "bank.Teller", "account", 0);
		File gml = File.createTempFile("constraints", ".gml");
		whenWizard(shell -> {
			find(shell, Group.class, g -> g.getText().equals("Constraint Graph Export"));
			Button edges = find(shell, Button.class, b -> b.getText().equals(" include type argument edges"));
			Button traversed = find(shell, Button.class, b -> b.getText().equals(" export traversed nodes only"));
			find(shell, Button.class, b -> b.getText().trim().equals("Export ..."));
			edges.setSelection(true);
			traversed.setSelection(true);
			// The Export button opens a native file dialog; its action with the chosen name:
			InferTypeRefactoring refactoring = (InferTypeRefactoring) ((RefactoringWizard) ((IWizardContainer) shell.getData()).getCurrentPage().getWizard()).getRefactoring();
			// Passes the same flags as the two check boxes: type argument edges and traversed
			// nodes only.
			refactoring.exportGraph(gml.getPath(), edges.getSelection(), traversed.getSelection());
			// Cancel leaves the sources unchanged; the file has already been written.
			press(shell, "Cancel");
		});
		execute();
		String text = new String(Files.readAllBytes(gml.toPath()));
		assertTrue(text, text.contains("graph") && text.contains("node"));
		gml.delete();
	}

	/* Job 6: the preference page keeps its boxes; private members make a supertype not minimal. */
	@Test
	public void preferencePageAndPrivateMembers() throws Throwable {
		// Account extends the abstract Depositor and gains a private field cents; Depositor also
		// has the package-private audit.
		IJavaProject project = bank("extends Depositor ", "private int cents; ");
		TestProjects.createCompilationUnit(project, "bank", "Depositor.java",
				"package bank;\npublic abstract class Depositor { public abstract void deposit(int x); public abstract int balance(); void audit(){} }\n");
		select(project, "bank.Teller", "account", 0);
		whenWizard(shell -> {
			find(shell, Button.class, b -> b.getText().equals(" use type bank.Depositor"));
			press(shell, "Cancel");
		});
		execute();

		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "org.alviNex.inferType3.preferences", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Both boxes start unchecked in default state, so the clicks turn them on.
		click(find(dialog.getShell(), Button.class, b -> b.getText().startsWith("Don't consider types")));
		click(find(dialog.getShell(), Button.class, b -> b.getText().startsWith("Show graph export")));
		press(dialog.getShell(), "Apply and Close");
		assertTrue(store().getBoolean("inferType3.considerPrivate") && store().getBoolean("inferType3.showExport"));
		// what a restart reads
		File prefs = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(".metadata/.plugins/org.eclipse.core.runtime/.settings/org.alviNex.inferType3.prefs").toFile();
		String saved = new String(Files.readAllBytes(prefs.toPath()));
		assertTrue(saved, saved.contains("inferType3.considerPrivate=true") && saved.contains("inferType3.showExport=true"));

		select(project, "bank.Teller", "account", 0);
		whenWizard(shell -> {
			// With private members considered, Depositor is no longer offered, and a label
			// mentions the private fields.
			assertNull(find(shell, Button.class, b -> b.getText().startsWith(" use type"), false));
			find(shell, Label.class, l -> l.getText().contains("private fields"));
			press(shell, "Cancel");
		});
		execute();
	}

	/* Job 7: a String element, a void method in the editor and a constructor in the Package Explorer are already minimal; only an error dialog appears. */
	@Test
	public void stringIsAlreadyMinimal() throws Throwable {
		// Account gets an explicit constructor for the Package Explorer case.
		IJavaProject project = bank("", "public Account(){} ");
		select(project, "bank.Teller", "name", 0);
		// expectError registers the watch and runs the command itself.
		expectError("Declared type is already minimal");
		select(project, "bank.Teller", "serve", 0);
		expectError("Declared type is already minimal");
		IPackagesViewPart view = (IPackagesViewPart) page().showView(JavaUI.ID_PACKAGES);
		view.getTreeViewer().setSelection(new StructuredSelection(project.findType("bank.Account").getMethod("Account", new String[0])), true);
		dispatch();
		expectError("Declared type is already minimal");
	}

	/* Cancel in the scope dialog: nothing opens. */
	@Test
	public void cancelInScopeDialog() throws Throwable {
		IJavaProject project = bank("", "");
		TestProjects.createCompilationUnit(project, "shop", "Shop.java", SHOP);
		select(project, "shop.Shop", "Account", 0);
		when(ImportScopeDialog.class::isInstance, shell -> press(shell, "Cancel"));
		execute();
		// "wizard" never entered seen, so the handler returned after the cancelled scope dialog.
		assertFalse(seen.contains("wizard"));
	}

	/* Nothing usable selected: an error dialog. */
	@Test
	public void nothingSelected() throws Throwable {
		IJavaProject project = bank("", "");
		// "(5)" is the argument list of deposit(5), which holds no declaration element.
		select(project, "bank.Teller", "(5)", 0);
		expectError("Please select");
		page().showView(JavaUI.ID_PACKAGES);
		((IPackagesViewPart) page().findView(JavaUI.ID_PACKAGES)).getTreeViewer().setSelection(StructuredSelection.EMPTY);
		dispatch();
		expectError("Please select");
	}

	/* --------------------------------------------------------------- */

	private static IJavaProject bank(String accountSupertype, String accountMembers) throws Throwable {
		IJavaProject project = TestProjects.createJavaProject();
		TestProjects.createCompilationUnit(project, "bank", "Account.java", String.format(ACCOUNT, accountSupertype, accountMembers));
		TestProjects.createCompilationUnit(project, "bank", "Teller.java", TELLER);
		return project;
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static IPreferenceStore store() {
		return InferTypePlugin.getDefault().getPreferenceStore();
	}

	/** The text field after the label "Type name: ". */
	private static boolean isTypeName(Text text) {
		List<Control> siblings = Arrays.asList(text.getParent().getChildren());
		int i = siblings.indexOf(text);
		// i > 0 keeps the first child, which has no previous sibling, from matching.
		return i > 0 && siblings.get(i - 1) instanceof Label && ((Label) siblings.get(i - 1)).getText().startsWith("Type name");
	}

	private static String source(IJavaProject project, String type) throws Exception {
		return project.findType(type).getCompilationUnit().getSource();
	}

	/** Opens the type's unit in the Java editor and selects the given occurrence of text. */
	private IEditorPart select(IJavaProject project, String type, String text, int occurrence) throws Exception {
		ICompilationUnit unit = project.findType(type).getCompilationUnit();
		IEditorPart editor = JavaUI.openInEditor(unit);
		// occurrence counts from zero; each loop pass searches just past the previous match.
		int offset = unit.getSource().indexOf(text);
		for (int i = 0; i < occurrence; i++)
			offset = unit.getSource().indexOf(text, offset + 1);
		// Setting it through the provider makes it the editor's text selection, which the handler
		// reads as the current selection.
		editor.getSite().getSelectionProvider().setSelection(new TextSelection(offset, text.length()));
		dispatch();
		return editor;
	}

	private void dispatch() {
		// readAndDispatch returns false once the queue is empty, so this runs pending events
		// without sleeping.
		while (display.readAndDispatch()) { /* run pending events */ }
	}

	/** Executes the command as a menu does, then rethrows what went wrong in the dialogs. */
	private void execute() throws Throwable {
		// executeCommand blocks until the handler returns; meanwhile modal dialogs spin their own
		// event loops, in which the watch timers fire.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.alviNex.inferType3.infer", null);
		dispatch();
		if (failure != null)
			throw failure;
	}

	private void expectError(String message) throws Throwable {
		// Tests the exact class, so subclasses of MessageDialog do not match.
		when(data -> data.getClass() == MessageDialog.class, shell -> {
			find(shell, Label.class, l -> l.getText().contains(message));
			press(shell, "OK");
		});
		execute();
		assertFalse(seen.contains("wizard"));
		assertTrue(seen.contains("error"));
	}

	private void whenWizard(Step step) {
		when(IWizardContainer.class::isInstance, shell -> {
			seen.add("wizard");
			step.run(shell);
			// The wizard must have finished or been cancelled by now.
			if (!shell.isDisposed())
				throw new AssertionError("wizard still open: " + texts(shell));
		});
	}

	/** Runs step on the first visible shell whose data matches, once it appears. */
	private void when(Predicate<Object> match, Step step) {
		// One-minute deadline, after which the watch stops waiting.
		long end = System.currentTimeMillis() + 60000;
		// The timer re-arms itself every 100 ms until a shell matches or the deadline passes.
		display.timerExec(100, new Runnable() {
			public void run() {
				if (finished)
					return;
				for (Shell shell : display.getShells())
					if (shell.isVisible() && shell.getData() != null && match.test(shell.getData())) {
						if (shell.getData().getClass() == MessageDialog.class)
							seen.add("error");
						try {
							// The step runs inside the dialog's event loop, since the timer fires
							// there.
							step.run(shell);
						} catch (Throwable t) {
							if (failure == null)
								failure = t;
							// Closing the shell ends the modal loop so executeCommand can return.
							if (!shell.isDisposed())
								shell.close();
						}
						// Returns without re-arming, so each watch acts on one dialog once.
						return;
					}
				if (System.currentTimeMillis() < end) {
					display.timerExec(100, this);
					return;
				}
				// Another dialog (an error, say) holds the event loop: record and close it.
				failure = new AssertionError("the expected dialog did not appear");
				for (Shell shell : display.getShells())
					if (shell.isVisible() && shell != PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell()) {
						failure = new AssertionError("unexpected dialog: " + shell.getText() + ": " + texts(shell));
						shell.close();
					}
			}
		});
	}

	private static <T extends Widget> T find(Control root, Class<T> type, Predicate<T> match) {
		// Throws instead of returning null, listing the texts found for the failure message.
		T found = find(root, type, match, false);
		if (found == null)
			throw new AssertionError("no " + type.getSimpleName() + " found in " + texts(root));
		return found;
	}

	/**
	 * Depth-first search in child order, testing the root itself first; the last parameter is not
	 * read.
	 */
	private static <T extends Widget> T find(Control root, Class<T> type, Predicate<T> match, boolean unused) {
		if (type.isInstance(root) && match.test(type.cast(root)))
			return type.cast(root);
		if (root instanceof Composite)
			for (Control child : ((Composite) root).getChildren()) {
				T found = find(child, type, match, false);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Button texts in brackets and label texts, gathered depth first, for failure messages.
	 */
	private static String texts(Control root) {
		StringBuilder builder = new StringBuilder();
		if (root instanceof Button)
			builder.append('[').append(((Button) root).getText()).append("] ");
		if (root instanceof Label)
			builder.append(((Label) root).getText()).append(' ');
		if (root instanceof Composite)
			for (Control child : ((Composite) root).getChildren())
				builder.append(texts(child));
		return builder.toString();
	}

	private static void press(Shell shell, String label) {
		// Mnemonic & signs are dropped and the prefix is compared, so "OK" matches "&OK".
		click(find(shell, Button.class, b -> b.getText().replace("&", "").trim().startsWith(label)));
	}

	private static void click(Button button) {
		assertTrue(button.getText() + " is disabled", button.isEnabled());
		// Check and radio buttons flip their state first, as a real click does, before the
		// Selection listeners run.
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Flattens the tree depth first, each parent before its children.
	 */
	private static List<TreeItem> items(TreeItem[] items, List<TreeItem> all) {
		for (TreeItem item : items) {
			all.add(item);
			items(item.getItems(), all);
		}
		return all;
	}

	private static TreeItem item(Shell shell, String method) {
		Tree tree = find(shell, Tree.class, t -> true);
		// Returns the first item whose text holds the method name followed by "(".
		for (TreeItem item : items(tree.getItems(), new ArrayList<>()))
			if (item.getText().contains(method + "("))
				return item;
		throw new AssertionError(method + " not in the tree");
	}

	private static void assertChecked(Shell shell, String method, boolean checked) {
		assertEquals(method, checked, item(shell, method).getChecked());
	}

	/** Clicks a check box of the member tree as the user does. */
	private static void check(Shell shell, String method, boolean checked) {
		TreeItem item = item(shell, method);
		item.setChecked(checked);
		Event event = new Event();
		event.item = item;
		event.detail = SWT.CHECK;
		// Setting item and detail to CHECK makes the tree's listeners see the event as a click on
		// the check box.
		item.getParent().notifyListeners(SWT.Selection, event);
	}

	/** Shows a context menu, as right-clicking does, and looks for the command in it. */
	private boolean menuHas(Menu menu) {
		// Showing the menu fires its show listeners, which fill in the contributed items before
		// they are read.
		menu.setVisible(true);
		dispatch();
		boolean found = false;
		for (MenuItem item : menu.getItems())
			found |= item.getText().startsWith("Infer Type...");
		menu.setVisible(false);
		dispatch();
		return found;
	}
}
