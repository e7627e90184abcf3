/*
 * Runs the scheduled body of a pre-analysis. It expands the given entries into a deduplicated set
 * of media items, sums their sizes as the progress total, then runs one ItemAnalysis per item on a
 * ForkJoinPool sized by the options. Each ItemAnalysis sends size-weighted increments to
 * reportProgress. reportProgress accumulates them and posts a percentage on the bus for the
 * activity in the shared Holder. Cancellation is read from that activity's scheduler handle.
 */
package de.lanteno.media.components.preanalyze;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AtomicDouble;

import de.lanteno.events.bus.EventBus;
import de.lanteno.base.CacheRecord;
import de.lanteno.base.Holder;
import de.lanteno.resource.Directory;
import de.lanteno.resource.Entry;
import de.lanteno.resource.MediaItem;
import de.lanteno.resource.CloseableIterable;
import de.lanteno.diagnostics.Diagnostics;
import de.lanteno.media.components.activity.Activity;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.proxy.ActivityFactory;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.scheduling.SchedulerState;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreAnalyzer implements Callable {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final Holder<Activity> activityHolder;

    private final Iterable<? extends Entry> items;

    private final AnalysisOptions options;

    private final EventBus eventBus;

    private final MetadataCache itemFactory;

    private final ProviderRegistry resourceProvider;

    final ActivityFactory exclusionFilter;

    /**
     * Sum of the collected item sizes and the denominator for percentages. execute writes it once,
     * before any ItemAnalysis runs.
     */
    double totalItems;

    /**
     * Shared by all worker threads. AtomicDouble keeps concurrent additions from being lost.
     */
    private final AtomicDouble progress = new AtomicDouble(0);


    public PreAnalyzer(@Nonnull Holder<Activity> activityHolder,
            @Nonnull Iterable<? extends Entry> items,
            @Nonnull AnalysisOptions options, @Nonnull EventBus eventBus,
            @Nonnull MetadataCache itemFactory,
            @Nonnull ProviderRegistry resourceProvider,
            @Nonnull ActivityFactory exclusionFilter) {

        this.activityHolder = activityHolder;
        this.items = items;
        this.options = options;
        this.eventBus = eventBus;
        this.itemFactory = itemFactory;
        this.resourceProvider = resourceProvider;
        this.exclusionFilter = exclusionFilter;
    }


    /**
     * Increments reported before the activity exists are dropped, not stored for later.
     */
    private Void reportProgress(double inc) {

        if (activityHolder.get() == null) {
            // no activity registered yet
            return null;
        }

        double actualProg = progress.addAndGet(inc);
        // For example, a total of 2000 with 500 accumulated gives 25 percent.
        double relativeProgress = actualProg / totalItems * 100;
        eventBus.post(
                ActivityEvents.progressEvent(activityHolder.get().getId(), relativeProgress));
        return null;
    }


    public Void execute() {

        Stopwatch stopwatch = Stopwatch.createStarted();

        CacheRecord<Set<MediaItem>, Long> result =
                collectItems(this.items, options.isCollectAll());
        Set<MediaItem> collectedItems = result.first;
        this.totalItems = result.second;

        log.debug("Collection took {}ms. {} total items collected.",
                stopwatch.elapsed(TimeUnit.MILLISECONDS), totalItems);

        // Posts an initial 0 percent before any item runs.
        reportProgress(0);

        Holder<ForkJoinPool> poolHolder = new Holder<>();

        try {

            ForkJoinPool pool = new ForkJoinPool(options.parallelism());
            poolHolder.set(pool);

            // we are cancelled as soon as a cancel was requested for the activity
            Supplier<Boolean> cancelSupplier = () -> {
                // Evaluated on every call, so a cancel requested after the run starts is seen by
                // items that have not yet begun.
                return activityHolder.get() != null && SchedulerState.CANCEL_REQUESTED
                    .equals(activityHolder.get().getHandle().getState());
            };

            // invokeAll blocks until every ItemAnalysis has finished, and the results are
            // discarded. The parallel stream only builds the task list. The raw Collection cast is
            // needed because ItemAnalysis implements raw Callable.
            pool.invokeAll((Collection)
                    collectedItems.parallelStream().map(
                                    item ->
                                            new ItemAnalysis(item, cancelSupplier, this::reportProgress, options,
                                                    itemFactory, resourceProvider, eventBus, exclusionFilter))
                            .collect(Collectors.toList()));

        } catch (Exception e) {
            // Any exception from creating the pool or from invokeAll is logged here, and execution
            // continues to the summary log.
            log.error("Pre analyze threw InterruptedException", e);

        } finally {
            if (poolHolder.get() != null) {
                // invokeAll has returned by this point unless the pool failed, so shutdown only
                // releases the worker threads.
                poolHolder.get().shutdown();
            }
        }

        log.debug("Analyzed {} items in {} ms", collectedItems.size(),
                stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));

        return null;
    }


    @Nonnull
    private CacheRecord<Set<MediaItem>, Long> collectItems(
            Iterable<? extends Entry> items, boolean collectAll) {

        // The HashSet removes duplicates, so an item listed directly and again inside a folder
        // adds its size only once.
        Set<MediaItem> allItems = Sets.newHashSet();
        AtomicLong totalSize = new AtomicLong(0l);

        for (Entry ab : items) {

            if (ab instanceof Directory) {

                Supplier<Set<MediaItem>> c = null;

                // With collectAll, the folder is walked with a FolderCollector; otherwise only its
                // direct items are listed.
                if (collectAll) {
                    c = () -> collectAllFolderItems((Directory) ab);
                } else {
                    c = () -> collectFolderItems((Directory) ab);
                }

                // Only items newly added to the set add their size.
                c.get().forEach(item -> {
                    if (allItems.add(item)) {
                        try {
                            totalSize.addAndGet(item.getSize());
                        } catch (IOException e) {
                            log.warn(
                                    "Could not read item size. Progress might be inaccurate. item: {}",
                                    Diagnostics.describe(item), e);
                        }
                    }
                });

            } else if (ab instanceof MediaItem) {

                MediaItem item = (MediaItem) ab;
                // Directly given items pass the same readable, hidden and exclusion checks that
                // collectFolderItems applies.
                if (isAnalyzable(ab) && !isHidden(ab)
                    && !exclusionFilter.isExcluded(item)) {
                    if (allItems.add(item)) {
                        try {
                            totalSize.addAndGet(item.getSize());
                        } catch (IOException e) {
                            log.warn(
                                    "Could not read item size. Progress might be inaccurate. item: {}",
                                    Diagnostics.describe(item), e);
                        }
                    }
                }

            } else {
                // Any other Entry type aborts collection, and with it execute, through this
                // exception.
                throw new IllegalStateException("resource not supported");
            }
        }

        // Returns an unmodifiable copy of the items together with their size total.
        return CacheRecord.of(Set.copyOf(allItems), totalSize.get());
    }


    @Nonnull
    private Set<MediaItem> collectFolderItems(Directory folder) {

        AtomicLong folderSize = new AtomicLong(0l);

        // The filter is applied during listing. Try-with-resources closes the iterable after
        // ImmutableSet has copied it.
        try (CloseableIterable<MediaItem> fit = folder.listItems(item ->
                isAnalyzable(item) && !isHidden(item) && !exclusionFilter
                    .isExcluded(item))) {
            return ImmutableSet.copyOf(fit);

        } catch (IOException e) {
            log.error("Could not collect items of folder {}", Diagnostics.describe(folder),
                    e);
        }
        // If listing fails, the folder contributes no items.
        return Set.of();
    }


    @Nonnull
    private Set<MediaItem> collectAllFolderItems(Directory folder) {

        Set<MediaItem> result = Sets.newHashSet();

        try {
            folder.walk(new FolderCollector(this, result));
        } catch (IOException e) {
            log.error("Could not collect all items of folder {}",
                    Diagnostics.describe(folder), e);
        }
        // Items gathered before a walk failure are kept and returned.
        return result;
    }


    private boolean isAnalyzable(Entry ab) {
        return ab != null && ab.isReadable();
    }


    private boolean isHidden(Entry ab) {
        // Names starting with a dot count as hidden even when the entry does not report itself as
        // hidden.
        return ab.isHidden() || ab.getName().startsWith(".");
    }


    @Override
    public Object call() {

        return execute();
    }

}
