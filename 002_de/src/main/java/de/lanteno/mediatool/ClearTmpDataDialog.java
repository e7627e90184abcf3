/*
 * Shows two checkboxes that choose whether the media cache and the index get cleared. Both flags
 * default to true, so both are cleared unless the user unticks one. On OK, a progress dialog
 * parented to the owner window is created, the base OK handling runs, and a ClearTmpDataWorker
 * starts. The worker reads the two flags and the action's services straight from this dialog.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

class ClearTmpDataDialog extends BaseDialog {

	boolean clearCache = true;
	boolean clearIndex = true;
	final ClearTmpDataAction action;

	ClearTmpDataDialog(ClearTmpDataAction action, Window owner, String title, DialogOption... options) {
		super(owner, title, options);
		this.action = action;
	}

	@Override
	protected void layoutContent(Container pane) {
		pane.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(5)));
		JCheckBox cleanUpDataBox = new JCheckBox(Resources.getString("ClearTmpDataAction.Dialog.Labels.ClearCache"));
		cleanUpDataBox.setSelected(clearCache);
		// Each change writes the box state into the flag, so the worker reads the user's choice
		// without touching the Swing components.
		cleanUpDataBox.addActionListener(e -> clearCache = cleanUpDataBox.isSelected());
		pane.add(cleanUpDataBox, "span");

		JCheckBox cleanUpCacheBox = new JCheckBox(Resources.getString("ClearTmpDataAction.Dialog.Labels.ClearIndex"));
		cleanUpCacheBox.setSelected(clearIndex);
		cleanUpCacheBox.addActionListener(e -> clearIndex = cleanUpCacheBox.isSelected());
		pane.add(cleanUpCacheBox, "newline,span");
	}

	private void defaultFlags() {
        super.onOk();
    }

	@Override
	public void onOk() {
		ProgressDialog progress = new ProgressDialog(
				getOwner(),
				Resources.getString("ClearTmpDataAction.ProgressDialog.Title")
		);
		// Base OK handling runs after the progress dialog is built but before it is shown.
		defaultFlags();

		progress.show();
		// The worker clears data in the background and finishes the progress dialog in its done
		// method.
		new ClearTmpDataWorker(this, progress).execute();
	}

}
