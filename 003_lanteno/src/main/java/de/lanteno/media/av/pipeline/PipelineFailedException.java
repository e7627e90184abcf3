package de.lanteno.media.av.pipeline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.media.av.stream.MediaFile;

/**
 * Exception thrown when something in a pipeline fails. The wrapped cause and the element
 * in which the exception occured are reported. Also if possible additional information
 * related to the exception are added to the error message.
 *
 */
public class PipelineFailedException extends RuntimeException {

	private static Logger logger = LoggerFactory.getLogger(PipelineFailedException.class);
	private AVPipeline2 element;

	PipelineFailedException(AVPipeline2 parent, Thread workerThread) {
		super("Pipeline thread "+workerThread.getName()+" terminated with exception because pipeline failed in another thread");
		this.element = parent;
	}


	public PipelineFailedException(AVPipeline2 element, Throwable t) {
		super(describeFailure(element), t);
		this.element = element;
	}


	private static String describeFailure(AVPipeline2 element) {
		StringBuilder errorMsg = new StringBuilder().append("Pipeline failed in thread ").append(Thread.currentThread());
		if(element!=null) {
			errorMsg.append(" at element ").append(element);
			try {
				ElementType2 first = element.getPipeline().getFirstElement();
				if(first instanceof Pipeline) {
					MediaFile container = ((Pipeline)first).getOutputConfig();
					if(container!=null) {
						errorMsg.append(" with container ").append(container);
					}
				}
			} catch(Exception e) {
				//just log and ignore
				logger.error("Failed to get additional exception metadata", e);
			}
		}
		return errorMsg.toString();


	}

	public AVPipeline2 getElement() {
		return element;
	}



}
