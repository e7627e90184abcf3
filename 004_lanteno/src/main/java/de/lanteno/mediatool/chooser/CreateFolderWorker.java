/*
 * Creates a folder off the event thread for NewFolderDialog. createFolder marks the model LOADING,
 * creates the named folder if there is one, then marks it READY. done then reloads the entries so
 * the listing shows the new folder.
 */
package de.lanteno.mediatool.chooser;

import de.lanteno.content.Folder;

import javax.swing.SwingWorker;

class CreateFolderWorker extends SwingWorker {
	final NewFolderDialog dialog;

	CreateFolderWorker(NewFolderDialog source) {
		this.dialog = source;
	}

	protected Folder createFolder() {
		dialog.model.statusProperty().set(LoadState.LOADING);
		Folder result = dialog.createFolderResource();
		if (result != null) {
			result.create();
		}
		dialog.model.statusProperty().set(LoadState.READY);
		return result;
	}

	@Override
	protected void done() {
		dialog.model.reloadEntries();
	}

	@Override
	protected Object doInBackground() {
		return createFolder();
	}
}
