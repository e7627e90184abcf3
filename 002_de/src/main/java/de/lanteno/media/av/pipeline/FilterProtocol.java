/*
 * Base for the per-track strategies that feed buffers through one filter. create picks a subclass
 * from the filter result's protocol type and fills in the filter, the input track and the result.
 * Subclasses implement nextFlowResult and isFinished and call the filter through processBuffer,
 * which publishes the filter in a thread-local while it runs.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.media.codec.BufferHistory;
import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.audiomapping.Filter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.audiomapping.ProtocolType;
import de.lanteno.media.av.info.MediaTrack;

abstract class FilterProtocol implements Disposable, AudioSink {
  
  private Filter filter;
  
  private FilterResult result;
  
  private MediaTrack stream;
  
  static FilterProtocol create(
    Filter filter, MediaTrack stream, FilterResult result) {
    Preconditions.checkArgument(filter != null);
    Preconditions.checkArgument(stream != null);
    Preconditions.checkArgument(result != null);
    FilterProtocol filterProtocol;
    ProtocolType type = result.getProtocolType();
    if (type == ProtocolType.STANDARD) {
      filterProtocol = new StandardProtocol();
    } else if (type == ProtocolType.DELAY) {
      filterProtocol = new DelayProtocolFilter();
    } else if (type == ProtocolType.INSERT) {
      // An insert protocol is rejected unless the filter applies a transform to its stream.
      if (result.getAction() != FilterAction.APPLY) {
        throw new IllegalArgumentException("An insert filter must modify its input stream");
      }
      filterProtocol = new InsertProtocol();
    } else {
      throw new IllegalArgumentException("Unknown protocol: " + type);
    }
    filterProtocol.filter = filter;
    filterProtocol.stream = stream;
    filterProtocol.result = result;
    return filterProtocol;
  }

  /**
   * Holds the running filter only during processBuffer, per thread.
   */
  private final static ThreadLocal<Filter> currentFilter = new ThreadLocal<>();
  
  final static Filter getCurrentFilter() {
    return currentFilter.get();
  }
  
  protected Filter getFilter() {
    return filter;
  }
  
  protected MediaBuffer processBuffer(MediaBuffer buffer) {
    currentFilter.set(filter);
    try {
      // A null buffer is allowed; InsertProtocol passes null to drain buffers the filter is still
      // holding, and no history is recorded then.
      if (buffer != null) {
        BufferHistory history = buffer.getHistory();
        if (history != null) {
          history.record("APPLY_FILTER");
        }
      }
      return filter.process(buffer);
    } finally {
      // Cleared in finally so a throwing filter does not leave itself visible to later calls on
      // the thread.
      currentFilter.set(null);
    }
  }
  
  /**
   * whether this protocol has reached the end of its stream
   */
  abstract boolean isFinished();
  
  protected MediaTrack getStream() {
    return stream;
  }
  
  /**
   * Output track named by the filter result, falling back to the input track.
   */
  protected MediaTrack getCurrentStream() {
    MediaTrack mt = result.getTrack();
    if (mt != null) {
      return mt;
    }
    return stream;
  }
  
  protected boolean matchesStream(MediaTrack t) {
    // Identity comparison, so an equal but distinct track object does not match.
    return t == this.stream;
  }
  
  protected FilterResult getResult() {
    return result;
  }
  
  abstract FlowResult nextFlowResult(BufferSource source);  

  @Override
  public void reset() {
    // Subclasses clear their own flags before calling this.
    filter.reset();
  }

  @Override
  public void dispose() {
    filter.dispose();
  }

}
