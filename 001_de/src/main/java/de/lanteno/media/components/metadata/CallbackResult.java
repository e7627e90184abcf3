package de.lanteno.media.components.metadata;

import de.lanteno.content.IoSource;

/**
 * Metadata for analyzed content.
 */
public class CallbackResult<T>
{
	private final IoSource content;
	private final T value;
	private final ResultStatus status;
	private final Exception error;

	/**
	 * Create metadata for the content.
	 *
	 * @param content the content
	 * @param value the value
	 * @param status the status
	 * @param error an optional exception
	 */
	CallbackResult( final IoSource content, final T value, ResultStatus status, final Exception error )
	{
		this.content = content;
		this.value = value;
		this.status = status;
		this.error = error;
	}

	public IoSource getContent()
	{
		return content;
	}

	public T getValue()
	{
		return value;
	}

	public ResultStatus getStatus()
	{
		return status;
	}

	public Exception getError()
	{
		return error;
	}
}
