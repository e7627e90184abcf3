package de.lanteno.media.metadata;

/**
 * Thrown by a sample predicate when a sample's info cannot be read; it aborts the whole search
 * rather than skipping the file.
 */
public class PredicateEvaluationException extends RuntimeException {

	public PredicateEvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
