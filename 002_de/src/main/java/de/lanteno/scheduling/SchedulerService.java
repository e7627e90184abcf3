/*
 * Creates and starts a 100-thread scheduler on run, which is also the post-construct hook, and
 * stops it on dispose, the pre-destroy hook.
 */
package de.lanteno.scheduling;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import de.lanteno.base.Disposable;
import de.lanteno.base.ThrowingRunnable;

public class SchedulerService implements Disposable, ThrowingRunnable {

    private AtomicReference<Scheduler> schedulerRef = new AtomicReference<>();

    @Override
    @PostConstruct
    public void run() {
        Scheduler scheduler = SchedulerFactory.createWithThreads(100);
        scheduler.start();
        // A second run throws IllegalStateException and the reference keeps the first scheduler.
        if (!schedulerRef.compareAndSet(null, scheduler)) {
            throw new IllegalStateException("scheduler service alread initialized");
        }
    }

    public Scheduler getScheduler() {
        return schedulerRef.get();
    }

    @Override
    @PreDestroy
    public void dispose() {
        // Needs run to have stored a scheduler first, since get returns null until then.
        schedulerRef.get().stop();
    }

}
