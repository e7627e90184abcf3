/*
 * Protocol for filters that may hold buffers and emit them later, so output need not match input
 * one to one. Each call first drains the filter with a null buffer and pulls new input only when
 * nothing is pending. After input end it keeps draining until the filter returns null, then emits
 * end-of-stream on the output track and marks itself finished.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.flow.FlowControl;

class InsertProtocol extends FilterProtocol {

  /**
   * Set when end-of-stream arrives; afterwards no more input is pulled and the filter receives
   * only null.
   */
  private boolean endOfStream;
  
  /**
   * Set once draining after end-of-stream yields null; nextFlowResult must not be called again
   * after that.
   */
  private boolean finished;
  
  @Override
  protected FlowResult nextFlowResult(BufferSource source) {
    Preconditions.checkState(!finished);
  
    MediaBuffer buffer = null;
    while (buffer == null) {
      // call filter to retrieve last unprocessed buffers
      // from a possible previous round
      buffer = processBuffer(null);
      if (endOfStream && buffer == null) {
        finished = true;
        return FlowResult.complete(FlowControl.createEos(getCurrentStream()));
      } else if (FlowControl.isData(buffer) || endOfStream) {
        break;
      }
      // need new input
      MediaBuffer input = null;
      if (!endOfStream) {
        input = source.pullBuffer();
        // handle flow control first
        FlowControl fc = input.get(FlowControl.class);
        if (fc == FlowControl.CANCEL) {
          return FlowResult.complete(input);
        } else if (fc == FlowControl.SKIP) {
          return FlowResult.complete(FlowControl.retargetSkip(input, getCurrentStream()));
        } else if (fc == FlowControl.EOS) {
          endOfStream = true;
        } else if (fc == FlowControl.DATA) {
          // process input
          MediaTrack inputTrack = input.get(MediaTrack.class);
          // A buffer of another stream is handed back unprocessed and unreleased for its own
          // protocol.
          if (!matchesStream(inputTrack)) {
            // from another stream        
            return FlowResult.incomplete(input);
          }
        } else {
          throw new IllegalArgumentException("Unsupported flow control message: " + fc);
        }
      }
      // Input is released even when the filter throws; after end-of-stream input is null, so the
      // filter is drained once more.
      try {
        buffer = processBuffer(input);
      } finally {
        if (input != null) {
          input.release();
        }
      }
      // The filter may answer null, meaning it needs more input, but never a flow-control buffer.
      Preconditions.checkArgument(buffer == null || FlowControl.isData(buffer), "Insert protocol filter must not return flow-control buffers");
      if (endOfStream && buffer == null) {
        finished = true;
        return FlowResult.complete(FlowControl.createEos(getCurrentStream()));
      }
    }
    // wrap buffer
    return FlowResult.complete(buffer);
  }

  @Override
  boolean isFinished() {
    return finished;
  }

  @Override
  public void reset() {
    this.endOfStream = false;
    this.finished = false;
    super.reset();
  }
  
}
