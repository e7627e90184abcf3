/*
 * Dialog with two checkboxes that choose whether to clear the index and the cache; both are ticked
 * at first. The checkbox listeners write the choices into package fields that ClearTmpDataWorker
 * reads. OK starts that worker behind a progress dialog.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.MigLayouts;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.dialog.StandardDialog;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

class ClearTmpDataDialog extends StandardDialog {
  ClearTmpDataDialog(ClearTmpDataAction action, Window owner, String title, DialogButton... buttons) {
    super(owner, title, buttons);
    this.action = action;
  }

  boolean clearCache = true;
  boolean clearIndex = true;
  final ClearTmpDataAction action;

  @Override
  protected void buildContent(Container contentPane) {
    contentPane.setLayout(new MigLayout(MigLayouts.layoutConstraints(), MigLayouts.columnConstraints(5)));
    JCheckBox cache = new JCheckBox(Resources.getText("ClearTmpDataAction.Dialog.Labels.ClearCache"));
    cache.setSelected(clearCache);
    cache.addActionListener(e -> clearCache = cache.isSelected());
    contentPane.add(cache, "span");
    JCheckBox index = new JCheckBox(Resources.getText("ClearTmpDataAction.Dialog.Labels.ClearIndex"));
    index.setSelected(clearIndex);
    index.addActionListener(e -> clearIndex = index.isSelected());
    contentPane.add(index, "newline,span");
  }

  private void runDefault() {
    // call default OK behavior
    super.okPressed();
  }

  @Override
  protected void okPressed() {
    ProgressDialog progressDialog = new ProgressDialog(getOwner(),
        Resources.getText("ClearTmpDataAction.ProgressDialog.Title"));
    // The inherited OK handling runs first, and only then does the progress dialog open and the
    // worker start. The worker reads the two flags when it runs, so the values they hold at that
    // point decide what is cleared.
    runDefault();
    progressDialog.open();
    new ClearTmpDataWorker(this, progressDialog).execute();
  }
}
