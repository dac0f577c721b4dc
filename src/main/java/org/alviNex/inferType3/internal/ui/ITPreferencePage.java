/*
 * Preference page with two check boxes bound to the plugin store keys "inferType3.considerPrivate"
 * and "inferType3.showExport". Values are loaded into the boxes when the page is created and
 * written to the store only on OK, which also saves the plugin preferences. Any toggle refreshes
 * the Apply button.
 */
package org.alviNex.inferType3.internal.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.alviNex.inferType3.InferTypePlugin;

public class ITPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

  /**
   * Both boxes are null until createContents runs; init, storeValues and performDefaults return
   * early or skip work in that case.
   */
  private Button chkConsiderPrivate;
  private Button chkShowExport;
  
  @Override
  protected Control createContents(Composite parent) {
    Composite pageComponent = new Composite(parent, SWT.NONE);
    RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
    rowLayout.spacing = 5;
    pageComponent.setLayout(rowLayout);
    chkConsiderPrivate = new Button(pageComponent, SWT.CHECK);
    chkConsiderPrivate.setText("Don't consider types with (package) private members minimal");
    chkShowExport = new Button(pageComponent, SWT.CHECK);
    chkShowExport.setText("Show graph export panel in the wizard");
    ApplySelectionListener applySelectionListener = new ApplySelectionListener();
    chkConsiderPrivate.addSelectionListener(applySelectionListener);
    chkShowExport.addSelectionListener(applySelectionListener);
    // Loads the stored values now that the boxes exist; when the workbench calls init before the
    // controls exist, it returns early.
    init(null);
    return pageComponent;
  }

  public void init(IWorkbench workbench) {
    // Only the first box is tested, since both are created together.
    if (chkConsiderPrivate==null)
      return;
    IPreferenceStore store = getPreferenceStore();
    chkConsiderPrivate.setSelection(store.getBoolean("inferType3.considerPrivate"));
    chkShowExport.setSelection(store.getBoolean("inferType3.showExport"));
  }
  
  @Override
  protected IPreferenceStore doGetPreferenceStore() {
    return InferTypePlugin.getDefault().getPreferenceStore();
  }

  @Override
  public boolean performOk() {
    storeValues();
    // Writes the store to disk; storeValues alone changes only the in-memory store.
    InferTypePlugin.getDefault().savePluginPreferences();
    return true;
  }

  @Override
  protected void performDefaults() {
    if (chkConsiderPrivate!=null) {
      // Defaults are both false and change only the boxes; the store changes on the next OK.
      chkConsiderPrivate.setSelection(false);
      chkShowExport.setSelection(false);
    }
    super.performDefaults();
  }

  private void storeValues() {
    if (chkConsiderPrivate==null)
      return;
    IPreferenceStore store = getPreferenceStore();
    store.setValue("inferType3.considerPrivate", chkConsiderPrivate.getSelection());
    store.setValue("inferType3.showExport", chkShowExport.getSelection());
    
  }

  /**
   * Any toggle refreshes the Apply button's state.
   */
  private class ApplySelectionListener extends SelectionAdapter {
    public void widgetSelected(SelectionEvent e) {
      updateApplyButton();
    }
  }
  
}
