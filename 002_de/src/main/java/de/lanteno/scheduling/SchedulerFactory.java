/*
 * Static factories returning DefaultScheduler instances; createWithThreads passes the count for
 * both thread parameters.
 */
package de.lanteno.scheduling;

import java.util.concurrent.TimeUnit;

public class SchedulerFactory {
	
    public static Scheduler createSingleThreaded() {
        return new de.lanteno.scheduling.impl.DefaultScheduler(1, 1, 30, TimeUnit.SECONDS);
    }

    public static Scheduler createWithThreads(int threads) {
        return new de.lanteno.scheduling.impl.DefaultScheduler(threads, threads, 30, TimeUnit.SECONDS);
    }

    /**
     * Returned unstarted; its SchedulerTaskListener starts it when any task becomes SCHEDULED and
     * stops it when any task reaches FINISHED.
     */
    public static Scheduler createWithListener() {
        de.lanteno.scheduling.impl.DefaultScheduler scheduler = new de.lanteno.scheduling.impl.DefaultScheduler(1, 1, 0, TimeUnit.MILLISECONDS);
        scheduler.addTransitionListener(new SchedulerTaskListener(scheduler));
        return scheduler;
    }

}
