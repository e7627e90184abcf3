package de.lanteno.media.av;

/**
 * An audio codec with the media group it belongs to, its bit depth (0 when the codec has no fixed
 * sample width) and the sample rates it supports (empty when any rate is accepted). It is the
 * {@link AudioCodec} of the library layer's callers.
 */
public class StreamCodec extends AudioCodec {

	public static final MediaType AUDIO = MediaType.AUDIO;

	/** Uncompressed audio of any sample format (an encoder's codec). */
	public static final StreamCodec PCM = new StreamCodecBuilder("PCM", "PCM uncompressed").setLossless(true).build();

	/**
	 * Decoded audio by sample width only: packed and planar, integer and float samples of one
	 * width share a codec; the sample format travels with the stream.
	 */
	public static final StreamCodec PCM_8 = new StreamCodecBuilder("PCM 8", "PCM 8-bit").setBitDepth(8).setLossless(true).build();
	public static final StreamCodec PCM_16 = new StreamCodecBuilder("PCM 16", "PCM 16-bit").setBitDepth(16).setLossless(true).build();
	public static final StreamCodec PCM_24 = new StreamCodecBuilder("PCM 24", "PCM 24-bit").setBitDepth(24).setLossless(true).build();
	public static final StreamCodec PCM_32 = new StreamCodecBuilder("PCM 32", "PCM 32-bit").setBitDepth(32).setLossless(true).build();
	public static final StreamCodec PCM_8_BIT = PCM_8;
	public static final StreamCodec PCM_16_BIT = PCM_16;
	public static final StreamCodec PCM_32_BIT = PCM_32;

	private final MediaType group;
	private final int bitDepth;
	private final int[] sampleRates;

	StreamCodec(String name, String description, boolean lossless, MediaType group, int bitDepth, int[] sampleRates) {
		super(name, description, sampleRates, bitDepth, lossless, lossless);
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
