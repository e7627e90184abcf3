package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.Frame;

public abstract class AbstractPipelineElement extends PipelineElement implements SinkElement {

  protected AbstractPipelineElement() {
    super();
  }


  /**
   * Pulls the next frame straight from the upstream element, unchanged.
   */
  @Override
  protected Frame produce() {
    PipelineElement upstream = findUpstream();
    Frame f = upstream.consume();
    return f;
  }

}
