/*
 * Lets the user choose what the report covers and then starts it. buildContent adds five check
 * boxes: file size and file type are fixed on and disabled, while duration, format details and
 * descriptive metadata start checked and are read by ReportWorker while it runs. On OK the dialog
 * takes the action's current selection, opens a progress dialog sized to it and hands both to a
 * new ReportWorker.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.swing2.Sequence;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewItem;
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
   * Kept as fields, unlike the two fixed boxes, because ReportWorker checks them through its owner
   * reference.
   */
  JCheckBox durationBox;
  JCheckBox formatDetailsBox;
  JCheckBox metadataBox;
  final Window ownerWindow;
  final CreateReportAction action;

  CreateReportDialog(CreateReportAction action, Window owner, String title, Dialog.ModalityType type, ButtonType[] buttonTypes, Window ownerWindow) {
    super(owner, title, type, buttonTypes);
    this.action = action;
    this.ownerWindow = ownerWindow;
  }

  private void applyDurationSelection() {
    // OK is enabled exactly when the duration box is checked, so clearing that box disables report
    // creation.
    setOkEnabled(durationBox.isSelected());
  }

  @Override
  protected void buildContent(Container container) {
    setOkText(Resources.getText("CreateReportDialog.Buttons.CreateReport"));
    container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(5)));
    // One constraint object is reused for every box: each row skips its first cell and spans the
    // rest.
    CC cc = new CC().skip(1).span();

    JCheckBox fileSizeBox = new JCheckBox(Resources.getText("CreateReportDialog.Lables.Filesize"));

    fileSizeBox.setSelected(true);
    // Checked and disabled, so this item always shows as included and cannot be turned off.
    fileSizeBox.setEnabled(false);

    container.add(fileSizeBox, cc);

    JCheckBox fileTypeBox = new JCheckBox(Resources.getText("CreateReportDialog.Lables.Filetype"));

    fileTypeBox.setSelected(true);
    fileTypeBox.setEnabled(false);
    container.add(fileTypeBox, cc);
    durationBox = new JCheckBox(Resources.getText("CreateReportDialog.Lables.Duration"));
    durationBox.setSelected(true);
    container.add(durationBox, cc);
    formatDetailsBox = new JCheckBox(Resources.getText("CreateReportDialog.Lables.FormatDetails"));
    formatDetailsBox.setSelected(true);
    container.add(formatDetailsBox, cc);
    metadataBox = new JCheckBox(Resources.getText("CreateReportDialog.Labels.DescriptiveMetaData"));
    metadataBox.setSelected(true);
    container.add(metadataBox, cc);
    // The listener is added after setSelected(true), so the initial check does not run it.
    durationBox.addItemListener((e) -> applyDurationSelection());
  }

  @Override
  protected void onOk() {
    super.onOk();
    Sequence<ViewItem> selection = action.model.selection();
    ProgressDialog progress = new ProgressDialog(ownerWindow, Resources.getText("CreateReportDialog.ProgressMonitor.Title"));
    progress.setStringPainted(true);
    // The maximum equals the item count because the worker publishes once per item.
    progress.setMaximum(selection.size());
    progress.setText(Resources.getText("CreateReportDialog.ProgressMonitor.Labels.BuildingReport"));
    progress.show();
    // execute() runs the analysis off the event thread and returns at once; the worker finishes
    // the progress dialog when done.
    ReportWorker worker = new ReportWorker(this, selection, progress);
    worker.execute();
  }
}
