/*
 * Samples memory figures once a second into a view model. run starts a single-thread schedule.
 * Each sample copies the platform memory bean's figures into the model and then stores a value
 * from the metadata cache in it. stop ends the schedule for good, while start and refresh do
 * nothing.
 */
package de.lanteno.mediatool.debug;

import com.google.common.base.Preconditions;

import de.lanteno.base.ThrowingTask;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.model.MemoryUsageViewModel;
import de.lanteno.ui.ComponentLifecycle;

import java.lang.management.ManagementFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class MemoryMonitor implements ThrowingTask, ComponentLifecycle {

    private final MemoryUsageViewModel memoryBean;

    private final ScheduledExecutorService scheduler;

    private final MediaMetadataCache statusSource;

    @Inject
    public MemoryMonitor(MediaMetadataCache statusSource) {
        this.statusSource = statusSource;
        this.memoryBean = new MemoryUsageViewModel(ManagementFactory.getMemoryMXBean());
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void run() {
        Preconditions.checkNotNull(memoryBean);
        // The first sample runs at once, then one each second. If a sample throws, all later
        // samples are cancelled, as with any fixed-rate task.
        scheduler.scheduleAtFixedRate(this::sample, 0, 1, TimeUnit.SECONDS);
    }

    MemoryUsageViewModel getMemoryBean() {
        return memoryBean;
    }

    private void sample() {
        memoryBean.update(ManagementFactory.getMemoryMXBean());
        memoryBean.setUsedBytes(statusSource.getLastDetectionNanos());
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // After shutdownNow the executor rejects new tasks, so run cannot restart sampling.
        scheduler.shutdownNow();
    }

    @Override
    public void refresh() {
    }
}
