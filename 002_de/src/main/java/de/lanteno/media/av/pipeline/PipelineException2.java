/*
 * Unchecked base exception for pipeline errors, with constructors for every combination of message
 * and cause.
 */
package de.lanteno.media.av.pipeline;

public class PipelineException2 extends RuntimeException {

  public PipelineException2() {
    super();
  }

  public PipelineException2(String m) {
    super(m);
  }

  public PipelineException2(String m, Throwable t) {
    super(m, t);
  }

  public PipelineException2(Throwable t) {
    super(t);
  }

}
