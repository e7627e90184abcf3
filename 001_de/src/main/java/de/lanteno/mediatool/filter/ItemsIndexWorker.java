/*
 * Indexes a given set of paths off the event dispatch thread: doInBackground calls indexItems,
 * which passes each path in turn with IndexingMode.NORMAL, the depth, argument and field sets to
 * the volume provider. An exception from any path ends the loop, leaving later paths unindexed;
 * done then calls get() on the event dispatch thread and logs the cause together with the items.
 */
package de.lanteno.mediatool.filter;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.VolumeProvider;

class ItemsIndexWorker
extends SwingWorker<Void, Void>
{
    final Iterable<FsPath> items;
    final VolumeProvider           library;
    final int                        depth;
    final Object          argument;
    final MetadataType[]             fieldSets;
    final BrowsePanel      browser;


    ItemsIndexWorker(
            BrowsePanel browser,
            final Iterable<FsPath> items,
            final VolumeProvider library,
            final int depth,
            final Object argument,
            final MetadataType[] fieldSets)
    {
        super();

        this.browser   = browser;
        this.items     = items;
        this.library    = library;
        this.depth      = depth;
        this.argument   = argument;
        this.fieldSets  = fieldSets;
    }


    protected Void indexItems()
    {
        BrowsePanel.LOG.debug("updating index for items {} of {}",
            items, browser.browseModel.getLibrary().getName());

        // items is iterated on the worker thread, so it must not be changed by others until the
        // worker finishes.
        for (FsPath p : items) {
            library.indexItem(
                    p, IndexingMode.NORMAL, depth, argument, fieldSets);
        }

        return (null);
    }


    @Override
    protected void done()
    {
        try {
            get();
        } catch (InterruptedException e) {
            BrowsePanel.LOG.error("Unexpectedly interrupted", e);
        } catch (ExecutionException e) {
            BrowsePanel.LOG.error("Error indexing items " + items, e.getCause());
        }
    }


    @Override
    protected Void doInBackground()
    {
        return (indexItems());
    }
}
