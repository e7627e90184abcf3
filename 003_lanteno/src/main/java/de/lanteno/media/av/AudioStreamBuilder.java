/*
 * Fluent builder that gathers an AudioCodec, name, description, sample rates and channel layouts,
 * and builds an AudioStream.
 */
package de.lanteno.media.av;

public class AudioStreamBuilder
{
	protected final AudioCodec audioCodec;
	protected final String description;
	protected final String codecName;
	protected int[] sampleRates;
	protected SampleFormat[] channelLayouts;

	public AudioStreamBuilder(
			AudioCodec audioCodec, String codecName, String description)
	{
		this.audioCodec = audioCodec;
		this.codecName = codecName;
		this.description = description;
	}

	public int[] getSampleRates()
	{
		return sampleRates;
	}

	public SampleFormat[] getChannelLayouts()
	{
		return channelLayouts;
	}

	/**
	 * Stores the varargs array itself; called with no arguments, it holds an empty array rather
	 * than null.
	 */
	public AudioStreamBuilder withSampleRates(int... sampleRates)
	{
		this.sampleRates = sampleRates;
		return this;
	}

	public AudioStreamBuilder withChannelLayouts(SampleFormat... channelLayouts)
	{
		this.channelLayouts = channelLayouts;
		return this;
	}

	public AudioStream build()
	{
		// codecName becomes the stream's name, and a null sampleRates array reaches the stream
		// unchanged.
		return new AudioStream(audioCodec, codecName, description, sampleRates);
	}
}
