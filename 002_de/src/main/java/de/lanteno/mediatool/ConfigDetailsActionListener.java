/*
 * Button listener that opens a resizable ConfigDetailsDialog, owned by the about dialog and titled
 * with the same text as the button.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.builder.DialogOption;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigDetailsActionListener implements ActionListener {
	
	final AboutDialog aboutDialog;
	
	ConfigDetailsActionListener(final AboutDialog aboutDialog) {
		this.aboutDialog = aboutDialog;
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Passing this lets the dialog reach the about dialog's versionInfo and settings.
		ConfigDetailsDialog dialog = new ConfigDetailsDialog(this, aboutDialog, Resources.getString("AboutDialog.Buttons.ConfigurationDetails"),
				DialogOption.RESIZABLE);
		dialog.showAndGetResult();
	}
}
