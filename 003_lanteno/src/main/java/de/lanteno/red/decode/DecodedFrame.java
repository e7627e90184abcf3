/*
 * Holds the decode mode, scaled pixel size and timing that ClipDecoder.buildFrame attaches to each
 * decoded buffer as metadata; all fields are final and set once in the constructor.
 */
package de.lanteno.red.decode;

import com.google.common.primitives.Ints;

import de.lanteno.media.av.time.RationalTime;
import de.lanteno.red.VideoDecodeMode;

/**
 * Information of a decoded {@link de.lanteno.media.av.MediaBuffer}.
 */
public class DecodedFrame {

	private final VideoDecodeMode mode;
	private final long width;
	private final long height;

	private final RationalTime timestamp;
	private final RationalTime frameDuration;

	public DecodedFrame(VideoDecodeMode mode, long width, long height,
	                    RationalTime timestamp, RationalTime frameDuration) {
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.timestamp = timestamp;
		this.frameDuration = frameDuration;
	}

	/**
	 * Width and height are stored as long and narrowed here; a value beyond int range throws
	 * IllegalArgumentException instead of wrapping.
	 */
	public int getWidth() {
		return Ints.checkedCast(width);
	}

	public int getHeight() {
		return Ints.checkedCast(height);
	}

	public VideoDecodeMode getMode() {
		return mode;
	}

	public RationalTime getTimestamp() {
		return timestamp;
	}

	public RationalTime getFrameDuration() {
		return frameDuration;
	}
}
