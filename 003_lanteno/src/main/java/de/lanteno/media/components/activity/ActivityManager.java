/*
 * Keeps a map of activity records by id, fed by ActivityEvents that arrive from the event broker
 * once execute has subscribed. Each event creates or updates an ActivityRecord, then tells the
 * listeners. On STARTED, ENDED and FAILED, device holders found in the descriptor's attributes are
 * added to or removed from a shared busy set, and a DeviceBusyEvent is published when a device's
 * busy status changes. dispose unsubscribes, then waits, up to a timeout, until no task is in a
 * running state.
 */
package de.lanteno.media.components.activity;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.event.EventSubscriber;
import de.lanteno.base.Disposable;
import de.lanteno.base.Predicates2;
import de.lanteno.base.ThrowingAction;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.scheduling.TaskFuture;
import de.lanteno.scheduling.TaskFuture.TaskFutureState;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityManager implements Disposable, ThrowingAction {

  private Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * Keyed by descriptor id. A second SCHEDULED event with the same id replaces the earlier record.
   */
  private Map<String, ActivityRecord> activities = new ConcurrentHashMap<>();
  /**
   * DeviceHolder does not override equals, so holders compare by identity, and two holders for one
   * mount point are two entries.
   */
  private final Set<DeviceHolder> busyDeviceHolders = Sets.newConcurrentHashSet();

  /**
   * Copy-on-write, so notification loops walk a snapshot while other threads add listeners.
   */
  private List<ActivityListener> listeners = new CopyOnWriteArrayList<>();

  @Inject
  private EventBroker eventBus;
  /**
   * Kept in a field so dispose can unsubscribe the same instance that execute subscribed.
   */
  private EventSubscriber<ActivityEvent> eventConsumer = ( event )  -> consumeEvent( event );
  /**
   * Upper bound for the wait loop in dispose.
   */
  private long cancelTimeoutMillis = 10000;

  public void addListener( ActivityListener listener ) {
     listeners.add( listener );
  }

  public List<ActivityRecord> getActivities() {
    return new ArrayList(activities.values());
  }

  public ActivityRecord getActivity(String activityId) {
    Preconditions.checkNotNull( activityId , "No activtity provided");
    return activities.get(activityId);
  }

  public synchronized void removeFinishedActivities() {
    List<String> removedIds = new ArrayList<String>();
    // Walks a copy of the values. Records whose descriptor has no task are never removed.
    for (ActivityRecord record : new ArrayList<>(this.activities.values())) {
      TaskFuture task = record.getDescriptor().getRun();
      if (task != null) {
        if (Predicates2.anyOf(TaskFutureState.CANCELLED, TaskFutureState.FAILED,
            TaskFutureState.FINISHED, TaskFutureState.REMOVED).apply(task
            .getIdentity())) {
          this.activities.remove(record.getDescriptor().getId());
          removedIds.add(record.getDescriptor().getId());
        }
      }
    }
    // Listeners are called even when nothing was removed; they then get an empty array.
    notifyRemoved(removedIds.toArray(new String[0]));
  }

  private final void notifyRemoved(String... activityIds) {
    for (ActivityListener l : this.listeners) {
      l.onActivitiesRemoved(activityIds);
    }
  }

  private final void notifyUpdated(ActivityRecord record) {
    for (ActivityListener l : this.listeners) {
      l.onActivityUpdated(record);
    }
  }

  private final void notifyAdded(ActivityRecord record) {
    for (ActivityListener l : this.listeners) {
      l.onActivityAdded(record);
    }
  }




  @Override
  @PostConstruct
  public void execute () {
    eventBus.subscribe( eventConsumer  , ActivityEvent.class);
  }

  private void  consumeEvent( ActivityEvent event ) {
    boolean     notifyAdded = false;
    boolean     notifyUpdated = false;
    Runnable notifyAction = null;

    ActivityRecord record;
    if ( logger.isDebugEnabled()) logger.debug( "Consuming {}", event  );
    ActivityDescriptor descriptor = event.getDescriptor();
    final ActivityRecord activity = this.getActivity( event.getActivityId() );
    switch ( event.getType() ) {
    case SCHEDULED:
      // SCHEDULED is the only case that adds a record; every other type throws
      // IllegalStateException for an unknown id.
      record = new ActivityRecord( event.getDescriptor() , ActivityEventType.SCHEDULED );
      this.activities.put( event.getDescriptor().getId() , record  );
      notifyAdded = true;
      break;
    case STARTED:
      record = this.getActivity( event.getActivityId() );
      Preconditions.checkState( record != null , "Attemting to set unknown activity %s to started" , event.getActivityId() );
      record.setState( ActivityEventType.STARTED  );
      record.getDescriptor().getAttributes().forEach( ( key, value ) ->  {
        // The device is tested before its holder is added, so busy=true goes out only for the
        // first holder. For two activities on one mount point, the first publishes and the second
        // publishes nothing.
        if (Sets.newHashSet( ActivityKeys.TARGET_DEVICE_BUSY, ActivityKeys.SOURCE_DEVICE_BUSY ).contains( key ) ) {
          DeviceHolder deviceHolder = (DeviceHolder) value;
          if ( ! isDeviceBusy( deviceHolder.getDevice() )) this.eventBus.publish( new DeviceBusyEvent( deviceHolder.getDevice() , true  ) );
          this.busyDeviceHolders.add( deviceHolder );}
      } );
      notifyUpdated = true;
      break;
    case PROGRESS:
      record = this.getActivity( event.getActivityId() );
      Preconditions.checkState( record != null , "Attemting to set progress for an unknown activity %s" , event.getActivityId() );
      record.setState( ActivityEventType.PROGRESS  );
      record.setProgress( event.getProgressPercent() );
      notifyUpdated = true;
      break;
    case DESCRIPTOR_CHANGED:
      record = this.getActivity( event.getActivityId() );
      Preconditions.checkState( record != null , "Attempting to add attributes for an unknown activity %s" , event.getActivityId() );
      record.setState( ActivityEventType.DESCRIPTOR_CHANGED  );
      record.setDescriptor( event.getNewDescriptor() );
      notifyUpdated = true;
      break;
    case ENDED:
      record = this.getActivity( event.getActivityId() );
      Preconditions.checkState( record != null , "Attemting to set unknown activity %s to ended" , event.getActivityId() );
      record.setState( ActivityEventType.ENDED  );
      record.getDescriptor().getAttributes().forEach( ( key, value ) ->  {
        if (Sets.newHashSet( ActivityKeys.TARGET_DEVICE_BUSY, ActivityKeys.SOURCE_DEVICE_BUSY ).contains( key ) ) {
          DeviceHolder deviceHolder = (DeviceHolder) value;
          // The holder is removed before the test, so busy=false goes out only when no other
          // holder for that device is left.
          this.busyDeviceHolders.remove( deviceHolder );
          if ( ! isDeviceBusy( deviceHolder.getDevice() )) this.eventBus.publish( new DeviceBusyEvent( deviceHolder.getDevice() , false  ) );
        }} );
      notifyUpdated = true;
      break;
    case FAILED:
      record = this.getActivity( event.getActivityId() );
      Preconditions.checkState( record != null , "Attemting to set unknown activity %s to ended" , event.getActivityId() );
      record.setState( ActivityEventType.FAILED  );
      record.setActivityId( event.getErrorMessage() );
      record.getDescriptor().getAttributes().forEach( ( key, value ) ->  {
        if (Sets.newHashSet( ActivityKeys.TARGET_DEVICE_BUSY, ActivityKeys.SOURCE_DEVICE_BUSY ).contains( key ) ) {
          DeviceHolder deviceHolder = (DeviceHolder) value;
          this.busyDeviceHolders.remove( deviceHolder );
          if ( ! isDeviceBusy( deviceHolder.getDevice() )) this.eventBus.publish( new DeviceBusyEvent( deviceHolder.getDevice() , false  ) );
        }} );
      notifyUpdated = true;

      break;
    default:
      throw new IllegalStateException(  "unknown type " + event.getType() );

    }

    // If the event carries a descriptor with the record's id, the record takes that descriptor, as
    // with ended(descriptor).
    if (record.getDescriptor() != null && event.getDescriptor() != null && record.getDescriptor().getId().equals( event.getDescriptor().getId() ) ) {
      record.setDescriptor(event.getDescriptor());
    }

    // Listeners are called only after the record has been fully updated.
    if (notifyAdded) notifyAdded( record );
    if (notifyUpdated) notifyUpdated( record );

  }

  @Override
  @PreDestroy
  public void  dispose() {
    // Unsubscribes first, so no new events change the activities during shutdown.
    eventBus.unsubscribe( eventConsumer  );

    for (ActivityRecord record : this.getActivities()) {
      TaskFuture task = record.getDescriptor().getRun();
      if (task != null) {
        // Logs a warning for each task still in NEW, WAITING, RUNNING or PAUSED.
        switch (task.getIdentity()) {
        case NEW:
        case WAITING:
        case RUNNING:
        case PAUSED:
          logger.warn("Canceling {}", record.getDescriptor());
          task.isRepeating();
        }
      }
    }

    Stopwatch sw = Stopwatch.createStarted();
    boolean stillRunningJobs = false;
    // The flag is true when no task is active. Each pass sets it to true, and any task in WAITING,
    // RUNNING, PAUSED or CANCEL_REQUESTED sets it back to false. After cancelTimeoutMillis a
    // warning is logged and the loop is forced to end, so with 100 ms sleeps it makes about 100
    // passes at most.
    while( ! stillRunningJobs ) {
      stillRunningJobs = true;
      for (ActivityRecord record : this.getActivities()) {
        TaskFuture task = record.getDescriptor().getRun();
        if (task != null) {
          switch (task.getIdentity()) {
          case WAITING:
          case RUNNING:
          case PAUSED:
          case CANCEL_REQUESTED:
            stillRunningJobs = false;
          }
        }
      }
      if (!stillRunningJobs && sw.elapsed(TimeUnit.MILLISECONDS) > this.cancelTimeoutMillis) {
        logger.warn("Not all running jobs could be cancelled within timeout");
        stillRunningJobs = true;
      }
      try {
        Thread.sleep( 100 );
      } catch ( InterruptedException e ) {  Thread.currentThread().interrupt();         }
    }
  }


  /**
   * Rebuilt from the holders on every call; several holders of one device give one entry.
   */
  Set<MountPoint> getBusyDevices() {
    return this.busyDeviceHolders.stream().map( DeviceHolder::getDevice ).collect( Collectors.toSet()  );
  }

  /**
   * A device stays busy while at least one holder for it remains in the set.
   */
  boolean isDeviceBusy( MountPoint device ) {
    return this.getBusyDevices().contains( device );
  }
}
