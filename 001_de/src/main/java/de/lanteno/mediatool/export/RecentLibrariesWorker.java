package de.lanteno.mediatool.export;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Looks for recently created Final Cut Pro X libraries off the event thread. When done, the
 * stored library history and the libraries found fill the dialog's location list, most recent
 * first and in front of the status entries, which no longer show the search as running.
 */
class RecentLibrariesWorker extends SwingWorker<ArrayList<File>, Void> {
	final ExportDialogModel dialog;

	RecentLibrariesWorker(ExportDialogModel dialog) {
		this.dialog = dialog;
	}

	@Override
	protected ArrayList<File> doInBackground() {
		return dialog.findRecentFolders(new ArrayList<>(dialog.libraryHistory));
	}

	@Override
	protected void done() {
		List<File> libraries = new ArrayList<>(dialog.libraryHistory);
		try {
			libraries.addAll(get());
		} catch (Exception e) {
			dialog.getLogger().warn("Searching recent libraries failed", e);
		}
		dialog.locations.remove(LocationStatus.INDEXING);
		int index = 0;
		for (File library : libraries) {
			if (!dialog.locations.contains(library)) {
				dialog.locations.add(index++, library);
			}
		}
	}
}
