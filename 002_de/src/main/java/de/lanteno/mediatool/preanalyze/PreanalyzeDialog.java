/*
 * Lets the user choose which pre-analysis steps to run on the current selection, then starts them.
 * Two checkboxes, both ticked at first, decide whether technical metadata and thumbnails are
 * produced. The worker reads these checkboxes while it runs, so they are where those choices are
 * stored. Pressing OK opens a progress dialog sized to the selection and hands the selection and
 * both dialogs to a background worker.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JCheckBox;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class PreanalyzeDialog extends de.lanteno.swing.builder.BaseDialog<Void> {

	JCheckBox technicalMetaBox;
	JCheckBox thumbnailBox;
	/**
	 * Supplies the selection, logger, analyzer and application that the worker uses.
	 */
	final PreanalyzeActionImpl view;
	/**
	 * Owner of the progress dialog and of any error dialog the worker shows, kept apart from the
	 * parent given to the base dialog.
	 */
	final Window parentWindow;

	PreanalyzeDialog(PreanalyzeActionImpl view, Window parent, String title, Dialog.ModalityType modality,
			DialogOption[] options, Window parentWindow) {
		super(parent, title, modality, options);
		this.view = view;
		this.parentWindow = parentWindow;
	}

	/**
	 * Runs on every checkbox change, so OK is disabled exactly when both steps are unticked and
	 * there would be nothing to start.
	 */
	private void defaultFlags() {
		setOkEnabled(technicalMetaBox.isSelected() || thumbnailBox.isSelected());
	}

	@Override
	protected void layoutContent(Container contentPanel) {
		contentPanel.setLayout(
				new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(5)));
		// Each checkbox leaves the first layout cell empty and spans the rest of its row.
		CC cc = new CC().skip(1).span();

		setOkText("PreanalyzeDialog.Buttons.Start");

		technicalMetaBox = new JCheckBox(Resources.getString("PreanalyzeDialog.Labels.TechnicalMetaData"));
		technicalMetaBox.setSelected(true);
		contentPanel.add(technicalMetaBox, cc);
		technicalMetaBox.addItemListener(e -> defaultFlags());

		thumbnailBox = new JCheckBox(Resources.getString("PreanalyzeDialog.Labels.Thumbnail"));
		thumbnailBox.setSelected(true);
		contentPanel.add(thumbnailBox, cc);
		thumbnailBox.addItemListener(e -> defaultFlags());
	}

	@Override
	protected void onOk() {
		super.onOk();

		Selection selection = view.selection.selection();

		ProgressDialog progressDialog = new ProgressDialog(parentWindow,
				Resources.getString("PreanalyzeDialog.ProgressDialog.Title"));
		progressDialog.setIndeterminate(true);
		// The number of selected files is the upper bound for the worker's running count of
		// published files.
		progressDialog.setMaximum(selection.size());
		progressDialog.setMessage(Resources.getString("PreanalyzeDialog.ProgressDialog.Title"));
		progressDialog.show();

		new PreanalyzeWorker(this, selection, progressDialog).execute();
	}
}
