/*
 * Collects lossless, hardware and pixel-format settings for a VideoCodec and creates it in
 * build(); setters return the builder for chaining.
 */
package de.lanteno.media.av;

import java.util.ArrayList;
import java.util.List;

public class VideoCodecBuilder extends CodecBuilder {

	protected boolean lossless;
	protected boolean hardware;

	protected final List<PixelFormat> pixelFormats = new ArrayList<PixelFormat>();

	public VideoCodecBuilder(String codecName, String codecDescription) {
		super(codecName, codecDescription);
	}

	public VideoCodecBuilder setHardware(boolean hardware) {
		this.hardware = hardware;
		return this;
	}

	public VideoCodecBuilder setLossless(boolean lossless) {
		this.lossless = lossless;
		return this;
	}

	/**
	 * A null varargs array is ignored. Formats accumulate across calls and duplicates are kept.
	 */
	public VideoCodecBuilder addPixelFormats(PixelFormat... pixelFormats) {

		if(pixelFormats != null) {
			for(PixelFormat pixelFormat: pixelFormats) {
				this.pixelFormats.add(pixelFormat);
			}
		}

		return this;
	}

	/**
	 * Narrows the return type so a chain can continue with the video setters.
	 */
	@Override
	public VideoCodecBuilder setEnabled(boolean enabled) {
		return (VideoCodecBuilder)super.setEnabled(enabled);
	}

	/**
	 * VideoCodec copies the list, so the builder can go on changing and building afterwards.
	 */
	public VideoCodec build() {
		return new VideoCodec(name, description, enabled, lossless, hardware, pixelFormats);
	}
}
