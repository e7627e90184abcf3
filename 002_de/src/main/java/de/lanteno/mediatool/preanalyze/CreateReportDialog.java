/*
 * Modal options dialog for the report: it lays out the option checkboxes and, on OK, starts a
 * ReportWorker over the action's current selection with a cancelable progress dialog. While it
 * computes, the worker reads durationBox and formatBox from this dialog. It also reaches the
 * logger and the parent window through the action and parentWindow fields, so these must stay set
 * for the worker's whole run.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JCheckBox;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class CreateReportDialog extends BaseDialog<Void> {

	JCheckBox durationBox;
	
	JCheckBox formatBox;
	
	final Window parentWindow;
	
	final CreateReportActionImpl action;
	
	CreateReportDialog(CreateReportActionImpl action, Window parent, String title,
			Dialog.ModalityType modalityType, DialogOption[] buttonOptions, Window parentWindow) {
		super(parent, title, modalityType, buttonOptions);
		
		this.action = action;
		this.parentWindow = parentWindow;
	}

	/**
	 * Ties the OK button to the duration option: unchecking durationBox disables OK and checking
	 * it again enables OK; the item listener added in layoutContent calls this on every change.
	 */
	private void defaultFlags() {
		setOkEnabled(durationBox.isSelected());
	}
	
	@Override
	protected void layoutContent(Container c) {
		setOkText(Resources.getString("CreateReportDialog.Buttons.CreateReport"));
		
		c.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(5)));
		// Each checkbox skips the first column and spans the rest of its row.
		final CC cc = new CC().skip(1).span();

		// global
		final JCheckBox fileSizeCheck = new JCheckBox(Resources.getString("CreateReportDialog.Lables.Filesize"));
		// The worker always gathers file size and file type, so these boxes are shown checked and
		// disabled.
		fileSizeCheck.setSelected(true);
		fileSizeCheck.setEnabled(false);
		c.add(fileSizeCheck, cc);
		
		final JCheckBox fileTypeCheck = new JCheckBox(Resources.getString("CreateReportDialog.Lables.Filetype"));
		fileTypeCheck.setSelected(true);
		fileTypeCheck.setEnabled(false);
		c.add(fileTypeCheck, cc);
		
		durationBox = new JCheckBox(Resources.getString("CreateReportDialog.Lables.Duration"));
		durationBox.setSelected(true);
		c.add(durationBox, cc);

		// media specific
		formatBox = new JCheckBox(Resources.getString("CreateReportDialog.Lables.FormatDetails"));
		formatBox.setSelected(true);
		c.add(formatBox, cc);

		durationBox.addItemListener(e -> defaultFlags());
	}

	@Override
	protected void onOk() {
		super.onOk();
		
		final Selection items = action.selection.selection();
		
		// progress monitor
		final ProgressDialog progressMonitor = new ProgressDialog(
				parentWindow,
				Resources.getString("CreateReportDialog.ProgressMonitor.Title"));
		
		// Cancel sets the flag that the worker checks before each file; a cancelled run returns
		// null and no report dialog opens.
		progressMonitor.setCancelable(true);
		
		// maximum is the number of items
		progressMonitor.setMaximum(items.size());
		
		// note shown in the monitor
		progressMonitor.setNote(Resources.getString("CreateReportDialog.ProgressMonitor.Labels.BuildingReport"));
		
		progressMonitor.show();

		// gather the statistics on a worker thread
		ReportWorker worker = new ReportWorker(this, items, progressMonitor);
		// execute runs computeStats off the event thread and returns at once, so onOk finishes
		// while the statistics are still being gathered.
		worker.execute();
	}
}
