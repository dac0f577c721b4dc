/*
 * Wizard input page for the refactoring. createControl makes only an empty one-column composite,
 * and the real content is built once, on the first setVisible(true). Depending on the fitting
 * existing type the refactoring reports, the page offers either a radio choice between that type
 * and a new one, or only the new-type section. Below that it adds option check boxes and, when the
 * preference is on, a graph export group. Listeners write each choice straight into the
 * InferTypeRefactoring, so the page keeps no state of its own beyond its widgets.
 */
package org.alviNex.inferType3.internal.ui;

import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.alviNex.inferType3.InferTypePlugin;
import org.alviNex.inferType3.InferTypeRefactoring;
import org.alviNex.inferType3.internal.typeCalc.AccessSet;

class ITInputPage extends UserInputWizardPage {

  /**
   * Width hint in pixels for the wrapping labels and the tree, so long text wraps instead of
   * widening the dialog.
   */
  private final static int WIDTH = 550;
  private final static String PAGE_NAME = "InferTypeInputPage"; //$NON-NLS-1$
  /**
   * Taken from the wizard at construction and used for the CheckStateListener and the member
   * description; other code reaches the same refactoring through getRefactoring().
   */
  private final InferTypeRefactoring refactoring;
  /**
   * Guards the one-time build, since setVisible is called on every show and hide.
   */
  private boolean initialized = false;
  /**
   * Set by createNewComposite; setNewEnabled toggles its direct children.
   */
  private Composite newComposite;
  
  public ITInputPage(InferTypeWizard inferTypeWizard) {
    super(PAGE_NAME);
    refactoring = (InferTypeRefactoring) inferTypeWizard.getRefactoring();
  }

  @Override
  public void setVisible(boolean visible) {
    // Content is built only on the first show; later calls go straight to super.setVisible.
    if (visible && !initialized) {
      initialized = true;
      try {
        InferTypeRefactoring inferTypeRefactoring = (InferTypeRefactoring) getRefactoring();
        Composite composite = (Composite) getControl();
        String existingName = inferTypeRefactoring.getFittingExistingTypeName();
        String originalName = inferTypeRefactoring.getTypeHierarchy().getOriginalSelectedType().getTypeName();
        String newPackageName = inferTypeRefactoring.getNewPackageName();
        // The existing type counts as being in the preferred package only if its qualified name is
        // the package name plus one simple name. Example: package "a.b" accepts "a.b.Foo", where
        // the last '.' is at 3, equal to the length 3. It rejects "a.b.c.Foo", where the last '.'
        // is at 5, and also "a.bc.Foo", where it is at 4.
        boolean existingInPreferredPackage = true;
        if (newPackageName!=null && existingName!=null)
          if (!existingName.startsWith(newPackageName) || existingName.lastIndexOf('.')!=newPackageName.length())
            existingInPreferredPackage = false;
        
        // Three layouts follow. If a different existing type fits, and either no package is
        // preferred or the type lies in it, both sections are shown with the new-type part
        // disabled. If the fitting type is the original selection, only the new-type part is shown
        // and a new type is forced. Otherwise only the new-type part is shown, without indent.
        if (existingName!=null && !existingName.equals(originalName) && (newPackageName==null || existingInPreferredPackage)) {
          createExistingComposite(composite, existingName);
          createNewComposite(composite, true, inferTypeRefactoring);
          // The new-type controls start disabled and forceNew false, matching the "use type"
          // radio, which starts selected.
          setNewEnabled(false);
        } else if (existingName!=null && existingName.equals(originalName)) {
          createNewComposite(composite, true, inferTypeRefactoring);
          // The only fitting existing type is the one already selected, so a new type must be
          // created.
          inferTypeRefactoring.setForceNew(true);
        } else {
          createNewComposite(composite, false, inferTypeRefactoring);
        }
        addOptionGroup(composite);
        // Same preference key that ITPreferencePage writes.
        if (InferTypePlugin.getDefault().getPreferenceStore().getBoolean("inferType3.showExport"))
          addExportGroup(composite);
        // Runs after all controls exist so that the dialog font reaches each of them.
        Dialog.applyDialogFont(composite);
      } catch (JavaModelException e) {
        // On failure the page shows an error, keeps whatever controls were built up to that point,
        // and does not retry, since initialized is already true.
        e.printStackTrace();
        setErrorMessage("Could not determine access sets"); //$NON-NLS-1$  
      }
    }
    super.setVisible(visible);
  }

