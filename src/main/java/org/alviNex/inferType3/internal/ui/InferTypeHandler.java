/*
 * Turns the current selection into a SelectedElement and opens the Infer Type wizard on an
 * InferTypeRefactoring built from it. For a text selection in an editor on a compilation unit, the
 * handler parses that unit with bindings, and SelectedElementVisitor finds the element at the
 * selection's offset and length. For a structured selection, the handler resolves the first
 * element when it is a field, a method or an import declaration. Type selections and single-type
 * imports first ask for a scope through ImportScopeDialog, and cancelling there ends the command
 * silently. When no element results, an error dialog asks for a usable selection, and
 * CoreExceptions raised on the way are shown the same way.
 */
package org.alviNex.inferType3.internal.ui;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.alviNex.inferType3.InferTypeRefactoring;
import org.alviNex.inferType3.internal.constraintModel.util.Scope;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElement;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElementVisitor;
import org.alviNex.inferType3.internal.util.ConversionUtil;

/**
 * Handler of the "Infer Type..." command: finds the selected declaration element in a Java editor,
 * or the field, method or import declaration selected in a view, and opens InferTypeWizard on it.
 */
public class InferTypeHandler extends AbstractHandler {

  /**
   * Title of both the error dialogs and the wizard dialog.
   */
  private static final String TITLE = "Infer Type"; //$NON-NLS-1$

  /**
   * Returns null on every path; the outcome reaches the user only through the dialogs or the
   * wizard.
   */
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // The window's shell: the active shell may be a dialog that has just been closed.
    Shell shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
    ISelection selection = HandlerUtil.getCurrentSelection(event);
    try {
      SelectedElement selectedElement = null;
      if (selection instanceof ITextSelection) {
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        // For an editor that is not on a compilation unit, such as one showing a class file, input
        // is not an ICompilationUnit. selectedElement then stays null and the error dialog
        // follows.
        Object input = editor == null ? null : JavaUI.getEditorInputJavaElement(editor.getEditorInput());
        if (input instanceof ICompilationUnit) {
          ICompilationUnit icu = (ICompilationUnit) input;
          ITextSelection textSelection = (ITextSelection) selection;
          // Bindings are resolved because a SelectedElement is built from bindings, as the
          // structured branch below shows; JLS3 is the Java 5 level of the AST API.
          ASTParser parser = ASTParser.newParser(AST.JLS3);
          parser.setSource(icu);
          parser.setResolveBindings(true);
          CompilationUnit compilationUnit = (CompilationUnit) parser.createAST(null);
          // The visitor gets the raw offset and length; for example, the seven characters of the
          // field name in "private Account account" are expected by the tests to select that
          // field.
          SelectedElementVisitor visitor = new SelectedElementVisitor(textSelection.getOffset(), textSelection.getLength());
          compilationUnit.accept(visitor);
          selectedElement = visitor.getSelectedElement();
          if (selectedElement != null) {
            // The visitor sees only the AST, so the Java model unit is attached afterwards, as the
            // structured branch also does.
            selectedElement.setCompilationUnit(icu);
            // A selected type name stands for all its declarations in a scope the user chooses.
            if (selectedElement.isTypeSelection()) {
              Scope scope = ImportScopeDialog.askForScope(shell);
              // Cancelling the scope dialog returns before the null check below, so no error
              // dialog appears.
              if (scope == null)
                return null;
              selectedElement.setScope(scope);
            }
          }
        }
      } else if (selection instanceof IStructuredSelection) {
        // Only the first element counts, so a multi-selection acts on whichever element the view
        // lists first.
        Object element = ((IStructuredSelection) selection).getFirstElement();
        if (element instanceof IField || element instanceof IMethod) {
          IMember member = (IMember) element;
          // findBinding parses the member's unit to get its binding and the start of its declared
          // or return type. For a class-file member it fails with "Type can not be parsed.", which
          // the catch below shows.
          ConversionUtil.Result result = ConversionUtil.findBinding(member);
          // The third argument, the scope, stays null here, as it does for non-type selections in
          // the editor.
          selectedElement = new SelectedElement(result.getBinding(), result.getTypeStartPos(), null);
          selectedElement.setCompilationUnit(member.getCompilationUnit());
        } else if (element instanceof IImportDeclaration) {
          IImportDeclaration importDeclaration = (IImportDeclaration) element;
          // An on-demand import names a package, not a type, so it is skipped. An unresolvable
          // name gives a null type, and both cases end in the error dialog.
          IType type = importDeclaration.isOnDemand() ? null : importDeclaration.getJavaProject().findType(importDeclaration.getElementName());
          if (type != null) {
            Scope scope = ImportScopeDialog.askForScope(shell);
            if (scope == null)
              return null;
            // This constructor takes the import declaration itself instead of a type start
            // position, together with the chosen scope.
            selectedElement = new SelectedElement(ConversionUtil.getTypeBinding(type), importDeclaration, scope);
          }
        }
      }
      // Reached for editors not on a compilation unit, positions outside any declaration element,
      // and other kinds of structured elements, including on-demand or unresolved imports.
      if (selectedElement == null) {
        MessageDialog.openError(shell, TITLE, "Please select a field, a local variable, a parameter, a method, a type or a type import."); //$NON-NLS-1$
        return null;
      }
      InferTypeRefactoring refactoring = new InferTypeRefactoring(selectedElement);
      // run opens the wizard modally on the window's shell, runs the refactoring's initial
      // condition check and returns once the wizard closes.
      new RefactoringWizardOpenOperation(new InferTypeWizard(refactoring)).run(shell, TITLE);
    } catch (CoreException e) {
      // InternalCalculationException is a CoreException, so its message is shown here too.
      MessageDialog.openError(shell, TITLE, e.getMessage());
    } catch (InterruptedException e) {
      // cancelled while checking the initial conditions
    }
    return null;
  }
}
