/*
 * Modal options dialog that lets the user choose which statistics to compute and then starts the
 * run. buildContent adds four check boxes, three of them preselected, and keeps Start enabled
 * while at least one of file count, access times or I/O is checked. onOk calls the base handler,
 * shows a progress dialog, and hands this dialog and the progress dialog to a FileSystemStatsTask.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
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

@SuppressWarnings(value = "Duplicates")
class FileSystemStatsDialog extends ButtonDialog<Void>
{
	final DisplayActions action;
	final Window owner;

	JCheckBox countFilesBox;
	JCheckBox testAccessBox;
	JCheckBox ioBox;
	JCheckBox metadataBox;

	FileSystemStatsDialog(DisplayActions action, Window owner, String title, Dialog.ModalityType modalityType, ButtonType[] buttonTypes, Window parent)
	{
		super(owner, title, modalityType, buttonTypes);
		this.action = action;
		// owner holds the parent argument, not the owner passed to the superclass. It becomes the
		// owner of the progress dialog.
		this.owner = parent;
	}

	@Override
	protected void buildContent(Container container)
	{
		MigLayout mig = new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(5));
		container.setLayout(mig);

		CC cc = new CC().span();

		countFilesBox = new JCheckBox(Resources.getText("Navigator.FileSystemStatsDialog.Labels.ComputeFileCount"));
		countFilesBox.setSelected(true);
		container.add(countFilesBox, cc);

		testAccessBox = new JCheckBox(Resources.getText("Navigator.FileSystemStatsDialog.Labels.TestFileAccessTimes"));
		testAccessBox.setSelected(true);
		container.add(testAccessBox, cc);

		ioBox = new JCheckBox(Resources.getText(MediaTool.getPeer() ? "Navigator.FileSystemStatsDialog.Labels.IOPerformance" : "Navigator.FileSystemStatsDialog.Labels.WritePerformance"));
		ioBox.setSelected(true);
		container.add(ioBox, cc);

		metadataBox = new JCheckBox(Resources.getText("Navigator.FileSystemStatsDialog.Labels.FileMetadata"));
		metadataBox.setSelected(false);
		container.add(metadataBox, cc);

		setOkText(Resources.getText("Navigator.FileSystemStatsDialog.Buttons.Start"));

		// The metadata box alone cannot enable Start. Its listener still runs this check, which
		// ignores the metadata box's state.
		ActionListener disableStart = e -> {
			if (!countFilesBox.isSelected() && !testAccessBox.isSelected() && !ioBox.isSelected())
			{
				okButton.setEnabled(false);
			}
			else
			{
				okButton.setEnabled(true);
			}
		};

		countFilesBox.addActionListener(disableStart);
		testAccessBox.addActionListener(disableStart);
		ioBox.addActionListener(disableStart);
		metadataBox.addActionListener(disableStart);
	}

	@Override
	protected void onOk()
	{
		super.onOk();

		ProgressDialog progressDialog = new ProgressDialog(
				owner,
				Resources.getText("Navigator.FileSystemStatsDialog.ProgressMonitor.ComputingStats")
		);
		progressDialog.show();

		// The task receives this dialog, with its check boxes, and the progress dialog created
		// just above.
		new FileSystemStatsTask(this, progressDialog).execute();
	}
}
