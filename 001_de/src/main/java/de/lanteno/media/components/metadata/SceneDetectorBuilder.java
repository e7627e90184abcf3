/*
 * Fluent builder for SceneConfig: each setter stores one value and returns this for chaining, and
 * build copies all current values into a new SceneConfig. Without setter calls it gives a 640x360
 * frame size, a 320x180 thumbnail size, Manhattan distance, weights of 1, no cropping, smoothing
 * 0.5 and two detection windows.
 */
package de.lanteno.media.components.metadata;

import com.google.common.collect.Lists;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.filter.SceneDetector.WindowConfig;

import java.util.List;

/**
 * Builder for scene analysis configurations.
 */
public class SceneDetectorBuilder
{
	/**
	 * build passes frameSize on as the output size and thumbnailSize as the analysis size.
	 */
	private Dimension2 frameSize = new Dimension2( 640, 360 );
	private Dimension2 thumbnailSize = new Dimension2( 320, 180 );
	private DistanceMetric metric = DistanceMetric.MANHATTAN;
	private float threshold = 2.0f;
	private float weightA = 1.0f;
	private float weightB = 1.0f;
	private float weightC = 1.0f;
	private float weightD = 1.0f;
	/**
	 * Crop fractions tell how much of the width or height the detector cuts away: 0.25 keeps
	 * in_w*0.75, and 0 leaves that axis uncropped.
	 */
	private double cropWidthFraction = 0.0d;
	private double cropHeightFraction = 0.0d;
	private float smoothing = 0.5f;

	/**
	 * Two default windows with three float values each; build hands this list object itself to
	 * setFilters, without a copy made here.
	 */
	private List<WindowConfig> ranges = Lists.newArrayList(
		new WindowConfig( 0.0f, 2.0f, 0.9f ),
		new WindowConfig( 5.0f, 10.0f, 0.7f )
	);

	public SceneDetectorBuilder setFrameSize( final Dimension2 frameSize )
	{
		this.frameSize = frameSize;
		return this;
	}

	public SceneDetectorBuilder setThumbnailSize( final Dimension2 thumbnailSize )
	{
		this.thumbnailSize = thumbnailSize;
		return this;
	}

	/**
	 * build maps the metric to SceneConfig.Metric by constant name, so each DistanceMetric name
	 * needs a matching constant there or valueOf throws IllegalArgumentException; a null metric
	 * fails in build as well.
	 */
	public SceneDetectorBuilder setMetric( final DistanceMetric metric )
	{
		this.metric = metric;
		return this;
	}

	public SceneDetectorBuilder setThreshold( final float threshold )
	{
		this.threshold = threshold;
		return this;
	}

	public SceneDetectorBuilder setWeightA( final float weightA )
	{
		this.weightA = weightA;
		return this;
	}

	public SceneDetectorBuilder setWeightB( final float weightB )
	{
		this.weightB = weightB;
		return this;
	}

	public SceneDetectorBuilder setWeightC( final float weightC )
	{
		this.weightC = weightC;
		return this;
	}

	public SceneDetectorBuilder setWeightD( final float weightD )
	{
		this.weightD = weightD;
		return this;
	}

	public SceneDetectorBuilder setCropWidthFraction( final double cropWidthFraction )
	{
		this.cropWidthFraction = cropWidthFraction;
		return this;
	}

	public SceneDetectorBuilder setCropHeightFraction( final double cropHeightFraction )
	{
		this.cropHeightFraction = cropHeightFraction;
		return this;
	}

	public SceneDetectorBuilder setSmoothing( final float smoothing )
	{
		this.smoothing = smoothing;
		return this;
	}

	public SceneDetectorBuilder setRanges( final List<WindowConfig> ranges )
	{
		this.ranges = ranges;
		return this;
	}

	public SceneConfig build()
	{
		// Each build passes the current field values, so the builder can be changed and reused.
		// SceneConfig holds them under its names: threshold is its luma weight, weights A to D its
		// chroma-blue, chroma-red, edge and motion weights, smoothing its threshold.
		return new SceneConfig.Builder()
			.setOutputSize( frameSize )
			.setAnalysisSize( thumbnailSize )
			.setMetric( SceneConfig.Metric.valueOf( metric.name() ) )
			.setLumaWeight( threshold )
			.setChromaBlueWeight( weightA )
			.setChromaRedWeight( weightB )
			.setEdgeWeight( weightC )
			.setMotionWeight( weightD )
			.setCropWidth( cropWidthFraction )
			.setCropHeight( cropHeightFraction )
			.setThreshold( smoothing )
			.setFilters( ranges )
			.build();
	}
}
