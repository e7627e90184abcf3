package de.lanteno.scheduling.impl;

import de.lanteno.scheduling.SchedulerState;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The worker pool of a SchedulerImpl. Its queue hands out a run only after the run acquired its
 * constraints; they are released here once the run has executed, and the run leaves the
 * scheduler's set of known runs. When the pool has terminated the scheduler becomes TERMINATED.
 */
class SchedulerExecutor extends ThreadPoolExecutor {

	private final SchedulerImpl scheduler;

	SchedulerExecutor(SchedulerImpl scheduler, int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
		this.scheduler = scheduler;
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		ScheduledTask<?> run = (ScheduledTask<?>) r;
		run.release();
		scheduler.lock.lock();
		try {
			scheduler.runs.remove(run);
		} finally {
			scheduler.lock.unlock();
		}
	}

	@Override
	protected void terminated() {
		super.terminated();
		scheduler.lock.lock();
		try {
			scheduler.transitionToShutdown();
			scheduler.switchState(SchedulerState.SHUTDOWN, SchedulerState.TERMINATED);
			scheduler.terminated.signalAll();
		} finally {
			scheduler.lock.unlock();
		}
	}
}
