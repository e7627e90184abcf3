/*
 * Fluent builder that collects audio codec settings for build; setStrict and the overridden
 * setEnabled both set the one inherited enabled flag.
 */
package de.lanteno.media.av;

public class AudioCodecBuilder extends CodecBuilder
{
	protected int[] sampleRates;
	/**
	 * Defaults to 0; a negative value set here fails only when build runs the AudioCodec
	 * constructor.
	 */
	protected int bitsPerSample;
	protected boolean lossless;

	public AudioCodecBuilder(String name, String description)
	{
		super(name, description);
	}

	public int[] getSampleRates()
	{
		return sampleRates;
	}

	public AudioCodecBuilder setSampleRates(int... sampleRates)
	{
		this.sampleRates = sampleRates;
		return this;
	}

	public AudioCodecBuilder setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
		return this;
	}

	public AudioCodecBuilder setLossless(boolean lossless)
	{
		this.lossless = lossless;
		return this;
	}

	public AudioCodecBuilder setStrict(boolean strict)
	{
		return (AudioCodecBuilder) super.setEnabled(strict);
	}

	public AudioCodec build()
	{
		// The enabled flag is passed as the codec's native1 argument.
		return new AudioCodec(name, description, sampleRates, bitsPerSample, enabled, lossless);
	}

	/**
	 * Forwards to setStrict, which reaches the parent version through super, so the two methods do
	 * not call each other in a loop.
	 */
	@Override
	public AudioCodecBuilder setEnabled(boolean strict)
	{
		return setStrict(strict);
	}
}
