/*
 * Modal dialog in which the user picks what to prepare for the selected items. Start opens a
 * progress dialog sized to the selection and hands the work to a background worker. The panel of
 * choices is stored on the action so that the worker can read it.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.swing2.Sequence;
import de.lanteno.mediatool.CacheSelectionPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewUtils;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

class PreanalyzeDialog extends ButtonDialog<Void> {

    final PreanalyzeAction action;
    final Window owner;

    PreanalyzeDialog(PreanalyzeAction action, Window owner, String title, Dialog.ModalityType modalityType,
            ButtonType[] buttonTypes, Window parent) {
        super(owner, title, modalityType, buttonTypes);
        this.action = action;
        this.owner = parent;
    }

    @Override
    protected void buildContent(Container container) {
        // The OK button reads Start.
        setOkText(Resources.getText("PreanalyzeDialog.Buttons.Start"));

        // All choices start selected, and the listener keeps the Start button in step with any
        // later change.
        action.pipeline = CacheSelectionPanel.builder().selectAll(true).build();
        action.pipeline.setListener(this::onCacheSelectionChanged);
        container.add(action.pipeline);
    }

    /** Start stays enabled while at least one thing to cache is chosen. */
    private void onCacheSelectionChanged(CacheSelectionPanel panel) {
        setOkEnabled(panel.hasSelection());
    }

    @Override
    protected void onOk() {
        super.onOk();

        // The progress maximum is the item count, and the worker moves the bar on by one for each
        // item it publishes.
        Sequence selection = ViewUtils.toSelection(action.model.selection());

        ProgressDialog d = new ProgressDialog(owner, Resources.getText("PreanalyzeDialog.ProgressDialog.Title"));
        d.setStringPainted(true);
        d.setMaximum(selection.size());
        d.setText(Resources.getText("PreanalyzeDialog.ProgressDialog.Title"));
        d.show();

        new PreanalyzeWorker(this, selection, d).execute();
    }
}
