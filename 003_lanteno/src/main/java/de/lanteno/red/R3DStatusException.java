/*
 * Unchecked exception holding an R3DStatus; both checkStatus overloads throw it unless the status
 * is R3DStatus_Ok.
 */
package de.lanteno.red;

@SuppressWarnings("serial")
public class R3DStatusException extends RuntimeException
{
	private final R3DStatus status;

	public R3DStatusException(R3DStatus status)
	{
		super(status.toString());
		this.status = status;
	}

	public R3DStatus getStatus()
	{
		return status;
	}

	public static void checkStatus(R3DStatus status)
	{
		switch (status)
		{
		case R3DStatus_Ok:
			return;

		default:
			throw new R3DStatusException(status);
		}
	}

	/**
	 * Converts a raw int code with R3DStatus.fromValue, then applies the same test as the enum
	 * overload.
	 */
	public static void checkStatus(int value)
	{
		checkStatus(R3DStatus.fromValue(value));
	}
}
