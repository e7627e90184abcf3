/*
 * Schedules jobs on a thread pool whose work queue is a DelayedTaskQueue. A job goes from
 * configure() through submit, which attaches matching constraints and one adapter per
 * SchedulerListener, records the job, calls prepare() and queues its first run via submitRun. One
 * ReentrantLock guards the job and run sets and the state. The state changes only in switchState,
 * which notifies listeners before and after. Groups, constraints and listeners live in concurrent
 * collections that are read without that lock.
 */
package de.lanteno.scheduling.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import de.lanteno.base.Checks;
import de.lanteno.progress.ProgressTask;
import de.lanteno.scheduling.Configurer;
import de.lanteno.scheduling.Constraint;
import de.lanteno.scheduling.Job;
import de.lanteno.scheduling.JobGroup;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerListener;
import de.lanteno.scheduling.SchedulerState;
import de.lanteno.scheduling.SingleTaskConstraint;
import de.lanteno.scheduling.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple periodic scheduler implementation.
 * 
 */
public class SchedulerImpl implements Scheduler {
	final Logger log = LoggerFactory.getLogger(getClass().getName());
	// GuardedBy lock
	private final Set<Job<?>> jobs = new HashSet<Job<?>>();
	// ThreadSafe
	private final Set<JobGroup> groups = new CopyOnWriteArraySet<JobGroup>();
	/**
	 * All runs the scheduler currently knows about. GuardedBy: lock
	 */
	final Set<Task<?>> runs = new HashSet<Task<?>>();
	/**
	 * Copy-on-write, so firing events iterates over a snapshot even while listeners are added or
	 * removed.
	 */
	private final CopyOnWriteArrayList<SchedulerListener> listeners = new CopyOnWriteArrayList<>();
	final ReentrantLock lock = new ReentrantLock();

	/**
	 * Signalled only by isShutdown after its state switch.
	 */
	final Condition stateChanged = lock.newCondition();
	final Condition terminated = lock.newCondition();
	/** ThreadSafe */
	private final Map<Constraint, Predicate<Job<?>>> constraints = new ConcurrentHashMap<Constraint, Predicate<Job<?>>>();
	private final ThreadPoolExecutor executor;
	// guarded by lock
	private SchedulerState state = SchedulerState.STOPPED;

	public SchedulerImpl(final int corePoolSize, final int maximumPoolSize,
			final long keepAliveTime, final TimeUnit unit) {
		executor = new SchedulerExecutor(this, corePoolSize, maximumPoolSize,
				keepAliveTime, unit, new DelayedTaskQueue(),
				createThreadFactory());
		// Core threads may time out, letting an idle pool shrink to zero; submitRun prestarts a
		// core thread whenever the pool is below core size.
		executor.allowCoreThreadTimeOut(true);
	}

	private static ThreadFactory createThreadFactory() {
		return new NumberedThreadFactory();
	}

	@Override
	public boolean addListener(final SchedulerListener listener) {
		return listeners.add(listener);
	}

	@Override
	public Configurer<Void> configure(final Runnable runnable) {
		return new RunScheduleConfigurer<Void>(runnable, this);
	}

	@Override
	public <V> Configurer<V> configure(final Runnable runnable, final V value) {
		return new RunScheduleConfigurer<V>(runnable, value, this);
	}

	@Override
	public <V> Configurer<V> configure(final Callable<V> runnable) {
		return new RunScheduleConfigurer<V>(runnable, this);
	}

	@Override
	public <V> Configurer<V> configure(final ProgressTask<V> runnable) {
		return new RunScheduleConfigurer<V>(runnable, this);
	}

	@Override
	public Collection<JobGroup> getAllGroups() {
		// Returns a copy, so callers cannot change the registered groups through it.
		return new HashSet<>(groups);
	}

	@Override
	public Collection<JobGroup> findGroups(final Predicate<JobGroup> predicate) {
		// Filtering the copy-on-write set iterates over a snapshot, so no lock is needed.
		final Iterable<JobGroup> filter = Iterables.filter(groups, predicate);
		final HashSet<JobGroup> newSet = new HashSet<>();
		for (final JobGroup item : filter) {
			newSet.add(item);
		}
		return newSet;
	}

