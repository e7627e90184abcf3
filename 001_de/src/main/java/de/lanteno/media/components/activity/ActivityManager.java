/*
 * Keeps an in-memory registry of activity records keyed by descriptor id, fed by ActivityEvents
 * from the event bus once run() has subscribed. Each event creates or updates a record and then
 * notifies the registered listeners. Started, ended and failed events also track devices listed
 * under the targetDeviceBusy and sourceDeviceBusy attributes, posting a DeviceBusyEvent when a
 * device turns busy or free. removeFinished prunes records of tasks in a final state, and dispose
 * unsubscribes and then waits, up to a timeout, for active tasks to stop.
 */
package de.lanteno.media.components.activity;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import de.lanteno.base.Disposable;
import de.lanteno.base.NamePredicates;
import de.lanteno.base.ThrowingTask;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityManager implements Disposable, ThrowingTask {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private Map<String, ActivityRecord> activities = new ConcurrentHashMap<>();
    /**
     * A device counts as busy while any holder naming it is in this set.
     */
    private final Set<DeviceHolder> busyDevices = Sets.newConcurrentHashSet();
    /**
     * Copy-on-write list, so listeners added during a notification do not disturb the loop in
     * progress.
     */
    private List<ActivityListener> listeners = new CopyOnWriteArrayList<>();
    @Inject
    private EventBus eventBus;
    /**
     * Kept as a field so dispose can unsubscribe the same instance that run subscribed.
     */
    private EventHandler<ActivityEvent> eventHandler;
    /**
     * Upper bound of 10 seconds for dispose to wait on active tasks.
     */
    private long shutdownTimeoutMillis = 10 * 1000L;


    public ActivityManager() {
        this.eventHandler = event -> handleEvent(event);
    }


    public void addListener(ActivityListener listener) {
        listeners.add(listener);
    }


    /**
     * Snapshot copy: later events do not change the returned list, though the records in it are
     * shared.
     */
    public List<ActivityRecord> getActivities() {
        return new ArrayList<>(activities.values());
    }


    /**
     * A null id throws NullPointerException; an unknown id returns null.
     */
    public ActivityRecord getActivity(String activityId) {
        Preconditions.checkNotNull(activityId, "No activtity provided");
        return activities.get(activityId);
    }


    /**
     * Drops records whose task is cancelled, failed, finished or removed; records without a task
     * are kept. Listeners get one call with all removed ids, even an empty array when nothing
     * matched.
     */
    public synchronized void removeFinished() {
        List<String> removed = new ArrayList<>();
        for (ActivityRecord activityRecord : new ArrayList<>(activities.values())) {
            Task task = activityRecord.getDescriptor().getJob();
            if (task != null
                && NamePredicates.<ExecutionState>in(ExecutionState.CANCELLED, ExecutionState.FAILED, ExecutionState.FINISHED, ExecutionState.REMOVED).apply(task.getSchedule())) {
                activities.remove(activityRecord.getDescriptor().getId());
                removed.add(activityRecord.getDescriptor().getId());
            }
        }
        notifyRemoved(removed.toArray(new String[0]));
    }


    private final void notifyRemoved(String... id) {
        for (ActivityListener listener : listeners) {
            listener.onActivitiesRemoved(id);
        }
    }


    private final void notifyUpdated(ActivityRecord record) {
        for (ActivityListener listener : listeners) {
            listener.onActivityUpdated(record);
        }
    }


    private final void notifyAdded(ActivityRecord record) {
        for (ActivityListener listener : listeners) {
            listener.onActivityAdded(record);
        }
    }


    @Override
    @PostConstruct
    public void run() {
        // No ActivityEvent reaches handleEvent before this subscription; as a @PostConstruct
        // method it runs after eventBus is injected.
        eventBus.subscribe(eventHandler, ActivityEvent.class);
    }


    /**
     * Looks up the record, applies the event by type, then notifies listeners. Every type except
     * SCHEDULED needs an existing record and otherwise throws IllegalStateException, so a
     * SCHEDULED event for an id must come first.
     */
    private void handleEvent(ActivityEvent event) {
        boolean added = false;
        boolean updated = false;
        ActivityRecord activity = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Consuming {}", event);
        }
        ActivityDescriptor desc = event.getDescriptor();
        activity = getActivity(event.getActivityId());
        switch (event.getType()) {

            case SCHEDULED:
                activity = new ActivityRecord(event.getDescriptor(), ActivityEventType.SCHEDULED);
                // Replaces any record already stored under the same id.
                this.activities.put(event.getDescriptor().getId(), activity);
                added = true;
                break;


            case STARTED:
                activity = getActivity(event.getActivityId());
                Preconditions.checkState(activity != null, "Attemting to set unknown activity %s to started", event.getActivityId());
                activity.setStatus(ActivityEventType.STARTED);
                // Values under the two busy keys must be DeviceHolder instances, or the cast
                // throws ClassCastException.
                activity.getDescriptor().getAttributes().forEach((key, object) -> {
                    if (Sets.newHashSet("targetDeviceBusy", "sourceDeviceBusy").contains(key)) {
                        DeviceHolder resourceHolder = (DeviceHolder) object;
                        // Busy is posted only for the first holder of a device: with two
                        // activities on device D, the first start posts busy and the second only
                        // adds its holder.
                        if (!isDeviceBusy(resourceHolder.getDevice())) {
                            eventBus.post(new DeviceBusyEvent(resourceHolder.getDevice(), true));
                        }
                        busyDevices.add(resourceHolder);
                    }
                });
                updated = true;
                break;


            case PROGRESS:
                activity = getActivity(event.getActivityId());
                Preconditions.checkState(activity != null, "Attemting to set progress for an unknown activity %s", event.getActivityId());
                activity.setStatus(ActivityEventType.PROGRESS);
                activity.setProgress(event.getProgressPercent());
                updated = true;
                break;


            case DESCRIPTOR_CHANGED:
                activity = getActivity(event.getActivityId());
                Preconditions.checkState(activity != null, "Attempting to add attributes for an unknown activity %s", event.getActivityId());
                activity.setStatus(ActivityEventType.DESCRIPTOR_CHANGED);
                // Both status and descriptor change; the new descriptor is the event's
                // changedDescriptor.
                activity.setDescriptor(event.getChangedDescriptor());
                updated = true;
                break;


            case ENDED:
                activity = getActivity(event.getActivityId());
                Preconditions.checkState(activity != null, "Attemting to set unknown activity %s to ended", event.getActivityId());
                activity.setStatus(ActivityEventType.ENDED);
                activity.getDescriptor().getAttributes().forEach((key, object) -> {
                    if (Sets.newHashSet("targetDeviceBusy", "sourceDeviceBusy").contains(key)) {
                        DeviceHolder resourceHolder = (DeviceHolder) object;
                        // The holder is removed before the check, so busy=false is posted only
                        // once no other holder names the device. In the example above, the first
                        // end leaves D busy and the second posts free.
                        busyDevices.remove(resourceHolder);
                        if (!isDeviceBusy(resourceHolder.getDevice())) {
                            eventBus.post(new DeviceBusyEvent(resourceHolder.getDevice(), false));
                        }
                    }
                });
                updated = true;
                break;


            case FAILED:
                activity = getActivity(event.getActivityId());
                Preconditions.checkState(activity != null, "Attemting to set unknown activity %s to ended", event.getActivityId());
                activity.setStatus(ActivityEventType.FAILED);
                // The failure message is stored as the record's title.
                activity.setTitle(event.getMessage());
                activity.getDescriptor().getAttributes().forEach((key, object) -> {
                    if (Sets.newHashSet("targetDeviceBusy", "sourceDeviceBusy").contains(key)) {
                        DeviceHolder resourceHolder = (DeviceHolder) object;
                        busyDevices.remove(resourceHolder);
                        if (!isDeviceBusy(resourceHolder.getDevice())) {
                            eventBus.post(new DeviceBusyEvent(resourceHolder.getDevice(), false));
                        }
                    }
                });
                updated = true;
                break;

            default:
                throw new IllegalStateException("unknown type " + event.getType());

        }
        // If the event carries a descriptor with the record's id, the record adopts it; this
        // applies to SCHEDULED events and to ended(descriptor).
        if (activity.getDescriptor() != null && event.getDescriptor() != null && activity.getDescriptor().getId()
                .equals(event.getDescriptor().getId())) {
            activity.setDescriptor(event.getDescriptor());
        }

        // Listeners are called only after the map and record are updated, and at most one of added
        // and updated is set.
        if (added) {
            notifyAdded(activity);
        }
        if (updated) {
            notifyUpdated(activity);
        }

    }


    @Override
    @PreDestroy
    public void dispose() {
        // Unsubscribing first keeps new events from changing records while the shutdown loop runs.
        eventBus.unsubscribe(eventHandler);
        for (ActivityRecord activityRecord : getActivities()) {
            Task job = activityRecord.getDescriptor().getJob();
            if (job != null) {
                switch (job.getSchedule()) {
                    case NEW:
                    case WAITING:
                    case RUNNING:
                    case PAUSED:
                        logger.warn("Canceling {}", activityRecord.getDescriptor());
                        job.isCancelledTask();
                        break;
                }
            }
        }
        /*
         * Wait until no job is active or still cancelling, at most until the
         * shutdown timeout has elapsed.
         */
        Stopwatch stopwatch = Stopwatch.createStarted();
        boolean finished = false;
        // Polls every 100 ms until no task is waiting, running, paused or awaiting cancellation,
        // or until more than shutdownTimeoutMillis have passed, which only logs a warning. Tasks
        // still in NEW do not hold up the loop.
        while (!finished) {
            finished = true;
            for (ActivityRecord activityRecord : getActivities()) {
                Task job = activityRecord.getDescriptor().getJob();
                if (job != null) {
                    switch (job.getSchedule()) {
                        case WAITING:
                        case RUNNING:
                        case PAUSED:
                        case CANCEL_REQUESTED:
                            finished = false;
                            break;
                    }
                }
            }

            if (!finished) {
                if (stopwatch.elapsed(TimeUnit.MILLISECONDS) > this.shutdownTimeoutMillis) {
                    logger.warn("Not all running jobs could be cancelled within timeout");
                    finished = true;
                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // preserve the interrupted status and keep waiting
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Maps holders to their devices; the set removes duplicates when several holders name one
     * device.
     */
    Set<MountPoint> getBusyDevices() {
        return busyDevices.stream().map(DeviceHolder::getDevice).collect(Collectors.toSet());
    }


    boolean isDeviceBusy(MountPoint source) {
        return getBusyDevices().contains(source);
    }

}
