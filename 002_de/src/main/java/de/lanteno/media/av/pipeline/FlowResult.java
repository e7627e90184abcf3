/*
 * Immutable pair of a buffer and a flag; an incomplete result carries a buffer of another stream
 * for FilterElement to route to the right protocol.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.codec.MediaBuffer;

class FlowResult {
  
  final MediaBuffer buffer;
  
  final boolean complete;
  
  static FlowResult complete(MediaBuffer buffer) {
    return new FlowResult(buffer, true);
  }
  
  static FlowResult incomplete(MediaBuffer buffer) {
    return new FlowResult(buffer, false);
  }
  
  private FlowResult(MediaBuffer buffer, boolean complete) {
    this.buffer = buffer;
    this.complete = complete;
  }
  
}