	@Override
	public Collection<Job<?>> getAllJobs() {
		lock.lock();
		try {
			// Copied under the lock because jobs is a plain HashSet.
			return new HashSet<>(jobs);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Collection<Job<?>> findJobs(final Predicate<Job<?>> predicate) {
		lock.lock();
		try {
			final Iterable<Job<?>> filter = Iterables.filter(jobs, predicate);
			final Set<Job<?>> newSet = new HashSet<>();
			for (final Job<?> item : filter) {
				newSet.add(item);
			}
			return newSet;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Collection<Task<?>> getAllTasks() {
		lock.lock();
		try {
			// A TreeSet without a comparator uses natural ordering, so each run must be Comparable
			// or the copy throws ClassCastException.
			return new TreeSet<>(runs);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Collection<Task<?>> findTasks(final Predicate<Task<?>> predicate) {
		lock.lock();
		try {
			final Iterable<Task<?>> filter = Iterables.filter(runs, predicate);
			final TreeSet<Task<?>> newSet = new TreeSet<>();
			for (final Task<?> item : filter) {
				newSet.add(item);
			}
			return newSet;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean removeListener(final SchedulerListener listener) {
		return listeners.remove(listener);
	}

	@Override
	public <V> Task<V> submit(final Callable<V> task) {
		return submit(configure(task).get());
	}

	@Override
	public Task<Void> submit(final Runnable task) {
		return submit(configure(task).get());
	}

	@Override
	public <V> Task<V> submit(final Runnable task, final V result) {
		return submit(configure(task, result).get());
	}

	@Override
	public <V> Task<V> submit(ProgressTask<V> value) {
		// Input that is not already a PeriodicTask is wrapped through the configurer's get()
		// before the cast below.
		if (!(value instanceof PeriodicTask)) {
			value = configure(value).get();
		}
		lock.lock();
		final PeriodicTask<V> task = (PeriodicTask<V>) value;
		try {
			// Rejects with RejectedExecutionException once the state is SHUTDOWN; getConfig
			// re-enters the lock already held here.
			if (getConfig() == SchedulerState.SHUTDOWN) {
				throw new RejectedExecutionException("Scheduler already shutdown");
			}
			return enqueueTask(task, value);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Called with the lock held. If the executor is already shut down, the first run goes to the
	 * rejection handler and is still returned. Otherwise matching constraints become listeners,
	 * each current SchedulerListener gets an adapter, and the job is recorded and prepared. Its
	 * run from getTask() is then queued.
	 */
	private <V> Task<V> enqueueTask(final PeriodicTask<V> task, final ProgressTask<V> value) {
		if (executor.isShutdown()) {
			log.warn("Rejecting task after shutdown: " + task);
			final ScheduledTask<V> asTask = (ScheduledTask<V>) task.getTask();
			executor.getRejectedExecutionHandler().rejectedExecution(asTask, executor);
			return asTask;
		}
		// Only constraints present now are applied here; applyConstraint applies later ones to the
		// jobs present at that time.
		for (final Constraint c : constraints.keySet()) {
			if (constraints.get(c).apply(task)) {
				task.addListener(c);
			}
		}
		for (final SchedulerListener listener : listeners) {
			task.addJobListener(new ListenerAdapter(this, listener, task));
		}
		jobs.add(task);
		task.prepare();
		final ScheduledTask<V> asTask = (ScheduledTask<V>) task.getTask();
		submitRun(asTask);
		// Joined after its first run is queued, so a paused group can pause that run.
		final JobGroupImpl group = (JobGroupImpl) task.getGroup();
		if (group != null) {
			group.addJob(task);
		}
		return asTask;
	}

	/**
	 * Takes the lock again, which is reentrant when enqueueTask calls it. A rejected run goes to
	 * the executor's rejection handler and is not added to runs. An accepted run is added to runs,
	 * scheduled, then offered straight to the queue.
	 */
	public void submitRun(final ScheduledTask<?> run) {
		lock.lock();
		try {
		if (executor.isShutdown()) {
			log.warn("Rejecting task after shutdown: {}", run);
			executor.getRejectedExecutionHandler().rejectedExecution(run, executor);
		} else {
			log.trace("adding run {}", run);
			runs.add(run);
			if (executor.getPoolSize() < executor.getCorePoolSize()) {
				//we need at least one thread in the pool to process the delayed scheduledTasks
				executor.prestartCoreThread();
			}
			// schedule() runs before the offer, so a worker can only take the run after it.
			run.schedule();
			log.trace("adding to queue {}", run);
			// Offering directly skips execute(), so only the prestarted core thread or existing
			// workers will take the run.
			executor.getQueue().offer(run);
		}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void shutdown() {
		// The executor is shut down before the lock is taken; the state then moves to SHUTDOWN
		// from STARTED or STOPPED and stays put in any other state.
		executor.shutdown();
		// change scheduler state
		lock.lock();
		try {
			if (executor.isShutdown()) {
				transitionToShutdown();
			}
		} finally {
			lock.unlock();
		}
	}

	void transitionToShutdown() {
		if (!switchState(SchedulerState.STARTED, SchedulerState.SHUTDOWN)) {
			// the scheduler may also go to shutdown without having been started
			switchState(SchedulerState.STOPPED, SchedulerState.SHUTDOWN);
		}
	}

	@Override
	public boolean isTerminated() {
		lock.lock();
		try {
			// Switches STARTED to STOPPED and returns whether that switch happened; from any other
			// state it returns false and changes nothing.
			return switchState(SchedulerState.STARTED, SchedulerState.STOPPED);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isShutdown() {
		final boolean started;
		lock.lock();
		try {
			// Switches STOPPED to STARTED and returns whether it did; stateChanged is signalled
			// either way.
			started = switchState(SchedulerState.STOPPED, SchedulerState.STARTED);
			stateChanged.signalAll();
		} finally {
			lock.unlock();
		}
		return started;
	}

	@Override
	public void addListener(final Constraint constraint) {
		// A SingleTaskConstraint serves as its own predicate and applies only to jobs it matches;
		// any other constraint applies to every job.
		if (constraint instanceof SingleTaskConstraint) {
			final SingleTaskConstraint unique = (SingleTaskConstraint) constraint;
			applyConstraint(unique, constraint);
		} else {
			applyConstraint(Predicates.alwaysTrue(), constraint);
		}
	}
	
	/**
	 * The map is keyed by the constraint, so each general constraint has its own entry and applies
	 * to both existing and future jobs.
	 */
	private void applyConstraint(final Predicate<Job<?>> predicate,
			final Constraint constraint) {
		Preconditions.checkNotNull(predicate, "no predicate given");
		Preconditions.checkNotNull(constraint, "no constraint");
		lock.lock();
		try {
			// Registering the same constraint again replaces its predicate and adds it as a
			// listener again to each matching job.
			constraints.put(constraint, predicate);
			for (final Job<?> job : jobs) {
				if (predicate.apply(job)) {
					job.addListener(constraint);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A snapshot copy of the registered constraints.
	 */
	@Override
	public Set<Constraint> getListeners() {
		return new HashSet<Constraint>(constraints.keySet());
	}

	@Override
	public void removeListener(final Constraint constraint) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	@Override
	public SchedulerState getConfig() {
		// Read under the lock; isRunning, isClosed, isPaused and isStarted each compare against
		// this value.
		lock.lock();
		try {
			return state;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isRunning() {
		return getConfig() == SchedulerState.STARTED;
	}

	@Override
	public boolean isClosed() {
		return getConfig() == SchedulerState.STOPPED;
	}

	@Override
	public String toString() {
		// getTaskCount is the pool's approximate count of tasks ever scheduled, queued ones
		// included.
		return "<Scheduler:" + getConfig() + ", waiting "
				+ executor.getTaskCount() + ">";
	}

	/**
	 * Must be called with the lock held. It works as a compare-and-set: when the current state is
	 * not from, it returns false and fires nothing. Otherwise it fires stateAboutToChange, assigns
	 * the state and fires stateChanged. Listeners run while the lock is held, and an exception
	 * from the first event leaves the state unchanged.
	 */
	boolean switchState(final SchedulerState from,
			final SchedulerState to) {
		if (log.isTraceEnabled()) {
			log.trace("aquired lock for state");
			log.trace("State switch(" + state + "):" + from + "<->" + to);
		}
		if (from != state) {
			return false;
		}
		fireStateAboutToChange(state, to);
		final SchedulerState oldState = state;
		state = to;
		fireStateChanged(oldState, state);
		if (log.isTraceEnabled()) {
			log.trace("State switched(" + state + "):" + from + "<->" + to);
		}
		return true;
	}

	private void fireStateChanged(final SchedulerState oldState,
			final SchedulerState newState) {
		log.trace("fireStateChanged: {} <-> {}", oldState, newState);
		for (final SchedulerListener listener : listeners) {
			listener.stateChanged(oldState, newState);
		}
	}

	private void fireStateAboutToChange(final SchedulerState oldState,
			final SchedulerState newState) {
		log.trace("fireStateAboutToChange: {} -> {}", oldState, newState);
		for (final SchedulerListener listener : listeners) {
			listener.stateAboutToChange(oldState, newState);
		}
	}

	@Override
	public boolean isPaused() {
		// True only in the SHUTDOWN state.
		return getConfig() == SchedulerState.SHUTDOWN;
	}

	/**
	 * Under the lock it drains the work queue into a list and passes each run for which
	 * isFinished() is true through CancelRunFunction. It then shuts the executor down at once and
	 * moves the state to SHUTDOWN where the current state allows. After the lock is released, it
	 * casts the drained elements to Tasks.
	 */
	@Override
	public Iterable<Task<?>> getTasks() {
		lock.lock();
		final List<Runnable> list = new ArrayList<>();
		try {
			final BlockingQueue<Runnable> queue = executor.getQueue();
			// A fresh iterator is taken for each element, which is then removed by value; a
			// ConcurrentModificationException just lets the loop try again.
			while (!queue.isEmpty()) {
				final Iterator<Runnable> iterator = queue.iterator();
				try {
					if (iterator.hasNext()) {
						// removing by element is linear in the queue size
						final Runnable next = iterator.next();
						if (queue.remove(next)) {
							list.add(next);
						}
					}
				} catch (final ConcurrentModificationException e) {
					/*
					 * concurrent modification can happen, since we can have
					 * other threads, which add or remove tasks to the queue.
					 */
				}
			}
			final Iterable<Task<?>> pending = Iterables.filter(runs, new PendingRunPredicate(this));
			// addAll forces the lazy transform, so the function runs on each selected run; the
			// collected nulls are discarded.
			Iterables.addAll(new ArrayList<Void>(), Iterables.transform(pending, new CancelRunFunction(this)));
			executor.shutdownNow();
			if (executor.isShutdown()) {
				transitionToShutdown();
			}
		} finally {
			lock.unlock();
		}
		final ArrayList<Task<?>> newList = new ArrayList<>();
		// The cast runs while copying; an element that is not a Task throws ClassCastException.
		Iterables.addAll(newList, Iterables.transform(list, new AsRunFunction(this)));
		return newList;
	}

	@Override
	public boolean awaitTermination(final long timeout, final TimeUnit unit)
			throws InterruptedException {
		// Waits on terminated until isStarted() is true, which means the state is TERMINATED, or
		// until the timeout runs out, returning false. awaitNanos releases the lock while waiting
		// and returns the time left.
		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			while(!isStarted()) {
				if (nanos <= 0)
					return false;
				nanos = terminated.awaitNanos(nanos);
			}
			return true;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isStarted() {
		return getConfig() == SchedulerState.TERMINATED;
	}

	public JobGroup getGroup(final String groupName) {
		Checks.checkNotNullOrEmpty(groupName, "no group name given");
		// find with alwaysTrue and a null default gives the first group with this name, or null
		// when none exists; in that case a new group is created and registered, so a second call
		// with the same name returns that group.
		JobGroup find = Iterables.find(findGroups(new GroupNamePredicate(this, groupName)), Predicates.alwaysTrue(), null);
		if (find == null) {
			find = new JobGroupImpl(groupName);
			groups.add(find);
		}
		return find;
	}
}
