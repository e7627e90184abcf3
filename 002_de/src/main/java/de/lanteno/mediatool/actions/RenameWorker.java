/*
 * Runs the batch rename off the event thread. The renamer receives the source items' files, the
 * settings, the contexts and publish as its per-file callback, so each published batch advances
 * the progress dialog by its size. done closes the progress dialog and reports any failure.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import javax.swing.SwingWorker;

class RenameWorker extends SwingWorker<Void, RegularFile> {
    final List<SourceItem> items;
    final RenameSettings settings;
    final Set types;
    final ProgressDialog progress;
    final Window window;
    final DefaultRenameAction owner;

    RenameWorker(DefaultRenameAction owner, List<SourceItem> items, RenameSettings settings, Set types, ProgressDialog progress, Window window)
    {

        this.owner = owner;
        this.items = items;
        this.settings = settings;
        this.types = types;
        this.progress = progress;
        this.window = window;
    }

    /**
     * the rename-files-callback
     */
    protected Void renameItems() {
        owner.renamer.renameAll(items.stream().map(SourceItem::getItem), settings, types,this::publish);

        return null;
    }

    @Override
    protected void process(List list) {
        progress.increment(list.size());
    }

    @Override
    protected void done() {
        progress.finish();
        try {
            get();
        } catch (Exception e) {
            ErrorDialogs.showError(owner.selectionProvider, window, e);
        }
    }

    @Override
    protected Void doInBackground() {
        return renameItems();
    }
}
