/*
 * Loads grid thumbnails for the items currently in view. Each request on the event thread cancels
 * the previous run, orders the visible items so those with a cached thumbnail come first, and
 * submits one task to a single-thread executor, so runs never overlap. The task fetches thumbnails
 * one by one, hands each to the event thread to set on the item and repaint its cell, and, when
 * its loop was not broken by a cancel, clears images of items no longer in view. pending, range
 * and runId carry state from one request to the next.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Stopwatch;

import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.mediatool.filter.VisibleRange;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.filter.ImageConverter;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.WindowUtils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbnailLoader {
    private MediaMetadataCache thumbnailer;
    /**
     * One worker thread, so a new run starts only after the previous task returns.
     */
    private ExecutorService executor;
    private Future pending;
    private VisibleRange range;
    /**
     * Counts requests; tasks read the field when they log, not the value at scheduling.
     */
    int runId;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public ThumbnailLoader(MediaMetadataCache thumbnailer) {
        this.thumbnailer = thumbnailer;
        executor = Executors.newSingleThreadExecutor();
    }

    private synchronized void cancelPending() {
        if (pending != null) {
            logger.debug("Canceling running thumbnail retrieval for {}", range);
            // cancel(false) does not interrupt; the running task notices by checking its own
            // future between items.
            pending.cancel(false);
            pending = null;
        }
    }

    private synchronized void setPending(Future future) {
        pending = future;
    }

    public void loadVisibleItems(BrowsePanel browser, boolean refresh) {
        ThreadChecks.assertEventDispatchThread();
        if (logger.isTraceEnabled()) {
            logger.trace("Thumbnail retrieval of visible thumbnails for {} requested", browser.getName());
        }
        // These early returns happen before cancelPending, so a run already in progress continues.
        if (!browser.isVisible() || browser.getViewMode() != ViewMode.GRID) {
            logger.debug("Ignoring retrieval request because mode is {}, visibility is {}", browser.getViewMode(), browser.isVisible());
            return;
        }

        VisibleRange newRange = browser.visibleRange();
        if (!newRange.isValid()) {
            logger.debug("Invalid range, aborting thumbnail retrieval {}", newRange);
            return;
        }

        range = newRange;
        cancelPending();
        runId++;
        logger.debug("Retrieving of visible thumbnails in range {}, refresh = {}, run id = {}", newRange, refresh, runId);
        Dimension imageSize = new Dimension(browser.gridView.getFixedCellWidth(), browser.gridView.getFixedCellHeight());
        List<ViewItem> items = new ArrayList<>();
        int cachedCandidates = 0;
        // order so that elements with an existing thumbnail in the cache are preponed.
        for (Integer index : newRange) {
            // newRange holds view indices; the panel fetches by view index.
            ViewItem item = browser.getItem(index);
            BufferedImage image = item.getCachedImage();
            // Box fitting keeps the aspect ratio, so an image fits when one side equals the box;
            // for a 160x120 cell a cached 160x90 image counts as current and is skipped.
            if (image != null && (image.getWidth() == imageSize.width || image.getHeight() == imageSize.height)) {
                logger.trace("Up-to-date image for {}, skipping", item.getName());
            } else {
                RegularFile fd = item.getDetails();
                boolean contains = false;
                try {
                    contains = thumbnailer.hasCachedThumbnail(fd, imageSize.width, imageSize.height, ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
                } catch (RuntimeException e) {
                    logger.warn("Error querying cached thumbnail availability", e);
                }
                if (contains) {
                    logger.trace("Cached thumbnail available for {}", item.getName());
                    // Cached items are inserted at the front in their visible order, others
                    // appended: visible A, B, C, D with B and C cached gives B, C, A, D.
                    items.add(cachedCandidates++, item);
                } else {
                    items.add(item);
                }
            }
        }

        logger.debug("Scheduling thumbnail retrieval run ({}) for {}", runId, items);

        // The task needs its own future to check for cancel, but that future exists only after
        // submit returns; before it is set the task sees null and keeps going.
        AtomicReference<Future> futureRef = new AtomicReference<>();
        // Thumbnails are extracted at the window's scale factor, e.g. a 160x120 cell at 1.5
        // requests 240x180.
        float scale = (float) WindowUtils.getScaleFactor(SwingUtilities.getWindowAncestor(browser));

        Future future = executor.submit(() -> {
            // With no items to load the task ends at once and no cleanup pass runs.
            if (!items.isEmpty()) {
                logger.debug("Executing thumbnail retrieval run ({}) for {}", runId, items);
                int processed = 0;
                for (ViewItem viewItem : items) {
                    Future currentFuture = futureRef.get();
                    if (currentFuture != null && currentFuture.isCancelled()) {
                        logger.debug("Aborting due to cancel before {}", viewItem.getName());
                        break;
                    }
                    try {
                        logger.trace("Retrieving thumbnail for {}", viewItem.getName());
                        MediaBuffer thumbnail = thumbnailer.getOrExtractThumbnail(
                                viewItem.getDetails(),
                                Math.round(imageSize.width * scale),
                                Math.round(imageSize.height * scale),
                                ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
                        logger.trace("Thumbnail for {} was retrieved as", viewItem.getName(), thumbnail);
                        // Item state and painting change only on the event thread; the buffer is
                        // released after conversion even if setting the image throws.
                        SwingUtilities.invokeLater(() -> {
                            logger.trace("Updating thumbnail for {}, image = {}, extraction run {}", viewItem.getName(), thumbnail, runId);
                            try {
                                viewItem.setImage(new ImageConverter().toImage(thumbnail), false, viewItem.getDetails().toUri());
                                viewItem.setHasTechnicalError(false);
                            } finally {
                                if (thumbnail != null) {
                                    thumbnail.release();
                                }
                            }
                            repaintItem(browser, viewItem);
                        });
                    } catch (Exception e) {
                        SwingUtilities.invokeLater(() -> {
                            logger.trace("Updating ui state after error for {}, extraction run {}", viewItem.getName(), runId);
                            viewItem.setHasTechnicalError(true);
                            repaintItem(browser, viewItem);
                        });
                    }
                    // Failures count as processed too, so only a break on cancel leaves processed
                    // below the item count.
                    processed++;
                }

                // clear ui state of invisible thumbnails
                if (items.size() <= processed) {
                    // The cleanup pass and the reset of pending run only when the loop went
                    // through every item.
                    SwingUtilities.invokeLater(() -> {
                        int tail = browser.gridView.getFirstVisibleIndex();
                        int head = browser.gridView.getLastVisibleIndex();
                        // A first visible index of -1 means no cell is visible, so nothing is
                        // cleared.
                        if (tail != -1) {
                            Stopwatch timer = Stopwatch.createStarted();
                            // contains view coords, as the panel's getItems lists the items
                            Set<Integer> allowed = new HashSet<>();
                            // Indices tail through head inclusive are kept; with cells 10 to 19
                            // visible among 50 items, the other 40 items have their images
                            // cleared.
                            for (int i = tail; i <= head; i++) {
                                allowed.add(i);
                            }

                            List<ViewItem> allItems = browser.getItems();
                            for (int i = 0; i < allItems.size(); i++) {
                                if (!allowed.contains(i)) {
                                    allItems.get(i).clearImage();
                                }
                            }

                            logger.debug("Set image states for {} items in {}, run id ({})", allItems.size(), timer, runId);
                        }
                    });
                    setPending(null);
                }
            }
        });
        // Set after submit, then stored as pending so the next request can cancel it.
        futureRef.set(future);
        setPending(future);
    }

    /**
     * Repaints only in grid mode, at the item's view index; null bounds mean there is no cell to
     * repaint.
     */
    private void repaintItem(BrowsePanel browser, ViewItem viewItem) {
        if (browser.getViewMode() == ViewMode.GRID) {
            // The index is looked up when the repaint runs, so it follows the item's position at
            // that time.
            int viewIndex = browser.indexOfItem(viewItem);
            Rectangle cellBounds = browser.gridView.getCellBounds(viewIndex, viewIndex);
            if (cellBounds != null) {
                logger.trace("Repainting for item {} in bounds {}", viewItem.getName(), cellBounds);
                browser.gridView.repaint(cellBounds);
            }
        }
    }
}
