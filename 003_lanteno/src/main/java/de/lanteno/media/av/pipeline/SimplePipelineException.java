/*
 * Pipeline exception that carries at most a message and never a cause.
 */
package de.lanteno.media.av.pipeline;

public class SimplePipelineException extends PipelineException {

	public SimplePipelineException() {
	}
	
	public SimplePipelineException(String msg) {
		super(msg);
	}

}
