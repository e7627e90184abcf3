/*
 * Holds the parameters of one media stream, either video (width, height, alpha type) or audio
 * (sample type, sample rate, channel count). The constructor is private, so instances come only
 * from videoFormat and audioFormat, and each factory leaves the other kind's fields at null or 0.
 * There are no setters. XmemlConverter reads width and height for video streams, and sample type,
 * sample rate and channel count for audio streams.
 */
package de.lanteno.apple.clip;

public class MediaFormat
{
	private int width;
	private int height;
	private AlphaType alphaType;
	private SampleType sampleType;
	private int sampleRate;
	private int channelCount;
	private boolean enabled;

	private MediaFormat ( int width, int height, AlphaType alphaType, SampleType sampleType, int sampleRate, int channelCount )
	{
		this.width = width;
		this.height = height;
		this.alphaType = alphaType;
		this.sampleType = sampleType;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
	}

	public static MediaFormat videoFormat ( int width, int height, AlphaType alphaType )
	{
		// The audio fields stay null or 0, so getSampleType on a video format returns null.
		return new MediaFormat(width,height,alphaType,null,0,0);
	}

	public static MediaFormat audioFormat ( SampleType sampleType, int sampleRate, int channelCount )
	{
		return new MediaFormat(0,0,null,sampleType,sampleRate,channelCount);
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public AlphaType getAlphaType()
	{
		return alphaType;
	}

	public SampleType getSampleType()
	{
		return sampleType;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannelCount()
	{
		return channelCount;
	}
}
