/*
 * Unchecked exception offering message, message-with-cause and cause-only constructors.
 */
package de.lanteno.mediatool;

public class MediaToolRuntimeException extends RuntimeException
{
	public MediaToolRuntimeException(String msg)
	{
		super(msg);
	}
	
	public MediaToolRuntimeException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
	
	public MediaToolRuntimeException(Throwable cause)
	{
		super(cause);
	}

}
