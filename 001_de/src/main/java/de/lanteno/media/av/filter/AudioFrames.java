/*
 * Converts between audio frame counts and byte sizes. Planar sizes cover one plane, and
 * interleaved sizes cover all channels together.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;

public class AudioFrames {

	public static int framesIn(MediaBuffer in) {
		Preconditions.checkNotNull(in, "null in-buffer");
		final AudioStream inputStream = (AudioStream) in.getMetadata(Stream2.class);
		// Only the first buffer's limit is measured, so for planar data the count comes from one
		// plane. Interleaved bytes are first split across channels: 4000 bytes of 16-bit stereo
		// become 2000 per channel, which is 1000 frames.
		int suppliedBytes = in.getBuffer(0).limit();
		if (!inputStream.getSampleFormat().isPlanar()) {
			suppliedBytes = suppliedBytes / inputStream.getChannelLayout().getChannelCount();
		}
		return suppliedBytes / (inputStream.getSampleFormat().getBitWidth() / 8);
	}

	public static long bytesFor(long amount, AudioStream stream) {
		// This is the inverse of framesIn. For example, 1000 frames of 16-bit interleaved stereo
		// give 2000 bytes, multiplied by 2 channels for 4000.
		long result = (amount * stream.getSampleFormat().getBitWidth()) / 8;
		if (stream.getSampleFormat().isPlanar()) {
			return result;
		}
		return result * stream.getChannelLayout().getChannelCount();
	}

	/**
	 * bytesFor for the library's audio track: 1000 frames of 24 bits give 3000 bytes per plane.
	 */
	public static long bytesForFrames(long samples, Picture type) {
		long bytes = samples * type.getSampleFormat().getBitWidth() / 8L;
		if (type.getSampleFormat().isPlanar()) {
			return bytes;
		}
		return bytes * type.getChannelLayout().trackCount();
	}

}