  /**
   * Two check boxes start from the refactoring's current flags and write back on each toggle.
   */
  private void addOptionGroup(Composite composite) {
    Group group = new Group(composite, SWT.NONE);
    group.setText("Options");
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    gridData.verticalIndent = 8; 
    group.setLayoutData(gridData);
    {
      GridLayout gridLayout = new GridLayout(1, false);
      gridLayout.verticalSpacing = 8;
      gridLayout.marginTop = 3;
      group.setLayout(gridLayout);
    }

    final Button redclaredDEButton = new Button(group, SWT.CHECK);
    gridData = new GridData(SWT.LEFT, SWT.TOP, true, false);
    redclaredDEButton.setLayoutData(gridData);
    redclaredDEButton.setText(" redeclare the selected declaration element");
    redclaredDEButton.setSelection(((InferTypeRefactoring) getRefactoring()).isRedeclareDEs());
    redclaredDEButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ((InferTypeRefactoring) getRefactoring()).setRedeclareDEs(redclaredDEButton.getSelection());
      }
    });

    final Button noAbstractClassesButton = new Button(group, SWT.CHECK);
    gridData = new GridData(SWT.LEFT, SWT.TOP, true, false);
    noAbstractClassesButton.setLayoutData(gridData);
    noAbstractClassesButton.setText(" don't generate abstract classes");
    noAbstractClassesButton.setSelection(((InferTypeRefactoring) getRefactoring()).isNoAbstractClasses());
    noAbstractClassesButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ((InferTypeRefactoring) getRefactoring()).setNoAbstractClasses(noAbstractClassesButton.getSelection());
      }
    });
  }
  
  /**
   * Two-column grid: the label spans both columns, the first check box sits in column one, and the
   * Export button sits in column two spanning two rows, so the second check box fills column one
   * beside it.
   */
  private void addExportGroup(Composite composite) {
    Group group = new Group(composite, SWT.NONE);
    group.setText("Constraint Graph Export");
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    gridData.verticalIndent = 8; 
    group.setLayoutData(gridData);
    {
      GridLayout gridLayout = new GridLayout(2, false);
      gridLayout.verticalSpacing = 8;
      group.setLayout(gridLayout);
    }
    {
      Label label = new Label(group, SWT.WRAP);
      gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
      gridData.widthHint = WIDTH;
      label.setLayoutData(gridData);
      label.setText("You can export the type constraint graph to a gml file. " +
          "This option is only relevant if you are interested in how 'Infer Type' works.");
    }

    final Button chkTypeArgumentEdges = new Button(group, SWT.CHECK);
    gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
    chkTypeArgumentEdges.setLayoutData(gridData);
    chkTypeArgumentEdges.setText(" include type argument edges");
    
    final Button cmdExport = new Button(group, SWT.NONE);
    gridData = new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 1, 2);
    cmdExport.setLayoutData(gridData);
    cmdExport.setText("    Export ...    ");

    final Button chkOnlyTraversed = new Button(group, SWT.CHECK);
    gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
    chkOnlyTraversed.setLayoutData(gridData);
    chkOnlyTraversed.setText(" export traversed nodes only");

    // Both check boxes are read at click time, so their current states are used for each export.
    cmdExport.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
        fileDialog.setFilterExtensions(new String[] { "*.gml" });
        String fileName = fileDialog.open();
        // Null means the save dialog was cancelled, and nothing is exported.
        if (fileName!=null) {
          try {
            ((InferTypeRefactoring) getRefactoring()).exportGraph(fileName, chkTypeArgumentEdges.getSelection(), chkOnlyTraversed.getSelection());
          } catch (Exception ex) {
            MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
            messageBox.setText("Infer Type");
            messageBox.setMessage("Error exporting type constraint graph:\n" + ex);
            messageBox.open();
            InferTypePlugin.getDefault().getLog().log(new Status(Status.ERROR, "org.alviNex.inferType3", Status.ERROR, "Error exporting type constraint graph", ex));
          }
        }
      }
    });
  }

  public void createControl(Composite parent) {
    initializeDialogUnits(parent);
    Composite composite = new Composite(parent, SWT.NONE);
    setControl(composite);
    GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.verticalSpacing = 8;
    composite.setLayout(gridLayout);
  }

  /**
   * When existingPossible is true, the section is indented 20 pixels under the radio buttons and
   * the tree is shorter, 200 instead of 250.
   */
  private void createNewComposite(Composite composite, boolean existingPossible, final InferTypeRefactoring inferTypeRefactoring) throws JavaModelException {
    newComposite = new Composite(composite, SWT.NONE);
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    newComposite.setLayoutData(gridData);
    {
      GridLayout gridLayout = new GridLayout(2, false);
      gridLayout.verticalSpacing = 8;
      gridLayout.marginHeight = 0;
      gridLayout.marginWidth = 0;
      gridLayout.marginLeft = existingPossible ? 20 : 0;
      gridLayout.marginRight = 0;
      gridLayout.marginTop = 0;
      gridLayout.marginBottom = 0;
      newComposite.setLayout(gridLayout);
    }
    Label label = new Label(newComposite, SWT.WRAP);
    gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
    gridData.widthHint = WIDTH;
    label.setLayoutData(gridData);
    label.setText("The initially selected methods are used on the reference and must be contained in the new type. You can add additional methods to the new type below.");
    final CheckboxTreeViewer checkBoxTreeViewer = new CheckboxTreeViewer(newComposite);
    AccessSet accessSet = inferTypeRefactoring.getAccessSet();
    ITContentProvider contentProvider = new ITContentProvider(accessSet);
    checkBoxTreeViewer.setContentProvider(contentProvider);
    checkBoxTreeViewer.setLabelProvider(new ITLabelProvider());
    gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    gridData.heightHint = existingPossible ? 200 : 250;
    gridData.widthHint = WIDTH;
    checkBoxTreeViewer.getControl().setLayoutData(gridData);
    // setInput makes JFace call ITContentProvider.inputChanged, which fills the leaf cache; the
    // content provider must therefore be set before this line.
    checkBoxTreeViewer.setInput(inferTypeRefactoring.getTypeHierarchy());
    // The access-set members start checked, and CheckStateListener keeps them checked afterwards.
    checkBoxTreeViewer.setCheckedElements(accessSet.getMembers().toArray());
    checkBoxTreeViewer.addCheckStateListener(new CheckStateListener(refactoring));
    checkBoxTreeViewer.expandAll();
    // After the full expand, the first root entry is scrolled into view so the list starts at its
    // top.
    Object[] rootChildren = contentProvider.getElements(inferTypeRefactoring.getTypeHierarchy());
    if (rootChildren.length>0)
      checkBoxTreeViewer.reveal(rootChildren[0]);

    String otherDescription = refactoring.getOtherMemberDescription();
    // The extra label appears only when the refactoring supplies a description.
    if (otherDescription!=null) {
      label = new Label(newComposite, SWT.WRAP);
      gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
      gridData.widthHint = WIDTH;
      label.setLayoutData(gridData);
      label.setText(otherDescription);
    }
    label = new Label(newComposite, SWT.NONE);
    gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    label.setLayoutData(gridData);
    label.setText("Type name: ");
    final Text textTypeName = new Text(newComposite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
    gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    textTypeName.setLayoutData(gridData);
    textTypeName.setText(inferTypeRefactoring.getNewTypeName());
    // Every keystroke writes the current text into the refactoring; no check is made here.
    textTypeName.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        inferTypeRefactoring.setNewTypeName(textTypeName.getText());
      }
    });
  }

  private void createExistingComposite(Composite composite, String existingName) {
    Composite existingComposite = new Composite(composite, SWT.NONE);
    GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
    existingComposite.setLayoutData(gridData);
    {
      GridLayout gridLayout = new GridLayout(1, false);
      gridLayout.verticalSpacing = 8;
      gridLayout.marginHeight = 0;
      gridLayout.marginWidth = 0;
      gridLayout.marginLeft = 0;
      gridLayout.marginRight = 0;
      gridLayout.marginTop = 0;
      gridLayout.marginBottom = 0;
      existingComposite.setLayout(gridLayout);
    }
    Label label = new Label(existingComposite, SWT.WRAP);
    gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
    label.setLayoutData(gridData);
    label.setText("An existing type in the hierarchy could be used as a minimal type:");
    gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);

    final Button rdoExisting = new Button(existingComposite, SWT.RADIO);
    rdoExisting.setLayoutData(gridData);
    rdoExisting.setText(" use type " + existingName);
    rdoExisting.setSelection(true);
    // Default selection uses the same handler as a normal selection.
    rdoExisting.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }
      public void widgetSelected(SelectionEvent e) {
        setNewEnabled(false);
      }
    });

    final Button rdoNew = new Button(existingComposite, SWT.RADIO);
    rdoNew.setLayoutData(gridData);
    rdoNew.setText(" create a new type");
    rdoNew.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }
      public void widgetSelected(SelectionEvent e) {
        setNewEnabled(true);
      }
    });
  }

  /**
   * Sets forceNew to the same value as the enabled state and toggles each direct child of
   * newComposite (labels, tree and name field). It needs createNewComposite to have run first,
   * which holds in every path that calls it.
   */
  private void setNewEnabled(boolean enabled) {
    InferTypeRefactoring inferTypeRefactoring = (InferTypeRefactoring) getRefactoring();
    inferTypeRefactoring.setForceNew(enabled);
    for (Control control : newComposite.getChildren())
      control.setEnabled(enabled);
  }

}
