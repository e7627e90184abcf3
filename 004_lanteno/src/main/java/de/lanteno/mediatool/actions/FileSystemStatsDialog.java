/*
 * Offers checkboxes for the statistics tests and starts them on confirmation. buildContent creates
 * four options. A listener keeps the start button enabled only while at least one of the first
 * three options is checked. onConfirm opens a progress dialog on the owner window and starts a
 * FileSystemStatsWorker. The worker receives this dialog, whose checkbox fields are
 * package-private.
 */
package de.lanteno.mediatool.actions;

import static de.lanteno.mediatool.Resources.getString;
import static de.lanteno.swing.LayoutConstants.columnConstraints;
import static de.lanteno.swing.LayoutConstants.layoutConstraints;

import de.lanteno.mediatool.MediaTool;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class FileSystemStatsDialog extends ButtonDialog<Void> {

    /**
     * p becomes the dialog's parent, and parent is kept as the owner for the progress dialog. The
     * action passes the same window for both.
     */
    FileSystemStatsDialog(FileSystemStatsAction o, Window p, String title, Dialog.ModalityType m, ButtonType[] buttons, Window parent) {

        super(p, title, m, buttons);

        owner = parent; statsAction = o;
    }

    @Override
    protected void buildContent(Container c) {

        c.setLayout(new MigLayout(layoutConstraints(), columnConstraints(5)));

        // One CC is shared by all four checkboxes, so each one spans its own row.
        final CC lastCol = new CC().span();

        computeFileCountBox = new JCheckBox(getString("Navigator.FileSystemStatsDialog.Labels.ComputeFileCount"));
        computeFileCountBox.setSelected(true);

        c.add(computeFileCountBox, lastCol);

        testAccessTimesBox = new JCheckBox(getString("Navigator.FileSystemStatsDialog.Labels.TestFileAccessTimes"));
        testAccessTimesBox.setSelected(true);

        c.add(testAccessTimesBox, lastCol);

        // The label depends on whether read tests are supported, matching the write-only results
        // in FileSystemStatsAction.
        ioPerformanceBox = new JCheckBox(getString(MediaTool.supportsReadTests() ? "Navigator.FileSystemStatsDialog.Labels.IOPerformance" : "Navigator.FileSystemStatsDialog.Labels.WritePerformance"));
        ioPerformanceBox.setSelected(true);

        c.add(ioPerformanceBox, lastCol);

        // File metadata is the only option that starts unchecked, and on its own it cannot enable
        // the start button.
        fileMetadataBox = new JCheckBox(getString("Navigator.FileSystemStatsDialog.Labels.FileMetadata"));
        fileMetadataBox.setSelected(false);

        c.add(fileMetadataBox, lastCol);

        setPrimaryLabel(getString("Navigator.FileSystemStatsDialog.Buttons.Start"));

        // enable the start button only if at least one of the first three checkboxes is selected

        ActionListener l = e -> {

            // The metadata box is left out of the check on purpose. Checking only that box
            // disables start.
            if(computeFileCountBox.isSelected() || testAccessTimesBox.isSelected() || ioPerformanceBox.isSelected())
                primaryButton.setEnabled(true);
            else
                primaryButton.setEnabled(false);
        };

        computeFileCountBox.addActionListener(l);
        testAccessTimesBox.addActionListener(l);
        ioPerformanceBox.addActionListener(l);
        // Listening on the metadata box too re-runs the same check whenever it toggles; the
        // metadata box's own state never changes the result.
        fileMetadataBox.addActionListener(l);
    }

    @Override
    protected void onConfirm() {

        // The base confirm handling runs first. The progress dialog and the worker are started
        // afterwards.
        super.onConfirm();

        ProgressDialog progressDialog = new ProgressDialog(owner, getString("Navigator.FileSystemStatsDialog.ProgressMonitor.ComputingStats"));

        progressDialog.show();

        // The worker gets this dialog, so it can read the checkbox states after the dialog has
        // been confirmed.
        new FileSystemStatsWorker(this, progressDialog).execute();
    }

    final Window owner;

    final FileSystemStatsAction statsAction;
    /**
     * Created in buildContent, so they are null until the content has been built.
     */
    JCheckBox computeFileCountBox, testAccessTimesBox, ioPerformanceBox, fileMetadataBox;
}
