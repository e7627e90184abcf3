/*
 * Unchecked exception holding a LoadStatus; checkStatus throws it for every status except
 * LSClipLoaded, with the status's toString as message.
 */
package de.lanteno.red;

@SuppressWarnings("serial")
public class LoadStatusException extends RuntimeException
{
	private final LoadStatus status;

	public LoadStatusException(LoadStatus status)
	{
		super(status.toString());
		this.status = status;
	}

	public LoadStatus getStatus()
	{
		return status;
	}

	public static void checkStatus(LoadStatus status)
	{
		if (status != LoadStatus.LSClipLoaded)
		{
			throw new LoadStatusException(status);
		}
	}

}
