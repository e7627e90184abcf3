/*
 * Video specialisation of Codec2 with lossless and hardware flags and a pixel-format list. The
 * list is copied in the constructor and again by getPixelFormats, so neither the builder's list
 * nor a caller can change it afterwards.
 */
package de.lanteno.media.av;

import java.util.ArrayList;
import java.util.List;

public class VideoCodec extends Codec2 {

	private final List<PixelFormat> pixelFormats;
	private final boolean lossless;
	private final boolean hardware;

	VideoCodec(String name, String description, boolean canEncode, boolean lossless, boolean hardware, List<PixelFormat> supportedPixelFormats) {

		super(name, description, canEncode);

		this.lossless = lossless;
		this.hardware = hardware;

		this.pixelFormats = new ArrayList<>(supportedPixelFormats);
	}

	public boolean isLossless() {
		return lossless;
	}

	public boolean isHardware() {
		return hardware;
	}

	public List<PixelFormat> getPixelFormats() {
		return new ArrayList<>(pixelFormats);
	}

	/**
	 * Throws IllegalArgumentException whenever the lookup result is not a VideoCodec, null
	 * included.
	 */
	public static VideoCodec fromName(String name) {

		Codec2 codec = Codec2.findByName(name);

		if(codec instanceof VideoCodec) {
			return (VideoCodec)codec;
		}

		throw new IllegalArgumentException(name + " is not a video codec");
	}
}
