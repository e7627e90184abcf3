/*
 * Describes one encoder implementation for a VideoCodec. Family and name go to CodecNamedLibrary;
 * the class adds the accepted pixel formats and whether the encoder produces intra frames only.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class VideoEncoder extends CodecNamedLibrary {

	private final List<PixelFormat> pixelFormats;
	private final boolean intraOnly;

	protected VideoEncoder(VideoCodec codec, String family, String name, List<PixelFormat> pixelFormats, boolean intraOnly) {

		super(codec, family, name);

		// Null or empty lists are rejected, so getPixelFormats below never falls back to the
		// codec's formats.
		Preconditions.checkNotNull(pixelFormats);
		Preconditions.checkArgument(!pixelFormats.isEmpty(), "Video encoder must support at least one pixel format");

		this.intraOnly = intraOnly;

		this.pixelFormats = new ArrayList<>(pixelFormats);
	}

	@Override
	public VideoCodec getCodec() {
		return (VideoCodec)super.getCodec();
	}

	public boolean isIntraOnly() {
		return intraOnly;
	}

	public List<PixelFormat> getPixelFormats() {

		return  pixelFormats.isEmpty() ? getCodec().getPixelFormats() : pixelFormats;
	}
}
