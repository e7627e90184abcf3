/*
 * Keeps a named group's job list and a paused flag under one lock, so jobs added to a paused group
 * are paused too. Adding or removing a job updates the list under the lock and then notifies group
 * listeners outside it. The listener list is copy-on-write, so listeners may be added or removed
 * while a notification loops. getJobs hands out a snapshot, and pause and resume forward to every
 * current job before setting the flag.
 */
package de.lanteno.scheduling.impl;

import de.lanteno.base.Checks;
import de.lanteno.scheduling.Job;
import de.lanteno.scheduling.JobGroup;
import de.lanteno.scheduling.JobGroupConfig;
import de.lanteno.scheduling.TaskListener;
import de.lanteno.scheduling.SchedulerHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class JobGroupImpl implements JobGroup {

	/**
	 * Guards jobs and paused; the listener list and config do not rely on it.
	 */
	private final Lock lock = new ReentrantLock();

	private final List<Job<?>> jobs = new ArrayList<>();

	private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();

	private final String name;

	private final JobGroupConfig config;

	private boolean paused = false;

	JobGroupImpl(String name) {
		Checks.checkNotNullOrEmpty(name, "no group name given");
		this.config = JobGroupConfig.createDefault();
		this.name = name;
	}

	void addJob(Job<?> job) {
		Lock lock = this.lock;
		lock.lock();
		try {
			jobs.add(job);
			// Read under the same lock that pause() holds, so a job added while the group is being
			// paused cannot miss the pause.
			if (paused) {
				job.pause();
			}
		} finally {
			lock.unlock();
		}

		// Called after unlocking, so listener code never runs while the lock is held.
		notifyJobAdded(job);
	}

	void removeJob(Job<?> job) {
		Lock lock = this.lock;
		lock.lock();
		try {
			// List.remove drops only the first equal entry, so a job added twice remains once.
			jobs.remove(job);
		} finally {
			lock.unlock();
		}
		notifyJobRemoved(job);
	}

	private void notifyJobRemoved(Job<?> job) {
		for (TaskListener listener : listeners) {
			listener.jobRemoved(job);
		}
	}

	private void notifyJobAdded(Job<?> job) {
		for (TaskListener listener : listeners) {
			listener.jobAdded(job);
		}
	}

	@Override
	public void addGroupListener(TaskListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeGroupListener(TaskListener listener) {
		listeners.remove(listener);
	}

	@Override
	public JobGroupConfig getConfig() {
		return config;
	}

	@Override
	public Iterable<Job<?>> getJobs() {
		Lock lock = this.lock;
		lock.lock();
		try {
			// The copy is taken under the lock, so callers can iterate it without holding the lock
			// or seeing later changes.
			return new ArrayList<Job<?>>(jobs);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean pause() {
		Lock lock = this.lock;
		lock.lock();
		try {
			for (Job j : jobs)
				j.pause();
			paused = true;
		} finally {
			lock.unlock();
		}
		// Returns the new flag value, so pause always reports true, whatever each job's own pause
		// returned.
		return paused;
	}

	@Override
	public boolean resume() {
		Lock lock = this.lock;
		lock.lock();
		try {
			for (Job j : jobs)
				j.resume();
			paused = false;
		} finally {
			lock.unlock();
		}
		// Likewise always false after resume.
		return paused;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public SchedulerHandle toHandle() {
		return getConfig();
	}

}
