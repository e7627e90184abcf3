package de.lanteno.mediatool.folders;

import com.google.common.collect.Lists;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.Listing;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Lists the selected folder of a {@link ResourceBrowser} in the background, its subfolders only
 * when the browser shows folders only, and puts the entries into the browser when done.
 */
class ListingWorker extends SwingWorker<Void, Void> {

    final ResourceBrowser browser;
    private final Folder folder;
    private final List<FsNode> listed = Lists.newArrayList();

    ListingWorker(final ResourceBrowser browser) {
        this.browser = browser;
        this.folder = browser.getSelectedFolder();
        browser.listingState.setValue(ListingState.LOADING);
    }

    @Override
    protected Void doInBackground() throws Exception {
        if (folder == null) {
            return null;
        }
        try (Listing<? extends FsNode> children = browser.isFoldersOnly() ? folder.listSubfolders() : folder.listEntries()) {
            for (FsNode entry : children) {
                if (!ResourceBrowser.isDotEntry(entry)) {
                    listed.add(entry);
                }
            }
        }
        return null;
    }

    @Override
    protected void done() {
        // A listing cancelled for a newer selection leaves the entries to that listing.
        if (isCancelled()) {
            return;
        }
        try {
            get();
            browser.entries.setAll(listed);
            browser.listingState.setValue(ListingState.READY);
        } catch (InterruptedException | ExecutionException e) {
            ResourceBrowser.logger.warn("Failed listing folder {}", folder, e);
            browser.entries.clear();
            browser.listingState.setValue(ListingState.ERROR);
        }
    }
}
