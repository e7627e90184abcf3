/*
 * Deletes a list of files in the background and reports progress. doInBackground deletes each
 * writable item and hands the deleted ones to the owning action's workspace. done finishes the
 * progress dialog and logs whatever was left.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.content.RegularFile;
import de.lanteno.swing.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

class DeleteItemsWorker extends SwingWorker<Void, RegularFile> {
    final List items;
    final ProgressDialog progress;
    private int count;
    private List<RegularFile> deleted = new ArrayList<>();
    final DeleteItemsActionImpl owner;

    DeleteItemsWorker(DeleteItemsActionImpl owner, List items, ProgressDialog progress) {
        this.owner = owner;
        this.items = items;
        this.progress = progress;
    }

    /**
     * the delete-files-callback
     */
    protected Void deleteItems() {
        try {
            for(Object o: items) {
                RegularFile item = (RegularFile)o;
                owner.log.debug("deleting {}", item);
                // An item that is not writable is skipped but still published, so progress counts
                // every visited item, not only the deleted ones.
                if (item.getModifiable().isWritable()) {
                    item.delete();
                    deleted.add(item);
                }
                publish(item);

            }
        } finally {
            // This runs even if a delete throws, so the workspace still removes the files deleted
            // before the failure.
            owner.log.debug("publishing deletions");
            owner.workspace.removeItems(deleted);
        }

        return null;
    }

    @Override
    protected void process(List list) {
        count += list.size();
        progress.setProgress(count);
    }

    @Override
    protected void done() {
        progress.finish();
        // This changes the caller's list: afterwards it holds only the items that were not
        // deleted. For example, with three items and one read-only, that one item is logged.
        items.removeAll(deleted);
        if (!items.isEmpty()) {
            owner.log.warn("Could not delete {}", items);
        }
    }

    @Override
    protected Void doInBackground() {
        return deleteItems();
    }
}
