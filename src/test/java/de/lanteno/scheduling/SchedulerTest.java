/*
 * Each test runs against a fresh SchedulerService that is started before it and disposed after it,
 * and submits work through the service's scheduler. The tests check that a value is handed back
 * and that cancelling a finished task changes nothing. They also check that shutdown with no tasks
 * terminates, that a periodic job stops after its run count, and that a taken permit keeps a run
 * waiting, whether given per job or added to the scheduler.
 */
package de.lanteno.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scheduler that SchedulerService starts, as the transcoder and the other jobs use it.
 */
class SchedulerTest {

    private final SchedulerService service = new SchedulerService();
    private Scheduler scheduler;

    @BeforeEach
    void start() {
        service.run();
        scheduler = service.getScheduler();
    }

    @AfterEach
    void stop() {
        service.dispose();
    }

    @Test
    void submittedTaskRunsAndHandsBackItsValue() throws Exception {
        assertTrue(scheduler.isRunning());
        // 6 * 7 gives 42, and the state after get must be FINISHED.
        Task<Integer> task = scheduler.submit(() -> 6 * 7);
        assertEquals(42, task.get(5, TimeUnit.SECONDS));
        assertEquals(ExecutionState.FINISHED, task.getSchedule());
    }

    @Test
    void cancellingAFinishedTaskKeepsItsValue() throws Exception {
        Task<Integer> task = scheduler.submit(() -> 6 * 7);
        assertEquals(42, task.get(5, TimeUnit.SECONDS));
        // cancel returns false on a task that has already finished, and get still returns 42.
        assertFalse(task.cancel(true));
        assertEquals(42, task.get(5, TimeUnit.SECONDS));
    }

    @Test
    void shutdownWithNoWorkerLeftTerminates() throws Exception {
        scheduler.shutdown();
        assertTrue(scheduler.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    void periodicJobRunsItsRunCountThenFinishes() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch finished = new CountDownLatch(1);
        // A 10 ms period with a run count of 3 must give exactly three runs, and the latch counts
        // down when the job state becomes FINISHED.
        scheduler.submit(scheduler.configure(() -> { runs.incrementAndGet(); })
                .period(10, TimeUnit.MILLISECONDS)
                .runCount(3)
                .addListener(new StateListener<Void>() {
                    @Override
                    public void onStateChanged(Task<Void> task, ExecutionState oldState, ExecutionState newState) {
                    }

                    @Override
                    public void onJobStateChanged(TaskState oldState, TaskState newState) {
                        if (newState == TaskState.FINISHED) {
                            finished.countDown();
                        }
                    }
                })
                .get());
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(3, runs.get());
    }

    @Test
    void runWaitsWhileItsConcurrencyLimitIsTaken() throws Exception {
        CountingPermit limit = new CountingPermit(1);
        // The test takes the only permit first, so the task cannot get one and must stay WAITING.
        assertTrue(limit.tryAcquire());
        AtomicInteger runs = new AtomicInteger();
        Task<Void> task = scheduler.submit(scheduler.configure(() -> { runs.incrementAndGet(); }).setConcurrency(limit).get());
        // 200 ms gives the scheduler time to start the run if it ignored the limit.
        Thread.sleep(200);
        assertEquals(ExecutionState.WAITING, task.getSchedule());
        assertEquals(0, runs.get());
        // stopping the scheduler now hands back the run that never got its permit
        assertEquals(Collections.singletonList(task), Lists.newArrayList(scheduler.getTasks()));
    }

    @Test
    void newJobGetsEveryGeneralConstraint() throws Exception {
        CountingPermit taken = new CountingPermit(1);
        assertTrue(taken.tryAcquire());
        // Both permits are added as scheduler-wide constraints. One free permit is not enough,
        // because the taken one still blocks a job that gets both.
        scheduler.addListener(taken);
        scheduler.addListener(new CountingPermit(1));
        AtomicInteger runs = new AtomicInteger();
        // The job is configured with no constraint of its own, so only the ones added to the
        // scheduler can hold it back.
        Task<Void> task = scheduler.submit(scheduler.configure(() -> { runs.incrementAndGet(); }).get());
        Thread.sleep(200);
        assertEquals(ExecutionState.WAITING, task.getSchedule());
        assertEquals(0, runs.get());
    }
}
