/*
 * Audio stream entry bound to an AudioCodec, with its sample rates and channel layouts. The
 * getters hand out copies, while the constructor and protected setters keep arrays as passed.
 */
package de.lanteno.media.av;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;

public class AudioStream extends CodecNamedLibrary
{
	private int[] sampleRates;
	private SampleFormat[] channelLayouts;

	protected AudioStream(
			AudioCodec audioCodec, String name, String description, int[] sampleRates)
	{
		super(audioCodec, name, description);
		this.sampleRates = sampleRates;
		// Starts as every SampleFormat constant until setChannelLayouts replaces it.
		this.channelLayouts = SampleFormat.values();
	}

	@Override
	public AudioCodec getCodec()
	{
		return (AudioCodec) super.getCodec();
	}

	public int[] getSampleRates()
	{
		// Throws NullPointerException when the stream was given no sample rates.
		return Arrays.copyOf(this.sampleRates, this.sampleRates.length);
	}

	public ImmutableList<SampleFormat> getChannelLayouts()
	{
		return ImmutableList.copyOf(this.channelLayouts);
	}

	protected void setSampleRates(int[] sampleRates)
	{
		this.sampleRates = sampleRates;
	}

	protected void setChannelLayouts(SampleFormat[] channelLayouts)
	{
		this.channelLayouts = channelLayouts;
	}
}
