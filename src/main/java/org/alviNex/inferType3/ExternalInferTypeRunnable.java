/*
 * Runs one Infer Type refactoring with no dialog. Either constructor builds a SelectedElement and
 * wraps it in an InferTypeRefactoring. run() then does the initial check, and unless checkOnly is
 * set or that check fails fatally, it also does the final check, builds the change and performs it
 * on the display thread with undo support. refactoringStatus is assigned only by run(), so
 * getErrorMessage, wasApplicable and getRefactoringStatus give results only after run() has been
 * called.
 */
package org.alviNex.inferType3;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.PerformChangeOperation;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.ui.refactoring.RefactoringUI;
import org.eclipse.swt.widgets.Display;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElement;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElementVisitor;

/**
 * Runs the Infer Type refactoring for a single element without user interaction.
 */
public class ExternalInferTypeRunnable implements IRunnableWithProgress {

	/* --------------------------------------------------------------- */
	
	private InferTypeRefactoring refactoring;
	/**
	 * Passed to the refactoring only in run(), just before the final check that reads it.
	 */
	private final boolean changeTypeArgs;
	private final boolean noAbstractClasses;
	/**
	 * When true, run() stops after the initial check and no change is built or applied.
	 */
	private final boolean checkOnly;
	/**
	 * Gathers the initial-check status, with the final-check status merged in; null until run()
	 * assigns it.
	 */
	private RefactoringStatus refactoringStatus;
	
	/* --------------------------------------------------------------- */
	
	/**	Constructor for an element given by its binding. */
	public ExternalInferTypeRunnable(IBinding binding, ITypeBinding declaringClass, int typeStartPosition, List<String> typeVariableKeys, boolean clearCache, boolean changeTypeArgs, boolean noAbstractClasses, boolean checkOnly) {
		this.changeTypeArgs = changeTypeArgs;
		this.noAbstractClasses = noAbstractClasses;
		this.checkOnly = checkOnly;
		SelectedElement selectedElement = new SelectedElement(binding, declaringClass, typeStartPosition, typeVariableKeys);
		// The compilation unit is taken from the binding's Java element ancestry, whereas the
		// other constructor sets it from the given unit.
		selectedElement.setCompilationUnit((ICompilationUnit) binding.getJavaElement().getAncestor(IJavaElement.COMPILATION_UNIT));
		refactoring = new InferTypeRefactoring(selectedElement, clearCache);
	}
	
	/**	Constructor for an element given by its name position in a compilation unit. */
	public ExternalInferTypeRunnable(ICompilationUnit icu, int nameStartPosition, int nameLength, List<String> typeVariableKeys, boolean clearCache, boolean changeTypeArgs, boolean noAbstractClasses, boolean checkOnly) {
		this.changeTypeArgs = changeTypeArgs;
		this.noAbstractClasses = noAbstractClasses;
		this.checkOnly = checkOnly;
		// May be null when no declaration lies at the given range; checkInitialConditions then
		// returns a fatal status instead of failing.
		SelectedElement selectedElement = getSelectedElement(icu, nameStartPosition, nameLength);
		refactoring = new InferTypeRefactoring(selectedElement, clearCache);
	}

	/* --------------------------------------------------------------- */
	
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			// The 200 units split as 170 initial check, 10 final check, 5 change creation, 5
			// validation and 10 performing the change.
			monitor.beginTask("", 200);
			refactoringStatus = refactoring.checkInitialConditions(new SubProgressMonitor(monitor, 170));
			// The two options are set only here because checkFinalConditions hands them to the
			// type calculation.
			if (!(checkOnly || refactoringStatus.hasFatalError())) {
				refactoring.setChangeTypeArguments(changeTypeArgs);
				refactoring.setNoAbstractClasses(noAbstractClasses);
				// Merging keeps warnings from the initial check next to the final-check findings
				// in one status.
				refactoringStatus.merge(refactoring.checkFinalConditions(new SubProgressMonitor(monitor, 10)));
				if (!refactoringStatus.hasFatalError()) {
					Change change = refactoring.createChange(new SubProgressMonitor(monitor, 5));
					if (change != null) {
						change.initializeValidationData(new SubProgressMonitor(monitor, 5));
						final PerformChangeOperation operation = RefactoringUI.createUIAwareChangeOperation(change);
						operation.setUndoManager(RefactoringCore.getUndoManager(), "Infer Type");
						final CoreException[] exHolder = new CoreException[1];
						// syncExec blocks until the operation has run on the UI thread; a checked
						// CoreException cannot leave Runnable.run, so it is parked in the one-slot
						// array and rethrown here.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								try {
									operation.run(new SubProgressMonitor(monitor, 10));
								} catch (CoreException e) {
									exHolder[0] = e;
								}
							}
						});
						if (exHolder[0] != null) {
							throw exHolder[0];
						}
					}
				}
			}
		} catch (OperationCanceledException e) {
			// Cancellation is rethrown unwrapped so callers see a cancel rather than a failure.
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			// Every other throwable, including a CoreException rethrown above, is printed and
			// wrapped.
			throw new InvocationTargetException(e);
		} finally {
			monitor.done();
		}
	}
	
	/* --------------------------------------------------------------- */

	public String getErrorMessage() {
		// Returns the message of the first entry at fatal severity, or null when there is none.
		return refactoringStatus.getMessageMatchingSeverity(RefactoringStatus.FATAL);
	}
	
	public int getNumberOfChanges() {
		return refactoring.getNumberOfChanges();
	}
	
	public boolean wasApplicable() {
		// In check-only mode, applicable means the initial check had no fatal error; otherwise at
		// least one change must have been computed.
		if (checkOnly) {
			return !refactoringStatus.hasFatalError();
		}
		else if (refactoring.getNumberOfChanges() > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public RefactoringStatus getRefactoringStatus() {
		return refactoringStatus;
	}
	
	/* --------------------------------------------------------------- */
	
	private static SelectedElement getSelectedElement(ICompilationUnit icu, int nameStartPosition, int nameLength) {
		// Bindings are resolved so the parsed nodes carry bindings; createAST(null) reports no
		// progress.
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setSource(icu);
		parser.setResolveBindings(true);
		CompilationUnit compilationUnit = (CompilationUnit) parser.createAST(null);
		SelectedElementVisitor visitor = new SelectedElementVisitor(nameStartPosition, nameLength);
	    compilationUnit.accept(visitor);
	    SelectedElement declarationElement = visitor.getSelectedElement();
		// A null result is returned as is, with no compilation unit set.
		if (declarationElement != null) {
			declarationElement.setCompilationUnit(icu);
		}
		return declarationElement;
	}
}
