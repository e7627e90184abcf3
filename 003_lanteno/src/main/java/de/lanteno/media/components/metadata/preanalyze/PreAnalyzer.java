/*
 * Runs one pre-analysis job: it first collects the distinct regular files reachable from the given
 * nodes, skipping symlinks, names starting with a dot and files that already have proxies, and
 * sums their sizes. It then analyzes each file with an ItemAnalyzer in a ForkJoinPool of the
 * configured parallelism. ItemAnalyzers report progress in bytes through reportProgress, which
 * accumulates them and publishes the percentage of the summed size for the activity in the shared
 * holder; the holder also drives cancellation.
 */
package de.lanteno.media.components.metadata.preanalyze;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AtomicDouble;

import de.lanteno.base.Holder;
import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.SimpleVisitor;
import de.lanteno.content.VisitResult;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.proxystorage.ProxyStorageRegistry;
import de.lanteno.scheduling.ExecutionState;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreAnalyzer implements Callable {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final Holder<ActivityDescriptor> activityHolder;
    private final Iterable<? extends FsNode> items;
    private final AnalyzeOptions options;
    private final EventBroker eventBus;
    private final MediaMetadataCache sourceFactory;
    private final IndexControl provider;
    private final ProxyStorageRegistry activityRegistry;

    /**
     * Holds the summed byte size of the collected files, not a count; it is the denominator of
     * every published percentage.
     */
    double totalItems;

    /**
     * Atomic because ItemAnalyzers on several pool threads add to it at once.
     */
    private final AtomicDouble progress = new AtomicDouble(0);


    public PreAnalyzer(@Nonnull Holder<ActivityDescriptor> activityHolder, @Nonnull Iterable<? extends FsNode> items,
            @Nonnull AnalyzeOptions options, @Nonnull EventBroker eventBus, @Nonnull MediaMetadataCache sourceFactory, @Nonnull IndexControl provider, @Nonnull ProxyStorageRegistry activityRegistry) {
        this.activityHolder = activityHolder;
        this.items = items;
        this.options = options;
        this.eventBus = eventBus;
        this.sourceFactory = sourceFactory;
        this.provider = provider;
        this.activityRegistry = activityRegistry;
    }


    /**
     * Returns Void so the method fits the Function<Double, Void> that ItemAnalyzer takes. Deltas
     * are dropped while no descriptor is registered. Example: a total of 4,000,000 bytes with
     * 1,000,000 accumulated publishes 25.
     */
    private Void reportProgress(double delta) {

        if (activityHolder.get() == null)
            return null;

        var newValue = progress.addAndGet(delta);

        var event = ActivityEventFactory.progress(activityHolder.get().getId(), (newValue / totalItems) * 100);

        eventBus.publish(event);

        return null;
    }


    public Void analyzeAll() {

        Stopwatch sw = Stopwatch.createStarted();

        // isCollectMetadata selects recursive collection of folder contents.
        var collectionResult = collectItems(items, options.isCollectMetadata());
        var uniqueItems = collectionResult.first;
        totalItems = collectionResult.second.longValue();

        logger.debug("Collection took {}ms. {} total items collected.", sw.elapsed(TimeUnit.MILLISECONDS), totalItems);

        // Publishes 0 percent before the first item starts, if the activity is already registered.
        reportProgress(0);

        // Kept in a holder so the finally block shuts the pool down only if it was created.
        Holder<ForkJoinPool> pool = new Holder();

        try {

            ForkJoinPool p = new ForkJoinPool(options.getParallelism());
            pool.setValue(p);

            // True once the descriptor exists and its job's schedule equals CANCEL_REQUESTED; each
            // ItemAnalyzer polls it.
            Supplier<Boolean> cancelled = () -> {
                return this.activityHolder.get() != null && ExecutionState.CANCEL_REQUESTED.equals(this.activityHolder.get().getJob().getSchedule());
            };

            // invokeAll blocks until every ItemAnalyzer has finished, so the timing logged below
            // covers the whole run.
            p.invokeAll((Collection) uniqueItems.parallelStream().map(i -> {
                return new ItemAnalyzer(i, cancelled, this::reportProgress, options, sourceFactory, provider, eventBus, this.activityRegistry);
            }).collect(Collectors.toList()));
        }
        catch (Exception e) {
            // Any exception ends the run with a log entry; the pool is still shut down below.
            logger.error("Pre analyze threw InterruptedException", e);
        }
        finally {

            if (pool.get() != null)
                pool.get().shutdown();
        }
        logger.debug("Analyzed {} items in {} ms", uniqueItems.size(), sw.stop().elapsed(TimeUnit.MILLISECONDS));
        return null;
    }


    @Nonnull
    private Pair<Set<RegularFile>, Long> collectItems(Iterable<? extends FsNode> items, boolean includeSubfolders) {

        Set<RegularFile> uniqueItems = Sets.newHashSet();
        AtomicLong totalSize = new AtomicLong(0);

        // Collect all items from the resources
        items.forEach(resource -> {

            if (resource.isFile()) {

                if (isEligible(resource) && !isExcluded(resource)) {
                    var item = FsNode.toFile(resource);
                    // hasProxies is checked first so files with proxies are neither sized nor
                    // analyzed; the size is added only when add reports a new file.
                    if (!activityRegistry.hasProxies(item) && uniqueItems.add(item)) {
                        try {
                            totalSize.addAndGet(item.getSize());
                        }
                        catch (ResourceException e) {
                            logger.warn("Could not read item size. Progress might be inaccurate. item: {}", ObjectLabels.label(item), e);
                        }
                    }
                }
            }
            else if (resource.isDirectory()) {

                // Folder contents are already filtered by the collect methods, so here they are
                // only deduplicated and sized.
                Set<RegularFile> children = includeSubfolders ? collectFolderRecursive(FsNode.toDirectory(resource)) : collectFolder(FsNode.toDirectory(resource));

                children.forEach(item -> {
                    if (uniqueItems.add(item)) {
                        try {
                            totalSize.addAndGet(item.getSize());
                        }
                        catch (ResourceException e) {
                            logger.warn("Could not read item size. Progress might be inaccurate. item: {}", ObjectLabels.label(item), e);
                        }
                    }
                });
            }
            else {
                throw new IllegalStateException("resource not supported");
            }
        });

        return Pair.of(Set.copyOf(uniqueItems), totalSize.get());
    }


    @Nonnull
    private Set<RegularFile> collectFolder(Folder folder) {

        AtomicLong totalSize = new AtomicLong(0);

        try (var files = folder.filterFiles(entry -> {
            return isEligible(entry) && !isExcluded(entry) && !activityRegistry.hasProxies(entry);
        })) {

            return ImmutableSet.copyOf(files);
        }
        catch (ResourceException e) {
            logger.error("Could not collect items of folder {}", ObjectLabels.label(folder), e);
            return Set.of();
        }
    }


    @Nonnull
    private Set<RegularFile> collectFolderRecursive(Folder folder) {

        Set<RegularFile> collected = Sets.newHashSet();

        try {
            folder.accept(new SimpleVisitor() {

                @Override
                public VisitResult visitFile(RegularFile file) {

                    if (!isEligible(file) || isExcluded(file)) {
                        return VisitResult.SKIP;
                    }

                    if (activityRegistry.hasProxies(file)) {
                        return VisitResult.SKIP;
                    }

                    collected.add(file);
                    return super.visitFile(file);
                }


                @Override
                public VisitResult visitFolder(Folder fldr) {
                    // Excluded folders return SKIP instead of going through the default
                    // visitFolder handling.
                    if (fldr == null || isExcluded(fldr)) {
                        return VisitResult.SKIP;
                    }

                    return super.visitFolder(fldr);
                }
            });
        }
        catch (ResourceException e) {

            logger.error("Could not collect all items of folder {}", ObjectLabels.label(folder), e);
        }

        return collected;
    }


    private boolean isEligible(FsNode f) {

        if (f == null)
            return false;

        return f.isFile();
    }


    /**
     * Symlinks and hidden names such as ".cache" are excluded, for files and folders alike.
     */
    private boolean isExcluded(FsNode f) {

        return f.isSymlink() || f.getName().startsWith(".");
    }


    @Override
    public Object call() {
        return analyzeAll();
    }

}
