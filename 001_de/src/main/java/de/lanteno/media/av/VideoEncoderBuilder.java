/*
 * Collects pixel formats and an intra-only flag for a VideoEncoder and creates the encoder in
 * build().
 */
package de.lanteno.media.av;

import java.util.ArrayList;
import java.util.List;

public class VideoEncoderBuilder {

	protected final List<PixelFormat> pixelFormats = new ArrayList<PixelFormat>();

	protected final VideoCodec codec;
	protected final String family;
	protected final String name;
	protected boolean intraOnly;

	public VideoEncoderBuilder(VideoCodec codec, String family, String name) {

		this.codec = codec;
		this.family = family;
		this.name = name;
	}

	/**
	 * Null arrays are ignored; formats accumulate and duplicates stay.
	 */
	public VideoEncoderBuilder addPixelFormats(PixelFormat... pixelFormats) {

		if(pixelFormats != null) {
			for(PixelFormat pixelFormat: pixelFormats) {
				this.pixelFormats.add(pixelFormat);
			}
		}

		return this;
	}

	public VideoEncoderBuilder setIntraOnly(boolean intraOnly) {

		this.intraOnly = intraOnly;
		return this;
	}

	/**
	 * Throws unless at least one pixel format was added, since VideoEncoder requires one.
	 * intraOnly defaults to false.
	 */
	public VideoEncoder build() {

		return new VideoEncoder(codec, family, name, pixelFormats, intraOnly);
	}
}
