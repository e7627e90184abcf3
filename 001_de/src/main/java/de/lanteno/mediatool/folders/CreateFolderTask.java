/*
 * Creates the folder named in a NewFolderDialog2 on a worker thread, marking the browser's listing
 * state LOADING and then READY around it, and reloads the browser's entries once the work ends.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.content.Folder;

import javax.swing.SwingWorker;

class CreateFolderTask extends SwingWorker {

    final NewFolderDialog2 dialog;

    CreateFolderTask(final NewFolderDialog2 dialog) {
        this.dialog = dialog;
    }

    protected Folder createFolder() {
        dialog.browser.listingStateProperty().set(ListingState.LOADING);

        final Folder folder = dialog.getCreatedFolder();
        if (folder != null) {
            folder.create();
        }
        dialog.browser.listingStateProperty().set(ListingState.READY);
        return folder;
    }

    @Override
    protected void done() {
        // Runs on the event dispatch thread after doInBackground returns or throws.
        dialog.browser.reloadEntries();
    }

    @Override
    protected Object doInBackground() {
        return createFolder();
    }
}
