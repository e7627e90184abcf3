/*
 * Unchecked pipeline exception with a no-argument and a message-only constructor.
 */
package de.lanteno.media.av.pipeline;

public class BasicPipelineException extends PipelineException2 {

  public BasicPipelineException() {
    super();
  }

  public BasicPipelineException(String m) {
    super(m);
  }
  
}
