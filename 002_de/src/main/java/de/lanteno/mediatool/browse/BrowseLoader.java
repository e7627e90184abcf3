/*
 * Runs a match-all query against the model's library on a SwingWorker background thread, then
 * converts the hits to view items and appends them to the model. The progress dialog is closed
 * first. The latch is counted down and the model's loadLatch is cleared whatever the outcome, so
 * threads blocked in awaitLoading resume even when loading fails.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.BrowseModel;
import de.lanteno.mediatool.filter.ViewItem;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import de.lanteno.media.components.index.Criterion;
import de.lanteno.media.components.index.MediaItem;
import de.lanteno.media.components.index.Queries;
import de.lanteno.media.components.index.QueryBuilder;
import de.lanteno.media.components.index.SearchResults;
import de.lanteno.swing.ProgressDialog;

/**
 * Loads the initial items of a BrowseModel in the background.
 */
public class BrowseLoader extends SwingWorker<SearchResults, Void> {
    final BrowseModel model;
    final ProgressDialog dialog;
    final Stopwatch stopwatch;
    final CountDownLatch latch;
    public BrowseLoader(BrowseModel model, ProgressDialog dialog, Stopwatch stopwatch, CountDownLatch latch) {
        this.model = model;
        this.dialog = dialog;
        this.stopwatch = stopwatch;
        this.latch = latch;
    }

    protected SearchResults loadItems() {
        // A single match-all criterion makes the query return every entry in the library.
        return model.library.query(QueryBuilder.create(new Criterion[] { Queries.matchAll() }));
    }

    @Override
    protected void done()
    {
        if (dialog != null) {
            dialog.finish();
        }

        try {
            // done() runs on the event thread after doInBackground has finished, so get() does not
            // wait here; a failure in the query surfaces as ExecutionException.
            SearchResults results = get();
            // Only MediaItem hits are kept before they are turned into view items.
            Iterable<ViewItem> items = model.toItems(Iterables.filter(results, MediaItem.class));
            model.addItems(items);
            model.logger.debug("Refreshing browse model finished for {} in {} ({} items)", model.library, stopwatch, results.getNumHits());

            model.logger.debug("Refreshed browse model: " + results.getNumHits());
        }
        catch (InterruptedException e) {
            model.logger.error("Unexpected interrupted exception", e);
        }
        catch (ExecutionException e) {
            model.logger.error("Error loading model data", e);
        }
        finally {
            // The finally block always reaches this, so with the count-one latch that refresh
            // passes in, a waiter is released after both successful and failed loads.
            latch.countDown();
            model.loadLatch = null;
        }
    }

    @Override
    protected SearchResults doInBackground() {
        return loadItems();
    }

}
