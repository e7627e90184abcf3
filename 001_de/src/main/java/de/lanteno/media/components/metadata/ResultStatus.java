package de.lanteno.media.components.metadata;

/**
 * Outcome of one delivered callback result.
 */
public enum ResultStatus
{
	/** completed normally */
	COMPLETE,
	/** error occurred */
	ERROR,


}
