package de.lanteno.mediatool.transcoding;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class SavePresetAction extends AbstractAction {
	final TranscodingDialog owner;

	SavePresetAction(TranscodingDialog o, String name) {
		super(name);
		owner = o;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A custom preset (it has an id) is saved over its own file and the dialog moves on to it;
		// a built-in one is flagged always added and saved under a new name.
		if (owner.savedPreset.getId() != null) {
			owner.presetManager.savePreset(owner.workingPreset,
					owner.modified);
			owner.advancePreset();
			owner.refreshTitle();
			owner.updateSaveEnabled();
		} else {
			owner.workingPreset.setAlwaysAdded(true);
			owner.showSavePresetDialog();
		}
	}
}
