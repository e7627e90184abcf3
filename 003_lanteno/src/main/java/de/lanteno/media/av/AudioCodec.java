/*
 * Describes an audio codec by its sample rates, bits per sample and lossless flag, on top of the
 * shared codec data. fromName looks a codec up by name and accepts only audio ones.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;

public class AudioCodec extends Codec2
{
	public static final int[] SUPPORTED_SAMPLE_RATES =
			{8000, 11025, 22050, 32000, 44100, 48000, 88200, 96000, 176400, 192000};

	private final int[] sampleRates;
	private final int bitsPerSample;
	private final boolean lossless;

	AudioCodec(
			String name, String description, int[] sampleRates, int bitsPerSample, boolean native1,
			boolean lossless)
	{
		super(name, description, native1);
		// Zero passes; only negative depths fail.
		Preconditions.checkArgument(bitsPerSample >= 0, "negative values for bitsPerSample not allowed: " + bitsPerSample);
		// The array is stored and later returned without copying, so callers share one array.
		this.sampleRates = sampleRates;
		this.bitsPerSample = bitsPerSample;
		this.lossless = lossless;
	}

	public boolean isLossless()
	{
		return lossless;
	}

	public int[] getSampleRates()
	{
		return sampleRates;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public static AudioCodec fromName(String name)
	{
		Codec2 codec = Codec2.findByName(name);
		// A null lookup result also fails instanceof and ends in the exception.
		if (codec instanceof AudioCodec)
		{
			return (AudioCodec) codec;
		}
		throw new IllegalArgumentException(name + " is not an audio codec");
	}
}
