package de.lanteno.apple.clip;

/**
 * Holds either video properties or audio properties. The fields of the other kind stay 0 or null.
 */
class MediaFormat
{
	private int width;
	private int height;
	private AlphaType alphaType;
	private SampleType sampleType;
	private int sampleRate;
	private int channelCount;
	private boolean enabled;

	/**
	 * The constructor is private, so instances come only from videoFormat or audioFormat.
	 */
	private MediaFormat ( int width, int height, AlphaType alphaType, SampleType sampleType, int sampleRate, int channelCount )
	{
		this.width = width;
		this.height = height;
		this.alphaType = alphaType;
		this.sampleType = sampleType;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
	}

	/**
	 * Sample type stays null and rate and channel count stay 0.
	 */
	protected static MediaFormat videoFormat ( int width, int height, AlphaType alphaType )
	{
		return new MediaFormat(width,height,alphaType,null,0,0);
	}

	/**
	 * Width and height stay 0 and alpha type stays null.
	 */
	protected static MediaFormat audioFormat ( SampleType sampleType, int sampleRate, int channelCount )
	{
		return new MediaFormat(0,0,null,sampleType,sampleRate,channelCount);
	}

	protected int getWidth()
	{
		return width;
	}

	protected int getHeight()
	{
		return height;
	}

	protected AlphaType getAlphaType()
	{
		return alphaType;
	}

	protected SampleType getSampleType()
	{
		return sampleType;
	}

	protected int getSampleRate()
	{
		return sampleRate;
	}

	protected int getChannelCount()
	{
		return channelCount;
	}
}
