/*
 * Asks the user, in a modal question dialog with four radio buttons, what scope the single
 * inferred type should cover, and returns that choice as a Scope. askForScope builds and opens the
 * dialog on the shell's UI thread and waits until it closes. createCustomArea runs while the
 * dialog opens and creates the buttons, so it must run before buttonPressed reads them.
 * buttonPressed turns the selected button into a Scope only for OK, so Cancel or closing the
 * window leaves the scope, and the returned value, null.
 */
package org.alviNex.inferType3.internal.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.alviNex.inferType3.internal.constraintModel.util.Scope;

public class ImportScopeDialog extends MessageDialog {

    private Scope scope;
    private Button cuScopeButton;
    private Button packageScopeButton;
    private Button subScopeButton;
    private Button projectScopeButton;

    public static Scope askForScope(final Shell parentShell) {
	
	// A one-element array lets the anonymous Runnable hand its result back, because it can only
	// capture final locals.
	final Scope[] result = new Scope[1];
	
	// syncExec blocks the calling thread until run has finished on the display's thread, so
	// result[0] has been written, or left null, by the time it is read.
	parentShell.getDisplay().syncExec(
		new Runnable() {
		    public void run() {
			ImportScopeDialog importScopeDialog = new ImportScopeDialog(parentShell);
			importScopeDialog.open();
			result[0] = importScopeDialog.getScope();
		    }
		});
	
	return result[0];
    }
    
    private ImportScopeDialog(Shell parentShell) {
	super(parentShell, "Infer Type", null, "What scope do you want to create a single type for?", MessageDialog.QUESTION, new String[]{"OK", "Cancel"}, 0);
	// With blocking on, open() returns only after a button has closed the dialog, so getScope in
	// askForScope sees the final choice.
	setBlockOnOpen(true);
    }

    private Scope getScope(){
	return this.scope;
    }
    
    protected void buttonPressed(int buttonId) {
	// Only OK assigns a scope; the final else makes compilation unit the fallback, which is also
	// the button preselected in createCustomArea.
	if (buttonId == IDialogConstants.OK_ID) {
	    if (packageScopeButton.getSelection())
		this.scope = Scope.PACKAGE;
	    else if (subScopeButton.getSelection())
		this.scope = Scope.PACKAGE_INCLUDING_SUBPACKAGES;
	    else if (projectScopeButton.getSelection())
		this.scope = Scope.PROJECT;
	    else
		this.scope = Scope.COMPILATION_UNIT;
	}
	super.buttonPressed(buttonId);
    }

    protected Control createCustomArea(Composite parent) {
	Composite composite= new Composite(parent, SWT.NONE);

	GridLayout gridLayout = new GridLayout(1, false);
	gridLayout.verticalSpacing = 6;
	gridLayout.marginTop = 0;
	gridLayout.marginBottom = 20;
	gridLayout.marginLeft = 70;
	gridLayout.marginRight = 0;
	composite.setLayout(gridLayout);
	
	cuScopeButton = new Button(composite, SWT.RADIO);
	GridData gridData = new GridData(SWT.LEFT, SWT.TOP, true, false);
	cuScopeButton.setLayoutData(gridData);
	cuScopeButton.setText(" this compilation unit");
	// Exactly one radio button starts selected, so an OK without any click yields
	// COMPILATION_UNIT.
	cuScopeButton.setSelection(true);
	
	packageScopeButton = new Button(composite, SWT.RADIO);
	gridData = new GridData(SWT.LEFT, SWT.TOP, true, false);
	packageScopeButton.setLayoutData(gridData);
	packageScopeButton.setText(" this package");
	packageScopeButton.setSelection(false);
	
	subScopeButton = new Button(composite, SWT.RADIO);
	gridData = new GridData(SWT.LEFT, SWT.TOP, true, false);
	subScopeButton.setLayoutData(gridData);
	subScopeButton.setText(" this package and its sub-packages");
	subScopeButton.setSelection(false);
	
	projectScopeButton = new Button(composite, SWT.RADIO);
	gridData = new GridData(SWT.LEFT, SWT.TOP, true, false);
	projectScopeButton.setLayoutData(gridData);
	projectScopeButton.setText(" this project");
	projectScopeButton.setSelection(false);
	
	return composite;
    }
}
