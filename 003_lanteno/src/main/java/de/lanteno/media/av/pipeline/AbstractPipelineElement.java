/*
 * Produces each frame on demand by asking the element that findUpstream returns to pull one, so
 * data flows toward this element only when requested.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.MediaBuffer;

public abstract class AbstractPipelineElement extends PipelineElement implements SinkElement {

  protected AbstractPipelineElement() {
    super();
  }


  @Override
  protected MediaBuffer produce() {
    PipelineElement upstream = findUpstream();
    return upstream.pullFrame();
  }

}
