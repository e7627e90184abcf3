/*
 * Document listener for the save-preset name field that re-checks the trimmed name against the
 * owner's preset manager on every edit.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.listener.DocumentAdapter;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

@SuppressWarnings("serial")
class PresetNameListener extends DocumentAdapter {
	final JTextField nameField;
	final SavePresetDialog dialog;

	PresetNameListener(SavePresetDialog o, JTextField nameField) {
		dialog = o;
		this.nameField = nameField;
	}

	@Override
	protected void documentChanged(DocumentEvent e) {
		String newName = nameField.getText().trim();
		// A name counts as free only when no stored preset has it. OK is enabled only then, and
		// presetName keeps the last free name while a taken one shows a warning.
		boolean unique = dialog.owner.presetManager.getPreset(newName) == null;
		dialog.setOkEnabled(unique);
		dialog.clearMessage();
		if (unique) {
			dialog.presetName = newName;
			dialog.owner.logger.debug("setting preset name to {}", dialog.presetName);
		} else {

			dialog.setMessage(Resources.getString(
					"TranscodingDialog.SavePresetDialog.Messages.AlreadyExists"));
		}
	}
}
