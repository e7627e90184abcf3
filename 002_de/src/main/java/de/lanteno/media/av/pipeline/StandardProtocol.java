/*
 * One-in, one-out protocol: each call pulls one buffer, passes cancel and skip through, hands
 * buffers of other streams back as incomplete, and runs the filter on each data buffer of its own
 * track, requiring a non-null result. End of its stream becomes end-of-stream on the output track
 * and finishes the protocol.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.flow.FlowControl;

class StandardProtocol extends FilterProtocol {

  private boolean endOfStream;
  
  @Override
  protected FlowResult nextFlowResult(BufferSource source) {
    // Calling again after end-of-stream fails.
    Preconditions.checkState(!endOfStream);
    
    // get next input
    MediaBuffer input = source.pullBuffer();
    Preconditions.checkNotNull(input);
    // handle flow control first
    FlowControl fc = input.get(FlowControl.class);
    if (fc == FlowControl.CANCEL) {
      return FlowResult.complete(input);
    } else if (fc == FlowControl.SKIP) {
      return FlowResult.complete(FlowControl.retargetSkip(input, getCurrentStream()));
    }
    // process input
    MediaTrack streamId = input.get(MediaTrack.class);
    if (!matchesStream(streamId)) {
      return FlowResult.incomplete(input);
    }
    // Only end-of-stream of this protocol's own track finishes it.
    if (fc == FlowControl.EOS) {
      endOfStream = true;
      return FlowResult.complete(FlowControl.createEos(getCurrentStream()));
    } else if (fc != FlowControl.DATA) {
      throw new IllegalArgumentException("Unsupported flow control message: " + fc);
    }
    final MediaBuffer output;
    try {
      output = processBuffer(input);
    } finally {
      // The input is released even when the filter throws.
      input.release();
    }
    if (output == null) {
      throw new RuntimeException("Standard protocol filter must not return null");
    }
    // wrap output
    return FlowResult.complete(output);
  }

  @Override
  boolean isFinished() {
    return endOfStream;
  }

  @Override
  public void reset() {
    // Clearing the flag allows the protocol to run again after reset.
    this.endOfStream = false;
    super.reset();
  }
  
}
