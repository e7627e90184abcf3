package de.lanteno.scheduling.impl;

import de.lanteno.progress.ProgressMonitor;
import de.lanteno.progress.ProgressTask;
import de.lanteno.scheduling.Constraint;
import de.lanteno.scheduling.JobGroup;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.RunListener;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.JobConfig;
import de.lanteno.scheduling.Task;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for {@link PeriodicTask} objects.
 * 
 * @param <V>
 *            Return type of the job.
 */
public class JobImpl<V> implements PeriodicTask<V> {

	/**
	 * The current scheduler.
	 */
	private final JobConfig scheduler = JobConfig.getInstance();

	/**
	 * One logger per concrete class, named after the runtime class.
	 */
	private final Logger log = LoggerFactory.getLogger(getClass().getName());

	/**
	 * A lock to ensure consistency between properties.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * The trigger for continuous scheduling.
	 */
	private RunListener trigger;

	/**
	 * The current state of the job.
	 */
	private TaskState state = TaskState.NEW;

	/**
	 * The currently scheduled run. Allows access to pause/resume/cancel methods
	 * of that run.
	 */
	private ScheduledTask<V> run;

	/**
	 * The parent scheduler.
	 */
	private final SchedulerImpl registry;

	/**
	 * The callable of the job.
	 */
	private final ProgressTask<V> callable;

	/**
	 * Copy-on-write, so firing iterates a snapshot and a listener may add or remove listeners
	 * during a callback without a ConcurrentModificationException.
	 */
	private final List<StateListener<V>> listeners = new CopyOnWriteArrayList<StateListener<V>>();

	/**
	 * The group the job has been added to. The method {@link #setGroup(String)}
	 * sets this property.
	 */
	private JobGroup group;

	/**
	 * The properties defining the job.
	 */
	private final Set<Constraint> tags = new CopyOnWriteArraySet<Constraint>();

	/**
	 * Periodic or not. The method {@link #setPeriodic(boolean)} sets this flag.
	 */
	private boolean periodic;

	private String name;

	/**
	 * Creates a new job object.
	 * 
	 * @param registry
	 *            The parent scheduler.
	 * @param callable
	 *            The callable to schedule.
	 */
	public JobImpl(SchedulerImpl registry, ProgressTask<V> callable) {
		this.registry = registry;
		this.callable = callable;
	}

