package de.lanteno.media.components.metadata;


public enum DistanceMetric
{
	/**
	 * Each constant wraps the filter DistanceMetric value that the scene detector gets as its distance
	 * function.
	 */
	MANHATTAN( de.lanteno.media.av.filter.DistanceMetric.manhattan ),
	EMD( de.lanteno.media.av.filter.DistanceMetric.cumulative ),
	CHISQUARE( de.lanteno.media.av.filter.DistanceMetric.chiSquare );

	private final de.lanteno.media.av.filter.DistanceMetric metric;

	DistanceMetric( de.lanteno.media.av.filter.DistanceMetric metric )
	{
		this.metric = metric;
	}

	public de.lanteno.media.av.filter.DistanceMetric getMetric()
	{
		return metric;
	}
}
