/*
 * Starts a pre-analysis in the background and returns its Activity. preAnalyze creates a new
 * scheduler and registers a PreAnalyzer as the work, with a PreAnalyzeTask listening to its state.
 * It then schedules the work and waits on a latch that the task counts down once it has built the
 * Activity. The Activity passes from the task to the caller through a shared Holder.
 */
package de.lanteno.media.components.preanalyze;

import de.lanteno.events.bus.EventBus;
import de.lanteno.base.Holder;
import de.lanteno.resource.Entry;
import de.lanteno.media.components.activity.Activity;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.proxy.ActivityFactory;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.registration.Registration;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class PreAnalyzeService {

    private final SchedulerFactory scheduler;

    private final EventBus eventBus;

    private final MetadataCache itemFactory;

    private final ProviderRegistry resourceProvider;

    private final ActivityFactory activityRegistry;


    @Inject
    public PreAnalyzeService(SchedulerFactory scheduler, EventBus eventBus,
            MetadataCache itemFactory,
            ProviderRegistry resourceProvider,
            ActivityFactory activityRegistry) {

        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.itemFactory = itemFactory;
        this.resourceProvider = resourceProvider;
        this.activityRegistry = activityRegistry;
    }


    public Activity preAnalyze(Iterable<? extends Entry> items,
            AnalysisOptions options) {

        Holder<Activity> activityHolder = new Holder<>();

        CountDownLatch ready = new CountDownLatch(1);

        // Each call gets its own scheduler.
        Scheduler sched = scheduler.newScheduler();

        Registration reg = (Registration) sched
            .prepare(new PreAnalyzer(activityHolder, items, options, eventBus,
                    itemFactory,
                    resourceProvider, activityRegistry))
            .withListener(new PreAnalyzeTask(activityHolder, ready, items, eventBus))
            .get();

        sched.schedule(reg);

        try {
            // The await result is ignored. After 60 seconds without registration, the method
            // returns whatever the holder then contains, possibly null.
            ready.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Interruption surfaces as IllegalStateException with the InterruptedException as its
            // cause.
            throw new IllegalStateException(
                    "PreAnalyze interrupted while waiting for activity registration",
                    e);
        }

        return activityHolder.get();
    }
}
