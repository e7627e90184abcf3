/*
 * Keeps the sample info dialog's edit mode in step with the combo box. SaveEditsWorker reads that
 * mode when the edits are saved.
 */
package de.lanteno.mediatool.sampledb;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

class EditModeListener implements ItemListener {

	final JComboBox editModeBox;
	final SampleInfoDialog dialog;

	EditModeListener(SampleInfoDialog dialog, JComboBox editModeBox) {
		this.dialog = dialog;
		this.editModeBox = editModeBox;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		dialog.editMode = (EditMode) editModeBox.getSelectedItem();
		dialog.log.debug("setting edit mode to " + dialog.editMode);
	}
}
