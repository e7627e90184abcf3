/*
 * Modal options dialog where the user chooses which report parts to compute. File size and type
 * always appear as checked boxes that cannot be changed, while duration, format details and
 * descriptive metadata can be toggled. On OK it shows a cancelable progress dialog sized to the
 * selection and starts a ReportWorker. The worker reads the checkbox fields directly while it
 * runs. The owner window is kept so that the worker can parent its report and error dialogs.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.app.actions.MediaSelection;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JCheckBox;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class CreateReportDialog extends ButtonDialog<Void> {

    /**
     * Parent window for the progress, report and error dialogs opened after OK.
     */
    final Window owner;
    final CreateReportAction action;
    /**
     * These are fields rather than locals because ReportWorker reads their selected state during
     * computation; they stay null until buildContent runs.
     */
    JCheckBox durationBox;
    JCheckBox formatDetailsBox;
    JCheckBox metadataBox;

    CreateReportDialog(final CreateReportAction action, final Window parent, String title, Dialog.ModalityType modalityType, ButtonType[] buttons, Window owner) {
        super(parent, title, modalityType, buttons);
        this.action = action;
        this.owner = owner;
    }

    /**
     * OK is enabled only while the duration box is checked, so unchecking it blocks report
     * creation.
     */
    private void onDurationToggled() {
        setOkEnabled(durationBox.isSelected());
    }

    @Override
    protected void buildContent(final Container contentPane) {
        setOkButtonText(Resources.getString("CreateReportDialog.Buttons.CreateReport"));
        contentPane.setLayout(new MigLayout(LayoutConstants.defaultLayout(), LayoutConstants.columnSpec(5)));
        // A single constraint is shared by every checkbox: skip one cell, then span the remaining
        // cells of the row.
        CC cc = new CC().skip(1).span();

        // Shown checked and disabled because size is counted for every file regardless of the
        // options.
        JCheckBox filesizeBox = new JCheckBox(Resources.getString("CreateReportDialog.Lables.Filesize"));
        filesizeBox.setSelected(true);
        filesizeBox.setEnabled(false);
        contentPane.add(filesizeBox, cc);

        JCheckBox filetypeBox = new JCheckBox(Resources.getString("CreateReportDialog.Lables.Filetype"));
        filetypeBox.setSelected(true);
        filetypeBox.setEnabled(false);
        contentPane.add(filetypeBox, cc);

        durationBox = new JCheckBox(Resources.getString("CreateReportDialog.Lables.Duration"));
        durationBox.setSelected(true);
        contentPane.add(durationBox, cc);

        formatDetailsBox = new JCheckBox(Resources.getString("CreateReportDialog.Lables.FormatDetails"));
        formatDetailsBox.setSelected(true);
        contentPane.add(formatDetailsBox, cc);

        metadataBox = new JCheckBox(Resources.getString("CreateReportDialog.Labels.DescriptiveMetaData"));
        metadataBox.setSelected(true);
        contentPane.add(metadataBox, cc);

        // The listener is added after the box is already selected, so building the dialog does not
        // fire it; each later select or deselect re-evaluates OK.
        durationBox.addItemListener(itemEvent -> onDurationToggled());
    }

    @Override
    protected void onOk() {

        // Base OK handling runs first; the report work below still follows it.
        super.onOk();

        final MediaSelection selection = action.dataSource.selection();

        ProgressDialog progressMonitor = new ProgressDialog(owner, Resources.getString("CreateReportDialog.ProgressMonitor.Title"));
        progressMonitor.setCancelable(true);
        // The maximum equals the item count, which matches the one published entry per item that
        // the worker counts as progress.
        progressMonitor.setMaximum(selection.size());
        progressMonitor.setNote(Resources.getString("CreateReportDialog.ProgressMonitor.Labels.BuildingReport"));
        progressMonitor.display();


        // execute returns at once; the progress dialog is closed in the worker's done, not here.
        new ReportWorker(this, selection, progressMonitor).execute();

    }

}
