/*
 * Runs one folder indexing request off the event dispatch thread: doInBackground calls
 * indexFolder, which passes the stored path, mode, recursion flag, depth, argument and field sets
 * to the volume provider. done runs afterwards on the event dispatch thread and only surfaces
 * failures, logging the cause of an ExecutionException with the folder path.
 */
package de.lanteno.mediatool.filter;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.VolumeProvider;

class FolderIndexWorker
extends SwingWorker<Void, Void>
{
	final VolumeProvider         library;
	final FsPath                 path;
	final boolean                  recursive;
	final IndexingMode indexMode;
	final int                      depth;
	final Object        argument;
	/**
	 * The array is read later on the worker thread, so its contents must not change after
	 * construction.
	 */
	final MetadataType[]           fieldSets;
    final BrowsePanel browser;


    FolderIndexWorker(
            BrowsePanel browser,
            final VolumeProvider library,
            final FsPath path,
            final boolean recursive,
            final IndexingMode im,
            final int depth,
            final Object argument,
            final MetadataType[] fieldSets)
    {
        super();

        this.browser = browser;
        this.library    = library;
        this.path       = path;
        this.recursive  = recursive;
        this.indexMode  = im;
        this.depth      = depth;
        this.argument   = argument;
        this.fieldSets  = fieldSets;
    }


    protected Void indexFolder()
    {
        BrowsePanel.LOG.debug("updating index for {}:{}, recursive = {}",
                library.getName(), path, recursive);

        library.indexFolder(path, indexMode, recursive, true, depth, argument, fieldSets);

        return (null);
    }


    @Override
    protected void done()
    {
        // get() rethrows what indexFolder threw, wrapped in ExecutionException; without this call
        // a failure would pass unnoticed.
        try {
            get();
        } catch (InterruptedException e) {
            BrowsePanel.LOG.error("Unexpectedly interrupted", e);
        } catch (ExecutionException e) {
            BrowsePanel.LOG.error("Error indexing folder " + path, e.getCause());
        }
    }


    @Override
    protected Void doInBackground()
    {
        return (indexFolder());
    }
}