	/**
	 * Returns the current run.
	 */
	public ScheduledTask<V> getRun() {
		// Read under the lock so the run is consistent with the state set alongside it in prepare
		// and finishRun.
		Lock lock = this.lock;
		lock.lock();
		try {
			return run;
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public JobConfig getScheduler() {
		return scheduler;
	}

	@Override
	public TaskState getState() {
		Lock lock = this.lock;
		lock.lock();
		try {
			return state;
		}
		finally {
			lock.unlock();
		}
	}
	@Override
	public int getRunCount() {
		// Throws NullPointerException until setSchedule has supplied a schedule.
		return getSchedule().getRunCount();
	}

	@Override
	public boolean pause() {
		// State moves to PAUSED only when the current run accepts the pause. Otherwise the state
		// is left as it was.
		Lock lock = this.lock;
		lock.lock();
		final TaskState currentState = state;
		try {
			// pause a new or scheduled job
			if ((currentState == TaskState.NEW || currentState == TaskState.SCHEDULED) && run != null && run.pause()) {
				state = TaskState.PAUSED;
				return true;
			}
			return false;
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public boolean resume() {
		Lock lock = this.lock;
		lock.lock();
		try {
			// Mirrors pause: only a PAUSED job whose run accepts the resume returns to SCHEDULED.
			if (state == TaskState.PAUSED && run.resume()) {
				state = TaskState.SCHEDULED;
				return true;
			}
			return false;
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isCancelled() {
		Lock lock = this.lock;
		lock.lock();
		TaskState currentState = this.state;
		boolean undo = false;
		try {
			// The state is set to UNSCHEDULED while the lock is held. finishRun, which needs the
			// same lock, then sees it and neither submits a next run nor fires an event.
			if (state == TaskState.SCHEDULED || state == TaskState.PAUSED) {
				state = TaskState.UNSCHEDULED;
				run.cancel(false);
				 undo = true;
			}
			return undo;
		}
		finally {
			lock.unlock();
			// Listeners run after the lock is released, so a callback into this job does not run
			// under the lock. They are told only when the transition really happened.
			if (undo) {
				fireStateChanged(currentState, TaskState.UNSCHEDULED);
			}
		}
	}

	@Override
	public boolean isScheduled() {
		final TaskState state = getState();
		// FINISHED, UNSCHEDULED and REMOVED count as done.
		return TaskState.FINISHED == state || TaskState.UNSCHEDULED == state || TaskState.REMOVED == state;
	}

	@Override
	public String toString() {
		return "[Job<" + getName() + ":" + state + ", " + getSchedule() + ">";
	}

	/**
	 * Updates the job state to {@link TaskState#SCHEDULED} from {@link TaskState#NEW}
	 * . Pack all values into a new {@link ScheduledRun} object.
	 */
	@Override
	public void prepare() {
		// Legal only once, from NEW. A second call is logged and throws IllegalStateException
		// without changing the state. The first run has no predecessor, hence null, and the event
		// fires outside the lock.
		TaskState currentState;
		final Lock lock = this.lock;
		lock.lock();
		currentState = state;
		try {
			if (currentState != TaskState.NEW) {
				// should not happen, but we need a check anyway
				IllegalStateException e = new IllegalStateException(
						"Illegal state switch " + currentState + " -> " + TaskState.SCHEDULED);
				log.error("scheduled called twice for " + this, e);
				throw e;
			}
			// update the state
			state = TaskState.SCHEDULED;
			// pack the first run to return the user
			run = new ScheduledRun<V>(this, null);
		}
		finally {
			lock.unlock();
		}
		// kick listener
		fireStateChanged(currentState, TaskState.SCHEDULED);
	}

	/**
	 * Informs the {@code Job} that the current run was finished. Schedules the
	 * next run if one is given.
	 * 
	 * @param finishedRun
	 *            The run that has been finished.
	 * @param nextRun
	 *            The next run or {@code null}.
	 */
	void finishRun(ScheduledTask<V> finishedRun, ScheduledTask<V> nextRun) {
		final Lock lock = this.lock;
		TaskState currentState;
		lock.lock();
		currentState = state;
		try {
			// Only the run this job currently holds may report completion. Any other run throws,
			// and nothing changes.
			if (finishedRun != run) {
				throw new IllegalStateException(
						String.format("calling finsih on illegal run %s <-> %s", finishedRun, run));
			}
			// The job was cancelled: no follow-up run is submitted and no event is fired.
			if (currentState == TaskState.UNSCHEDULED) {
				// canceled, no update
				return;
			}
			log.trace("finishing {}", finishedRun);
			// unpack nextRun object.
			if (null != nextRun) {
				log.trace("scheduling {}", nextRun);
				registry.submitRun(nextRun);
				this.run = nextRun;

				// no more events
				return;
			}
			state = TaskState.FINISHED;
		}
		finally {
			lock.unlock();
		}
		// kick listeners
		fireStateChanged(currentState, TaskState.FINISHED);
	}

	@Override
	public void addJobListener(StateListener<V> l) {
		listeners.add(l);
	}

	@Override
	public boolean removeJobListener(StateListener<V> l) {
		return listeners.remove(l);
	}

	/**
	 * Fires the state changed event.
	 * @param before The old state
	 * @param after The fresh state
	 */
	void fireStateChanged(TaskState before, TaskState after) {
		// Listeners run on the caller's thread in order. An exception from one skips the rest and
		// propagates to the caller.
		for (StateListener l : listeners) {
			l.onJobStateChanged(before, after);
		}
	}

	/**
	 * Fires the run event, called by a {@link ScheduledTask}.
	 * @param task The source of the event.
	 * @param before The old state
	 * @param after The fresh state
	 */
	void fireRunEvent(Task<V> task, ExecutionState before, ExecutionState after) {
		for (StateListener l : listeners) {
			l.onStateChanged(task, before, after);
		}
	}

	/**
	 * Adds a job to group. The current group is replaced.
	 * @param groupName The new group name.
	 */
	public void setGroup(String groupName) {
		// The group is looked up through the registry by name and replaces any previous group.
		this.group = registry.getGroup(groupName);
	}

	/**
	 * Returns the group this job has been added to.
	 */
	@Override
	public JobGroup getGroup() {
		return group;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the job.
	 * @param name The new name.
	 */
	public void setName(String name) {
		this.name = name;
	}


	@Override
	public void setSchedule(RunListener trigger) {
		this.trigger = trigger;
	}

	@Override
	public RunListener getSchedule() {
		return trigger;
	}

	@Override
	public Set<Constraint> getListeners() {
		// A read-only view backed by the live set, so later addTag and removeTag calls show
		// through it.
		return Collections.unmodifiableSet(tags);
	}

	@Override
	public void addListener(Constraint constraint) {
		tags.add(constraint);
	}

	@Override
	public void removeListener(Constraint constraint) {
		tags.remove(constraint);
	}

	@Override
	public void setPeriodic(boolean periodic) {
		this.periodic = periodic;
	}

	@Override
	public boolean isPeriodic() {
		return periodic;
	}


	@Override
	public V call(ProgressMonitor monitor) throws Exception {
		return callable.call(monitor);
	}

	@Override
	public Task getTask() {
		// Each follow-up run taken in finishRun replaces this value.
		return getRun();
	}

	@Override
	public JobConfig getTaskInfo() {
		// The handle is the JobConfig taken at construction.
		return getScheduler();
	}
}
