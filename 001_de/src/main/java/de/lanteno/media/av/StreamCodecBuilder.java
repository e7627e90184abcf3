/*
 * Fluent builder for StreamCodec: the setters fill defaults, and build() combines them with the
 * name, description and lossless flag kept by CodecBuilder.
 */
package de.lanteno.media.av;

/**
 * Builds the audio codecs that Codec2 registers.
 */
public class StreamCodecBuilder extends CodecBuilder {

	private MediaType group = MediaType.AUDIO;
	/**
	 * Stays 0 unless set, which StreamCodec reads as no fixed sample width.
	 */
	private int bitDepth;
	/**
	 * Empty unless set, meaning any sample rate is accepted.
	 */
	private int[] sampleRates = new int[0];

	public StreamCodecBuilder(String codecName, String codecDescription) {
		super(codecName, codecDescription);
	}

	public StreamCodecBuilder setGroup(MediaType group) {
		this.group = group;
		return this;
	}

	public StreamCodecBuilder setBitDepth(int bitDepth) {
		this.bitDepth = bitDepth;
		return this;
	}

	public StreamCodecBuilder setSampleRates(int[] sampleRates) {
		// Copies the array, so later changes to the caller's array do not reach the codec.
		this.sampleRates = sampleRates.clone();
		return this;
	}

	@Override
	public StreamCodecBuilder setLossless(boolean lossless) {
		// Narrows the return type so chains such as setLossless(true).build() compile.
		return (StreamCodecBuilder) super.setLossless(lossless);
	}

	public StreamCodec build() {
		return new StreamCodec(name, description, lossless, group, bitDepth, sampleRates);
	}
}
