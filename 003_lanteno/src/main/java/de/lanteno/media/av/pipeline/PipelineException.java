/*
 * Unchecked base exception for pipeline errors; each constructor only passes message and cause to
 * RuntimeException.
 */
package de.lanteno.media.av.pipeline;

public class PipelineException extends RuntimeException {

    public PipelineException() {
        super();
    }
    
    public PipelineException(String msg) {
        super(msg);
    }

    public PipelineException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    public PipelineException(Throwable cause) {
        super(cause);
    }
}
