package de.lanteno.mediatool.filter;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.media.components.index.MediaItem;
import de.lanteno.media.components.index.Queries;
import de.lanteno.media.components.index.QueryBuilder;
import de.lanteno.swing.ProgressDialog;

/**
 * Loads every item of the model's library on a background thread and adds them to the model on
 * the EDT. The dialog (may be null) is finished and the latch released when loading ends, also on
 * failure.
 */
class BrowseModelLoader
extends SwingWorker<List<MediaItem>, Void>
{
	final BrowseModel    model;
	final ProgressDialog dialog;
	final Stopwatch      stopwatch;
	final CountDownLatch loadLatch;


	BrowseModelLoader(BrowseModel model, ProgressDialog dialog, Stopwatch stopwatch, CountDownLatch loadLatch)
	{
		this.model     = model;
		this.dialog    = dialog;
		this.stopwatch = stopwatch;
		this.loadLatch = loadLatch;
	}


	@Override
	protected List<MediaItem> doInBackground()
	{
		return (Lists.newArrayList(Iterables.filter(
				model.library.query(QueryBuilder.create(Queries.matchAll())), MediaItem.class)));
	}


	@Override
	protected void done()
	{
		try {
			model.addItems(model.toItems(get()));
			model.logger.debug("Loaded {} items of {} in {}", model.entries.size(), model.library, stopwatch);
		} catch (InterruptedException e) {
			model.logger.error("Interrupted while loading", e);
		} catch (ExecutionException e) {
			model.logger.error("Error loading {}", model.library, e.getCause());
		} finally {
			if (dialog != null) {
				dialog.finish();
			}
			loadLatch.countDown();
		}
	}
}
