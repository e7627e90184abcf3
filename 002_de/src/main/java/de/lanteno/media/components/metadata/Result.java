/*
 * Outcome of handling one content source: a typed value, a COMPLETE or ERROR status and an
 * exception. Only this package constructs it.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.content.IoSource;

public class Result<T> {

	private final IoSource content;
	private final T value;
	private final ResultStatus status;
	private final Exception error;

	Result(final IoSource context, final T value, final ResultStatus status, final Exception error) {
		this.content = context;
		this.value = value;
		this.status = status;
		this.error = error;
	}

	public IoSource getContent() {
		return content;
	}

	public T getValue() {
		return value;
	}

	public ResultStatus getStatus() {
		return status;
	}

	public Exception getError() {
		return error;
	}

}
