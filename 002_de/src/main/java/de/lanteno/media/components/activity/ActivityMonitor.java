/*
 * Keeps ActivityEntry objects keyed by activity id. They are fed by ActivityEvents that reach
 * consume from the injected EventBus through MonitorEventHandler once run() subscribes it. A
 * SCHEDULED event creates an entry, every other type updates an existing one, and registered
 * listeners are then notified in the calling thread. Entries stay until removeFinishedActivities
 * drops those whose task has reached a terminal state. dispose() unsubscribes, cancels unfinished
 * tasks and waits up to a timeout for them to stop.
 */
package de.lanteno.media.components.activity;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static de.lanteno.base.PredicateFactory.anyOf;
import static de.lanteno.scheduling.ExecutionState.CANCELLED;
import static de.lanteno.scheduling.ExecutionState.FAILED;
import static de.lanteno.scheduling.ExecutionState.FINISHED;
import static de.lanteno.scheduling.ExecutionState.REMOVED;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.slf4j.LoggerFactory.getLogger;

import com.google.common.base.Stopwatch;

import de.lanteno.base.Disposable;
import de.lanteno.base.ThrowingRunnable;
import de.lanteno.scheduling.Execution;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Backend store for activities.
 */
public class ActivityMonitor implements Disposable, ThrowingRunnable {
	private Logger log = getLogger(getClass());

	/**
	 * A concurrent map, so readers can iterate while events and removals change it; the getters
	 * hand out copies.
	 */
	private Map<String, ActivityEntry> activities = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so listeners can be added while a notification loop is iterating.
	 */
	private List<ActivityListener> listeners = new CopyOnWriteArrayList<>();

	@Inject
	private EventBus eventBus;

	private EventHandler<ActivityEvent> eventHandler = new MonitorEventHandler(this);
	private long shutdownTimeoutMillis = 10_000;

	public void addListener(ActivityListener listener) {
		listeners.add(listener);
	}

	/**
	 * Returns a snapshot of all activities in the monitor.
	 */
	public List<ActivityEntry> getActivities() {
		return new ArrayList<>(activities.values());
	}

	/**
	 * Returns null for an id never scheduled or already removed; a null id throws
	 * NullPointerException.
	 */
	public ActivityEntry getActivity(String activityId) {
		checkNotNull(activityId, "No activtity provided");

		return activities.get(activityId);
	}

	/**
	 * Entries without a task are never removed here, and listeners are notified even when nothing
	 * was removed, with an empty id array.
	 */
	public synchronized void removeFinishedActivities() {
		List<String> removedIds = new ArrayList<>();
		for (ActivityEntry entry : new ArrayList<>(activities.values())) {
			Execution task = entry.getActivity().getTask();
			if (task == null) continue;

			if (anyOf(CANCELLED, FAILED, FINISHED, REMOVED).apply(task.getState())) {
				activities.remove(entry.getActivity().getActivityId());
				removedIds.add(entry.getActivity().getActivityId());
			}
		}

		notifyActivitiesRemoved(removedIds.toArray(new String[0]));
	}

	private final void notifyActivitiesRemoved(String... activityIds) {
		for (ActivityListener listener : listeners) {
			listener.onActivitiesRemoved(activityIds);
		}
	}

	private final void notifyActivityUpdated(ActivityEntry entry) {
		for (ActivityListener listener : listeners) {
			listener.onActivityUpdated(entry);
		}
	}

	private final void notifyActivityAdded(ActivityEntry entry) {
		for (ActivityListener listener : listeners) {
			listener.onActivityAdded(entry);
		}
	}

	/**
	 * Subscribes the handler and needs eventBus already injected; until this runs, consume
	 * receives nothing from the bus.
	 */
	@Override
	@PostConstruct
	public void run() {
		eventBus.subscribe(eventHandler, ActivityEvent.class);
	}

	void consume(ActivityEvent event) {
		ActivityEntry entry = null;
		boolean notifyAdded = false;
		boolean notifyUpdated = false;

		ActivityDescriptor descriptor = event.getDescriptor();

		if (log.isDebugEnabled()) {
			log.debug("Consuming {}", event);
		}

		// STARTED, PROGRESS and ENDED need an earlier SCHEDULED event for the same id, because
		// getActivity returns null otherwise.
		switch (event.getType()) {
		// ENDED keeps the entry in the map and records no progress; its message, which is null for
		// a normal end, becomes the label.
		case ENDED:
			entry = getActivity(descriptor.getActivityId());
			entry.updateActivity(descriptor);
			entry.setLabel(event.getMessage());
			notifyUpdated = true;
			break;

		case PROGRESS:
			entry = getActivity(descriptor.getActivityId());
			entry.updateActivity(descriptor);
			checkState(entry != null, "Attemting to set progress for an unknown activity %s", descriptor);
			entry.recordProgress(event.getProgressPercent());
			notifyUpdated = true;
			break;

		case SCHEDULED:
			entry = new ActivityEntry(descriptor);
			// A repeated SCHEDULED event for the same id replaces the old entry, which discards
			// its samples and label.
			activities.put(descriptor.getActivityId(), entry);
			notifyAdded = true;
			break;

		case STARTED:
			entry = getActivity(descriptor.getActivityId());
			entry.updateActivity(descriptor);
			notifyUpdated = true;
			break;

		default:
			throw new IllegalStateException("unknown type " + event.getType());
		}

		// Listeners run after the map has changed, so getActivities already reflects the new
		// state.
		if (notifyAdded) {
			notifyActivityAdded(entry);
		}

		if (notifyUpdated) {
			notifyActivityUpdated(entry);
		}

	}

	@PreDestroy
	@Override
	public void dispose() {
		eventBus.unsubscribe(eventHandler);

		// The first pass cancels each task that is still NEW, WAITING, RUNNING or PAUSED and
		// leaves other states alone.
		for (ActivityEntry entry : getActivities()) {
			Execution task = entry.getActivity().getTask();
			if (task == null) continue;

			switch (task.getState()) {
			case NEW:
			case WAITING:
			case RUNNING:
			case PAUSED:
				log.warn("Canceling {}", entry.getActivity());
				task.cancel();
			default:
				// ignored
			}
		}

		// Polls every 100 ms until no task is WAITING, RUNNING, PAUSED or CANCEL_REQUESTED, or
		// until shutdownTimeoutMillis (10 s) has passed; a task still in NEW does not hold up
		// shutdown.
		Stopwatch stopwatch = Stopwatch.createStarted();

		boolean allDone = false;
		while (!allDone) {
			allDone = true;

			for (ActivityEntry entry : getActivities()) {
				Execution task = entry.getActivity().getTask();
				if (task == null) continue;

				switch (task.getState()) {
				case WAITING:
				case RUNNING:
				case PAUSED:
				case CANCEL_REQUESTED:
					allDone = false;
					break;
				default:
					// ignored
				}

			}

			// Once the timeout passes the loop ends anyway, and any tasks still running are left
			// as they are.
			if (!allDone && stopwatch.elapsed(MILLISECONDS) > shutdownTimeoutMillis) {
				log.warn("Not all running jobs could be cancelled within timeout");
				allDone = true;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
				// Restores the interrupt flag instead of discarding it.
				Thread.currentThread().interrupt();
			}

		}
	}
}
