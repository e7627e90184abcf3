/*
 * Tree visitor that collects metadata files into a list the caller supplies. A file is kept only
 * if its parent folder is named exactly .LP_Store and its name ends in .lpmd. Folders that cannot
 * be entered are logged through the owner's logger and skipped.
 */
package de.lanteno.mediatool.actions.danglingmetadata;

import de.lanteno.content.RegularFile;
import de.lanteno.content.SimpleVisitor;
import de.lanteno.content.VisitResult;

import java.io.IOException;
import java.util.ArrayList;

class DanglingItemCollector extends SimpleVisitor {
    /**
     * Shared with the caller, which reads it after the traversal; this visitor only appends to it.
     */
    final ArrayList items;
    final DanglingMetadataExportAction owner;

    DanglingItemCollector(DanglingMetadataExportAction owner, ArrayList items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public VisitResult visitError(IOException ioe) {
        owner.log.error("Could not enter folder to collect dangling metadata.", ioe);
        // SKIP lets the traversal go on past the unreadable folder instead of aborting the whole
        // collection.
        return VisitResult.SKIP;
    }

    @Override
    public VisitResult visitFile(RegularFile item) {
        if (item.getParent() == null) {
            owner.log.trace("parent null, skipping item");
            return VisitResult.SKIP;
        }
        // String.matches must match the whole name, so "x.LP_Store" or ".lp_store" are rejected
        // and only ".LP_Store" passes.
        if (!item.getParent().getName().matches("\\.LP_Store")) {
            owner.log.trace("parent not .LP_Store, skipping item");
            return VisitResult.SKIP;
        }
        // Also a whole-name match and case-sensitive: "clip.mov.lpmd" passes, "clip.LPMD" does
        // not.
        if (!item.getName().matches(".*\\.lpmd")) {
            owner.log.trace("no .lpmd item, skipping.");
            return VisitResult.SKIP;
        }
        items.add(item);
        return VisitResult.CONTINUE;
    }
}
