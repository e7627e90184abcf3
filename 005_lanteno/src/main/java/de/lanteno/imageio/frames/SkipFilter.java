package de.lanteno.imageio.frames;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.FilterSetup;
import de.lanteno.media.av.filter.OutputTiming;
import de.lanteno.media.av.filter.SetupAction;
import de.lanteno.media.av.pipeline.PipelineEvent;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.Propagation;
import de.lanteno.media.av.pipeline.control.FlowControl;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.VideoStreamInfo;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.property.Property;
import de.lanteno.property.PropertyFactory;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops buffers until the next requested time value (minus the threshold) is reached.
 * For each target the {@link PipelineNode} given on construction is flushed and 
 * moved to that target.
 */
public class SkipFilter extends Filter {

  private static final Logger logger = LoggerFactory.getLogger(SkipFilter.class);
  
  /**
   * The default is an empty timeline, so the filter passes everything through until time values
   * are set.
   */
  private final Property<FrameTimeline> timeValues = PropertyFactory.create("timeValues", FrameTimeline.empty(), false, Iterable.class, this);
  private final Property<MediaValue> threshold = PropertyFactory.create("threshold", MediaValue.ZERO, false, MediaValue.class, this);
  
  private final PipelineNode pipeline;
  
  private StreamInfo frame;
  private Queue<MediaValue> pendingTargets;
  private boolean draining;
  private boolean inactive;
  private MediaValue skipTarget;
  
  public SkipFilter(PipelineNode pipeline) {
    this.pipeline = pipeline;
  }

  public Property<FrameTimeline> getTimeValues() {
    return timeValues;
  }
  
  public Property<MediaValue> getThreshold() {
    return threshold;
  }

  @Override
  public FilterSetup setup(StreamInfo frame) {
    // Only video streams are accepted. The stream info is kept so that control buffers can be
    // built for it while draining.
    Preconditions.checkArgument(frame instanceof VideoStreamInfo);
    this.frame = frame;
    
    this.reset();
    
    return FilterSetup.passThrough(SetupAction.APPLY, OutputTiming.DELAY, FlowControl.SKIP);
  }
  
  /**
   * Reloads the skip targets from the time values.
   */
  public void reset() {
    
    // A fresh queue is built on each reset, so targets left over from an earlier run are dropped.
    pendingTargets = new LinkedBlockingQueue<>();
    timeValues.get().forEach(pendingTargets::add);
    
    this.draining = false;
    this.inactive = pendingTargets.isEmpty();
    
    // The first target is taken right away, so the pipeline is flushed and seeks before
    // any buffer arrives.
    if (!inactive) {
      skipTarget = advanceTarget();
    }
  }
  
  @Override
  public Buffer process(Buffer input) {
    
    logger.debug("buffer:[{}], currentSkipTarget: [{}], inactive: [{}]", 
        input != null ? input.getTimestamp() : null,
        skipTarget, inactive);
    
    // The inactive check must come first. With no targets, skipTarget is never set and draining
    // never turns on.
    if (inactive) {
      /* No skip targets were given, so everything passes. */
      
      return input != null ? input.retain() : null;
      
    } else if (draining) {
      /* All targets were handled or the input has ended, 
       * so only control buffers are delivered. */
      
      return FlowControl.controlBuffer(frame);
      
    } else if (input == null) {
      /* End of input: from now on only control buffers are delivered. */
      
      draining = true;
      // Nothing is returned for the end marker itself. Every later call takes the draining branch.
      return null;
      
    } else if (FlowControl.isSkip(input)) {
      /* Skip flow-control buffers from upstream are dropped. */
      
      logger.debug("Removing skip flow-control [{}]", 
          input.getAttribute(MediaValue.class).doubleValue());
      
      return null;
      
    } else if (skipTarget != null 
        && input.getTimestamp().compareTo(skipTarget.minus(threshold.get())) < 0) {
      // The threshold lets a frame slightly before the target count as reached. With a target of
      // 10 s and a threshold of 0.5 s, timestamps from 9.5 s on are accepted.
      logger.debug("Skipping [{}]", 
          input.getTimestamp().doubleValue());
      
      /* Until the current target time is reached, we're just dropping frames. */
      
      return null;
    }
    
    /* Target reached, so advance to the next one. */
    skipTarget = advanceTarget();
    // The flush and seek for the next target are issued before this accepted buffer is returned.
    logger.debug("Accepting buffer [{}]", 
        input.getTimestamp());
    
    // The output shares the input's data, so it is retained for the consumer.
    return input.retain();
    
  }
  
  /**
   * Each call consumes one target, so duplicate targets each take one accepted buffer. When the
   * queue is empty, the filter switches to draining and returns null.
   */
  private MediaValue advanceTarget() {
    
    MediaValue target = pendingTargets.poll();
    if (target == null) {
      draining = true;
      return null;
    }
    
    pipeline.events().dispatch(PipelineEvent.flush(), Propagation.FIRST_TO_LAST);
    pipeline.seek(target);
    
    return target;
  }

}
