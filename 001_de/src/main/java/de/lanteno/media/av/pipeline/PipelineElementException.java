package de.lanteno.media.av.pipeline;

/**
 * Thrown from {@link AVElement#getBuffer()} when an element of a pipeline failed. The element
 * that failed first is named in the message; other threads of the same pipeline get the
 * thread-form.
 */
public class PipelineElementException extends RuntimeException {

	PipelineElementException(AVElement element, Thread workerThread) {
		super("Pipeline thread " + workerThread.getName() + " terminated at element " + element
				+ " because pipeline failed in another thread");
	}

	PipelineElementException(AVElement element, Throwable cause) {
		super("Pipeline failed in thread " + Thread.currentThread() + " at element " + element, cause);
	}
}
