/*
 * Runs an InferTypeRefactoring in a dialog-based refactoring wizard with a single input page,
 * ITInputPage, and no back button on the status dialog.
 */
package org.alviNex.inferType3.internal.ui;

import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.alviNex.inferType3.InferTypeRefactoring;

public class InferTypeWizard extends RefactoringWizard {
    public InferTypeWizard(InferTypeRefactoring ref) {
	super(ref, DIALOG_BASED_USER_INTERFACE | NO_BACK_BUTTON_ON_STATUS_DIALOG);
	setDefaultPageTitle("Infer Type");
    }
    
    protected void addUserInputPages() {
	addPage(new ITInputPage(this));
    }
}
