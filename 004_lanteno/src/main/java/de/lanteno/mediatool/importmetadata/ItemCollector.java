/*
 * A ResourceVisitor that walks a folder tree and appends visible file media items to a list
 * supplied by the caller. Hidden folders and folders whose names start with a dot are skipped
 * together with their contents.
 */
package de.lanteno.mediatool.importmetadata;

import de.lanteno.resources.MediaItem;
import de.lanteno.content.Folder;
import de.lanteno.resources.ResourceVisitor;
import de.lanteno.resources.VisitResult;

import java.util.List;

// collects the visible media items found below a location
class ItemCollector extends ResourceVisitor
{
    final List collected;
    final ImportMetadataModel model;

    ItemCollector(final ImportMetadataModel model, final List collected)
    {
        this.model = model;
        this.collected = collected;
    }

    @Override
    public VisitResult visitLocation(final Folder location)
    {
        // Returning SKIP means none of this folder's contents are visited.
        if (location.isHidden() || location.getName()
            .startsWith(".")) {
            return VisitResult.SKIP;
        }

        return super.visitLocation(location);
    }

    @Override
    public VisitResult visitItem(final MediaItem item)
    {
        // Only files that are neither hidden nor dot-named are added. The walk continues either
        // way.
        if (item.isFile() && !item.isHidden() && !item.getName()
            .startsWith(".")) {
            collected.add(item);
        }

        return super.visitItem(item);
    }
}
