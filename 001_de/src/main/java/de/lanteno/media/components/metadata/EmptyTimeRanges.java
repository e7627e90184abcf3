/*
 * Single shared time-range list holding null, which TimeRangesCacheLoader returns when the store
 * reads no pre-assignments.
 */
package de.lanteno.media.components.metadata;

/**
 * Empty object to be cached
 */
class EmptyTimeRanges extends TimeRangeList
{
	private static final EmptyTimeRanges INSTANCE = new EmptyTimeRanges();

	private EmptyTimeRanges()
	{
		super( null );
	}

	public static EmptyTimeRanges getInstance()
	{
		return INSTANCE;
	}
}
