package de.lanteno.media.components.activity;

import de.lanteno.base.Pair;

import jakarta.annotation.Nonnull;

import java.util.Date;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable state that ActivityManager keeps for one activity: its current descriptor, lifecycle
 * state, last progress and an estimated end time. The estimate is worked out from a sliding window
 * of timestamped progress samples.
 */
public class ActivityRecord {

  private ActivityDescriptor descriptor;
  private String activityId;
  /**
   * Volatile because getProgress reads it without taking the lock that setProgress holds.
   */
  private volatile double progress;

  /**
   * Created on the first setProgress call. It holds pairs of wall-clock milliseconds and progress,
   * oldest first.
   */
  private  LinkedList<Pair<Long,Double>> progressSamples;
  private Date estimatedEnd;

  private final static int MAX_SAMPLES = 50;
  private static Logger LOG = LoggerFactory.getLogger( ActivityRecord.class );
  private ActivityEventType state;

  ActivityRecord(ActivityDescriptor descriptor, ActivityEventType state) {
    this.descriptor = descriptor;
    this.state = state;
  }

  public ActivityDescriptor getDescriptor() {
     return descriptor;
  }

  void setDescriptor( ActivityDescriptor descriptor) {
     this.descriptor = descriptor;
  }


  public double getProgress() {
    return progress;
  }
  /**
   * The rate is the progress gained between the oldest and newest samples divided by the time
   * between them. For example, 20 at 0 ms and 30 at 10000 ms give 0.001 per ms, so the remaining
   * 70 points put the end 70000 ms from now. This assumes a 0 to 100 scale. If progress stalls or
   * falls, the rate is not positive and the earlier estimate is kept.
   */
  synchronized void  setProgress(double progress) {
    LOG.trace( "setting progress to {} for {}" , progress , descriptor );
    this.progress = progress;
    if ( this.progressSamples == null ) progressSamples = new LinkedList<Pair<Long,Double>>(  );
    progressSamples.add(Pair.of( System.currentTimeMillis(), this.getProgress() ));
    if ( progressSamples.size() < 2 ) return;

    // Trimmed after the add, so the window never holds more than MAX_SAMPLES samples.
    if ( progressSamples.size() > MAX_SAMPLES ) progressSamples.removeFirst();
    double percentProgressPerMS = 0D;
    Pair<Long, Double> startSample = progressSamples.getFirst();
    Pair<Long, Double> endSample = progressSamples.getLast();
    double progDelta = endSample.second - startSample.second;
    long timeDelta = endSample.first - startSample.first ;
    if ( timeDelta > 0 && progDelta > 0 ) {

      percentProgressPerMS = (progDelta / timeDelta );
    }
    if ( percentProgressPerMS > 0 ) {
      long delta = (long) ( (100-progress) / percentProgressPerMS );
      estimatedEnd = new Date( System.currentTimeMillis() + delta );
      LOG.trace( "percentProgressPerMS {}" , percentProgressPerMS );
    }
  }

  public String getActivityId() {
    return activityId;
  }

  void  setActivityId(String activityId) {
    this.activityId = activityId;
  }


  /**
   * Null until a positive rate has been seen.
   */
  public Date getEstimatedEnd () {
    return estimatedEnd;
  }


  @Nonnull
  public ActivityEventType getState () {
    return state;
  }

  public void setState(@Nonnull ActivityEventType state) {
    this.state = state;
  }

}
