/*
 * Progress dialog for the installer download. Its cancel action cancels the download worker with
 * interruption and then runs the base dialog's cancel handling.
 */
package de.lanteno.mediatool.update;

import java.awt.Window;

import javax.swing.SwingWorker;

class InstallerDownloadDialog extends DownloadProgressDialog {

	final UpdateInfo update;
	final SwingWorker worker;
	final UpdateChecker owner;

	InstallerDownloadDialog(UpdateChecker owner, Window parent, String keyBase, UpdateInfo update,
			SwingWorker worker) {
		super(parent, keyBase);
		this.owner = owner;
		this.update = update;
		this.worker = worker;
	}

	@Override
	protected void onCancel() {
		UpdateChecker.logger.debug("Cancelling installer download for build {}", update.getVersion().getVersionString());

		// cancel the download worker
		worker.cancel(true);

		// The base cancel handling runs only after the worker has been told to stop.
		super.onCancel();
	}
}
