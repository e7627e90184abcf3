/*
 * Offers one checkbox for rewriting descriptive metadata. On OK, it starts that rewrite for the
 * files in the action's current selection. onOk converts the selection to regular files and opens
 * a progress dialog whose maximum is that file count. It then hands both to a
 * MetaDataRewriteWorker, which reads the checkbox state and the action's store while it runs in
 * the background.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.swing2.Sequence;
import de.lanteno.content.RegularFile;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewUtils;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonDialog;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Dialog to select meta data actions on the selected files.
 */
@SuppressWarnings("WeakerAccess")
class MetaDataMaintenanceDialog extends ButtonDialog<Void> {

    final MetaDataMaintenanceAction action;

    final Window owner;

    JCheckBox descriptiveCheckBox;

    MetaDataMaintenanceDialog(MetaDataMaintenanceAction action, Window owner, String title, Window parent) {
        super(owner, title);
        this.action = action;
        // The parent argument, not the owner passed to super, is kept here and used as the owner
        // of the progress dialog and of the worker's error report.
        this.owner = parent;
    }

    private void onCheckBoxChanged() {
        // OK stays enabled only while the checkbox is ticked, so the user cannot start a run with
        // no action chosen.
        setOkEnabled(descriptiveCheckBox.isSelected());
    }

    @Override
    protected void buildContent(Container container) {
        setOkText(Resources.getText("MetaDataMaintenanceDialog.Buttons.Start"));
        container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(4)));
        descriptiveCheckBox = new JCheckBox(Resources.getText("MetaDataMaintenanceDialog.Labels.CheckDescriptiveMetaData"));
        descriptiveCheckBox.setSelected(true);
        container.add(descriptiveCheckBox, new CC().span());
        descriptiveCheckBox.addItemListener(event -> onCheckBoxChanged());
    }

    @Override
    protected void onOk() {
        // The progress maximum equals the number of selected files, and the worker publishes one
        // step per processed file to reach it.
        super.onOk();
        Sequence<RegularFile> select = ViewUtils.toSelection(action.model.selection());
        ProgressDialog progressDialog =
                new ProgressDialog(owner, Resources.getText("MetaDataMaintenanceDialog.ProgressDialog.Title"));
        progressDialog.setStringPainted(true);
        progressDialog.setMaximum(select.size());
        progressDialog.setText(Resources.getText("MetaDataMaintenanceDialog.ProgressDialog.Label"));
        progressDialog.show();
        new MetaDataRewriteWorker(this, select, progressDialog).execute();
    }
}
