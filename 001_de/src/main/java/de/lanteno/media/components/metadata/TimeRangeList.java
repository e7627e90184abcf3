/*
 * Holds the time ranges read by TimeRangesCacheLoader; the constructor replaces the initial empty
 * list with the given one, even when that is null.
 */
package de.lanteno.media.components.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * List of time ranges.
 */
public class TimeRangeList
{
	private List<TimeRange> ranges = new ArrayList<>();

	public TimeRangeList( final List<TimeRange> ranges )
	{
		this.ranges = ranges;
	}

	public List<TimeRange> getRanges()
	{
		return ranges;
	}
}
