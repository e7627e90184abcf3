/*
 * Options dialog for the statistics run, opened by FileSystemStatsAction. buildContent adds four
 * check boxes, the first three pre-selected, relabels OK as Start and keeps it enabled only while
 * the file-count, access-time or I/O box is ticked. onOk opens a progress dialog on the parent
 * window and starts a FileSystemStatsWorker with this dialog, whose check-box fields are
 * package-visible.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Layouts;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ContentDialog;
import de.lanteno.swing.dialog.DialogOption;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class FileSystemStatsDialog extends ContentDialog<Void> {

	JCheckBox countFilesBox;
	JCheckBox accessTimesBox;
	JCheckBox ioBox;
	JCheckBox metadataBox;
	/**
	 * Holds the parent window argument, not the owner given to the superclass; the progress dialog
	 * and worker use it.
	 */
	final Window owner;
	final FileSystemStatsAction action;

	FileSystemStatsDialog(FileSystemStatsAction action, Window owner, String title, Dialog.ModalityType modality, DialogOption[] options, Window parent) {
		super(owner, title, modality, options);
		this.owner = parent;
		this.action = action;
	}

	@Override
	protected void buildContent(Container c) {
		c.setLayout(new MigLayout(Layouts.defaultLayout(), Layouts.columns(5)));
		// Each box spans the remaining columns, so it takes a row of its own.
		CC wrap = new CC().span();
		countFilesBox = new JCheckBox(Resources.getMessage("Navigator.FileSystemStatsDialog.Labels.ComputeFileCount"));
		countFilesBox.setSelected(true);
		c.add(countFilesBox, wrap);

		accessTimesBox = new JCheckBox(Resources.getMessage("Navigator.FileSystemStatsDialog.Labels.TestFileAccessTimes"));
		accessTimesBox.setSelected(true);
		c.add(accessTimesBox, wrap);

		// The label names full I/O performance in development mode and write performance
		// otherwise, matching runBenchmark, which reads only in development mode.
		ioBox = new JCheckBox(MediaTool.isDevelopmentMode()
			? Resources.getMessage("Navigator.FileSystemStatsDialog.Labels.IOPerformance")
			: Resources.getMessage("Navigator.FileSystemStatsDialog.Labels.WritePerformance"));
		ioBox.setSelected(true);
		c.add(ioBox, wrap);

		metadataBox = new JCheckBox(Resources.getMessage("Navigator.FileSystemStatsDialog.Labels.FileMetadata"));
		metadataBox.setSelected(false);
		c.add(metadataBox, wrap);

		setOkText(Resources.getMessage("Navigator.FileSystemStatsDialog.Buttons.Start"));

		// start is only possible while at least one of the first three checks is selected
		ActionListener buttonActivator = e -> {
			if (!countFilesBox.isSelected() && !accessTimesBox.isSelected() && !ioBox.isSelected()) {
				okButton.setEnabled(false);
			} else {
				okButton.setEnabled(true);
			}
		};

		countFilesBox.addActionListener(buttonActivator);
		accessTimesBox.addActionListener(buttonActivator);
		ioBox.addActionListener(buttonActivator);
		metadataBox.addActionListener(buttonActivator);
	}

	@Override
	protected void onOk() {
		super.onOk();
		// The progress dialog is shown before the worker starts, and the worker receives it.
		ProgressDialog progress =
			new ProgressDialog(owner,
				Resources.getMessage("Navigator.FileSystemStatsDialog.ProgressMonitor.ComputingStats"));
		progress.show();
		new FileSystemStatsWorker(this, progress, owner).execute();
	}
}
