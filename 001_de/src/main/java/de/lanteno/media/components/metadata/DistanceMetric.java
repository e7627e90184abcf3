package de.lanteno.media.components.metadata;

import de.lanteno.media.av.filter.DistanceFunctions;

public enum DistanceMetric
{
	/**
	 * Each constant wraps the DistanceFunctions value that the scene detector gets as its distance
	 * function.
	 */
	MANHATTAN( DistanceFunctions.manhattan ),
	EMD( DistanceFunctions.cumulative ),
	CHISQUARE( DistanceFunctions.chiSquare );

	private final DistanceFunctions metric;

	DistanceMetric( DistanceFunctions metric )
	{
		this.metric = metric;
	}

	public DistanceFunctions getMetric()
	{
		return metric;
	}
}
