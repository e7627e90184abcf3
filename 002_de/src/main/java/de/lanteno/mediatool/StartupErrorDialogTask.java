/*
 * Shows a startup error message and then ends the process.
 */
package de.lanteno.mediatool;

import javax.swing.JOptionPane;

final class StartupErrorDialogTask implements Runnable {

	final String message;

	StartupErrorDialogTask(String message) {
		this.message = message;
	}

	@Override
	public void run() {
		JOptionPane.showMessageDialog(null, message, Resources.getString("StartupErrorDialog.Title"), JOptionPane.ERROR_MESSAGE);
		// Exit status 1 is set only after the dialog is closed, because showMessageDialog blocks
		// until then.
		System.exit(1);
	}
}
