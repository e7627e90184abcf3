/*
 * Buffer source for a filter element that first hands back one held-over buffer from an incomplete
 * flow result and then pulls from the element's upstream neighbour.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.codec.MediaBuffer;

class ElementPullSource implements BufferSource {

  private MediaBuffer buffer;

  final FilterElement outerElement;
  
  ElementPullSource(FilterElement outerElement, FlowResult result) {
    this.outerElement = outerElement;
    // A null or complete result leaves nothing held, so every pull goes straight upstream.
    if (result != null && !result.complete) {
      buffer = result.buffer;
    }
  }

  @Override
  public MediaBuffer pullBuffer() {
    if (buffer != null) {
      MediaBuffer b = buffer;
      // Clearing the field makes the held buffer come out exactly once.
      buffer = null;
      return b;
    }
    return outerElement.findUpstream().nextBuffer();
  }

}
