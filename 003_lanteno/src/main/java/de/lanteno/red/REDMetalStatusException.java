/*
 * Unchecked exception holding a REDMetal.Status; checkStatus returns only for Status_Ok and
 * otherwise throws it, with the status's toString as its message.
 */
package de.lanteno.red;

@SuppressWarnings("serial")
public class REDMetalStatusException extends RuntimeException {
	private final REDMetal.Status status;

	public REDMetalStatusException(REDMetal.Status status)
	{
		super(status.toString());
		this.status = status;
	}

	public REDMetal.Status getStatus()
	{
		return status;
	}

	public static void checkStatus(REDMetal.Status status)
	{
		switch (status)
		{
		case Status_Ok:
			return;

		default:
			throw new REDMetalStatusException(status);
		}
	}
}
