/*
 * Starts a pre-analysis run: it schedules a PreAnalyzer together with a PreAnalyzeListener that
 * share one descriptor holder, then blocks until the listener has registered the activity and
 * returns its descriptor, through which callers can follow the run.
 */
package de.lanteno.media.components.metadata.preanalyze;

import de.lanteno.base.Holder;
import de.lanteno.content.FsNode;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.proxystorage.ProxyStorageRegistry;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;

import jakarta.inject.Inject;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PreAnalyzeService {

    private final SchedulerService scheduler;
    private final EventBroker eventBus;
    private final MediaMetadataCache descriptorFactory;
    private final IndexControl provider;
    private final ProxyStorageRegistry activityRegistry;


    @Inject
    public PreAnalyzeService(SchedulerService scheduler, EventBroker eventBus, MediaMetadataCache descriptorFactory, IndexControl provider,
            ProxyStorageRegistry activityRegistry) {
        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.descriptorFactory = descriptorFactory;
        this.provider = provider;
        this.activityRegistry = activityRegistry;
    }


    public ActivityDescriptor analyze(Iterable<? extends FsNode> items, AnalyzeOptions options) {

        // Shared by PreAnalyzer and the listener; the listener fills it when the task reaches
        // WAITING.
        var descriptor = new Holder<ActivityDescriptor>();

        CountDownLatch registered = new CountDownLatch(1);

        Scheduler se = scheduler.getScheduler();
        se.submit(se.configure((Callable<Object>) new PreAnalyzer(descriptor, items, options, eventBus, descriptorFactory, provider, activityRegistry))
                .addListener(new PreAnalyzeListener(descriptor, registered, items, eventBus)).get());

        try {
            // Waits at most 60 seconds; the boolean result is ignored, so after a timeout the
            // method returns the holder's value even if the listener has not set it yet.
            registered.await(60, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            // Interruption is rethrown unchecked, wrapped with its cause.
            throw new IllegalStateException("PreAnalyze interrupted while waiting for activity registration", e);
        }

        return descriptor.get();
    }


}
