package de.lanteno.media.components.metadata;

import java.time.Instant;

/**
 * An annotation that marks a time range.
 */
public class TimeRange
{
	private final String name;

	private final Instant start;

	private final Instant end;

	/**
	 * Source metadata, if any.
	 */
	private final DescriptiveMetaData source;

	/**
	 * Create a predefined time range.
	 *
	 * @param name the name
	 * @param start the start time
	 * @param end the end time
	 * @param source the source metadata, if any
	 */
	public TimeRange( final String name, final Instant start, final Instant end, final DescriptiveMetaData source )
	{
		this.name = name;
		this.start = start;
		this.end = end;
		this.source = source;
	}

	public String getName()
	{
		return name;
	}

	public Instant getStart()
	{
		return start;
	}

	public Instant getEnd()
	{
		return end;
	}

	public DescriptiveMetaData getSource()
	{
		return source;
	}
}
