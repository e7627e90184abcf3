package de.lanteno.swing;

import javax.swing.Timer;

/**
 * Runs a task on the event dispatch thread once a delay has passed since it was last scheduled.
 * Scheduling again before then restarts the delay; with a maximum delay the task runs at the
 * latest that long after the first schedule of a burst.
 */
public class DelayedTimerTask {

    private final Runnable task;
    private final int maxDelay;
    private final Timer timer;
    private long firstScheduled = -1;

    public DelayedTimerTask(Runnable task, int delay) {
        this(task, delay, -1);
    }

    public DelayedTimerTask(Runnable task, int delay, int maxDelay) {
        this.task = task;
        this.maxDelay = maxDelay;
        this.timer = new Timer(delay, e -> run());
        this.timer.setRepeats(false);
    }

    /** (Re)starts the delay. */
    public void schedule() {
        long now = System.currentTimeMillis();
        if (firstScheduled < 0) {
            firstScheduled = now;
        }
        if (maxDelay >= 0 && timer.isRunning() && now - firstScheduled >= maxDelay) {
            // the burst has lasted the maximum delay: let the pending run happen
            return;
        }
        timer.restart();
    }

    /** Restarts the delay and returns the timer behind it. */
    public Timer getTimer() {
        schedule();
        return timer;
    }

    /** Drops a pending run. */
    public void cancel() {
        timer.stop();
        firstScheduled = -1;
    }

    /** Runs the task now, dropping a pending run. */
    public void run() {
        cancel();
        task.run();
    }
}
