package de.lanteno.mediatool.actions.danglingmetadata;

import de.lanteno.vfs.FileItem;
import de.lanteno.vfs.TreeWalker;
import de.lanteno.vfs.WalkResult;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Collects only files whose whole name ends in .lpmd and whose parent folder is named exactly
 * .LP_Store, because matches() tests the entire string.
 */
class DanglingItemCollector extends TreeWalker {
    final ArrayList items;
    final DanglingMetadataExportAction owner;

    DanglingItemCollector(DanglingMetadataExportAction owner, ArrayList items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public WalkResult onError(IOException ioe) {
        owner.log.error("Could not enter folder to collect dangling metadata.", ioe);
        // A folder that cannot be entered is logged and skipped, so one bad folder does not end
        // the search.
        return WalkResult.SKIP;
    }

    @Override
    public WalkResult visitFile(FileItem item) {
        if (item.getParent() == null) {
            owner.log.trace("parent null, skipping item");
            return WalkResult.SKIP;
        }
        if (!item.getParent().getName().matches("\\.LP_Store")) {
            owner.log.trace("parent not .LP_Store, skipping item");
            return WalkResult.SKIP;
        }
        if (!item.getName().matches(".*\\.lpmd")) {
            owner.log.trace("no .lpmd item, skipping.");
            return WalkResult.SKIP;
        }
        items.add(item);
        return WalkResult.CONTINUE;
    }
}
