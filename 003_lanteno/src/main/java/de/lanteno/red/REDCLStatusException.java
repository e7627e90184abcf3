/*
 * Unchecked exception holding a REDCL.Status; checkStatus returns for Status_Ok and throws it for
 * any other status, with the status's toString as message.
 */
package de.lanteno.red;

@SuppressWarnings("serial")
public class REDCLStatusException extends RuntimeException {
	private final REDCL.Status status;

	public REDCLStatusException(REDCL.Status status)
	{
		super(status.toString());
		this.status = status;
	}

	public REDCL.Status getStatus()
	{
		return status;
	}

	public static void checkStatus(REDCL.Status status)
	{
		switch (status)
		{
		case Status_Ok:
			return;

		default:
			throw new REDCLStatusException(status);
		}
	}
}
