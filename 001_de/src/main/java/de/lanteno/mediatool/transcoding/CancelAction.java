/*
 * Swing action that, when performed, asks its owning TranscodingDialog to show the save-preset
 * dialog and holds no other state.
 */
package de.lanteno.mediatool.transcoding;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelAction extends AbstractAction {
	final TranscodingDialog owner;

	CancelAction(TranscodingDialog o, String name) {
		super(name);
		owner = o;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.showSavePresetDialog();
	}
}
