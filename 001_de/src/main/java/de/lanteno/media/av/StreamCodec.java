package de.lanteno.media.av;

/**
 * An audio codec with the media group it belongs to, its bit depth (0 when the codec has no fixed
 * sample width) and the sample rates it supports (empty when any rate is accepted).
 */
public class StreamCodec extends Codec2 {

	public static final MediaType AUDIO = MediaType.AUDIO;

	private final MediaType group;
	private final int bitDepth;
	private final int[] sampleRates;

	StreamCodec(String name, String description, boolean lossless, MediaType group, int bitDepth, int[] sampleRates) {
		super(name, description, lossless);
		this.group = group;
		this.bitDepth = bitDepth;
		this.sampleRates = sampleRates;
	}

	public MediaType getGroup() {
		return group;
	}

	public int getBitDepth() {
		return bitDepth;
	}

	public int[] getSampleRates() {
		return sampleRates.clone();
	}

	/** Uncompressed PCM codecs are the ones named "PCM ...". */
	public boolean isPcm() {
		return getName().startsWith("PCM");
	}
}
