/*
 * Guava predicate accepting an FfmpegCodec2 whose getCodec() equals the VideoCodec given at
 * construction; FfmpegEncoders.findVideoEncoder uses it.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.av.VideoCodec;

class VideoEncoderTypePredicate implements Predicate<FfmpegCodec2> {

	final VideoCodec type;
	
	VideoEncoderTypePredicate(VideoCodec type) {
		this.type = type;
	}
	
	@Override
	public boolean apply(FfmpegCodec2 input) {
		return input.getCodec().equals(type);
	}

}
