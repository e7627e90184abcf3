/*
 * Pairs one codec with the pixel formats that can be played for it, letting PlaybackChecker test a
 * video stream by codec and pixel format.
 */
package de.lanteno.mediatool.services;

import com.google.common.collect.Sets;

import de.lanteno.media.av.Codec;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.VideoParams;

import java.util.Set;

class VideoPlaybackCapability {

	private Codec codec;
	private Set<PixelFormat> pixelFormats;
	
	VideoPlaybackCapability(Codec codec, PixelFormat... pixelFormats) {
		this.codec = codec;
		this.pixelFormats = Sets.newHashSet(pixelFormats);
	}
	
	// an empty pixel format set accepts any pixel format of the codec
	boolean matches(VideoParams videoStream) {
		// codec.equals takes the stream's codec as its argument, so a null stream codec is a
		// mismatch rather than an exception.
		return codec.equals(videoStream.getCodec()) && (pixelFormats.isEmpty() || pixelFormats.contains(videoStream.getPixelFormat()));
	}

	@Override
	public String toString() {
		return "VideoPlaybackCapability [codec=" + codec + ", pixelFormats=" + pixelFormats + "]";
	}
	
}
