/*
 * Unchecked exception holding a DecodeStatus; checkStatus throws it for any status other than
 * DSDecodeOK, with the status's toString as message.
 */
package de.lanteno.red;

@SuppressWarnings("serial")
public class DecodeStatusException extends RuntimeException
{
	private final DecodeStatus status;

	public DecodeStatusException(DecodeStatus status)
	{
		super(status.toString());
		this.status = status;
	}

	public DecodeStatus getStatus()
	{
		return status;
	}

	public static void checkStatus(DecodeStatus status)
	{
		if (status != DecodeStatus.DSDecodeOK)
		{
			throw new DecodeStatusException(status);
		}
	}
}
