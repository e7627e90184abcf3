/*
 * Runs one analysis pass over a group of files as a scheduled callable. It counts the files up
 * front, then wraps each one in an ItemAnalysisTask and runs them all in a ForkJoinPool sized by
 * the options, blocking until every task returns. The tasks share a cancel check, which looks at
 * the pool state and the activity's task state, and a progress callback that advances an atomic
 * counter and posts percentages on the event bus. The activity sits in a holder that the listener
 * fills when the task enters WAITING, so until then no progress is posted.
 */
package de.lanteno.media.components.analysis;

import com.google.common.base.Stopwatch;

import de.lanteno.base.Holder;
import de.lanteno.events.bus.EventBus;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.activity.Activity;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.scheduling.TaskState;

import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalysisRunner implements Callable {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final Holder<Activity> activity;
    private final Iterable<RegularFile> items;
    private final AnalysisOptions options;
    private final EventBus progress;
    private final MetaDataCache store;
    private final IndexControl jobs;

    /**
     * Kept as a double so that count / itemCount is floating-point division rather than integer
     * division.
     */
    final double itemCount;
    private final AtomicInteger processedCount = new AtomicInteger(0);


    public AnalysisRunner(@Nonnull Holder<Activity> activity,
                          @Nonnull Iterable<RegularFile> items,
                          @Nonnull AnalysisOptions options,
                          @Nonnull EventBus progress,
                          @Nonnull MetaDataCache store,
                          @Nonnull IndexControl jobs ) {
        this.activity = activity;
        this.items = items;
        this.options = options;
        this.progress = progress;
        this.store = store;
        this.jobs = jobs;

        // Walks the whole iterable once to count it; analyzeAll walks it again, so items must be
        // iterable more than once.
        itemCount = StreamSupport.stream(items.spliterator(), true).count();
    }

    private void reportProgress() {
        if(activity.get() == null) return;

        // Incremented atomically because the pool's worker threads report concurrently.
        long progressCount = processedCount.addAndGet(1);
        // For example, after the 3rd of 4 files it posts 3 / 4.0 * 100 = 75.0.
        progress.post(ActivityEvents.progress(activity.get().getId(), progressCount / itemCount * 100) );
    }

    public Void analyzeAll() {

        Stopwatch stopwatch = Stopwatch.createStarted();

        Holder<ForkJoinPool> poolHolder = new Holder<>();

        try {
            ForkJoinPool pool = new ForkJoinPool(options.getParallelism());
            poolHolder.set(pool);

            // Re-evaluated by each task when it starts and by keyframe callbacks, so a cancel
            // request stops work that has not yet begun or is still extracting keyframes.
            Supplier<Boolean> gotCancelRequest = () ->  ((poolHolder.get() != null && poolHolder.get().isTerminated()) ||
                                                         (activity.get() != null && TaskState.CANCEL_REQUESTED.equals(activity.get().getTask().getState()) ));

            // invokeAll blocks until every task has finished, so the elapsed time logged below
            // covers the whole pass.
            pool.invokeAll(StreamSupport.stream(items.spliterator(), true)
                                        .map(item -> new ItemAnalysisTask(item, gotCancelRequest, this::reportProgress, options, store, jobs))
                                        .collect(Collectors.toList())
            );

        } finally {
            // Shut down in finally so worker threads are released even if invokeAll throws; the
            // check covers the case where pool creation itself failed.
            if(poolHolder.get() != null) {
                poolHolder.get().shutdown();
            }
        }

        log.debug("Analyzed {} items in {} ms", processedCount.get(), stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        return null;
    }


    @Override
    public Object call() {
        return analyzeAll();
    }
}
