/*
 * Guava predicate that accepts an encoder when its getSpecification() result equals the codec id
 * given at construction.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.av.AudioCodecId;

class AudioEncoderMediaTypePredicate implements Predicate<FfmpegEncoder> {

	final AudioCodecId mediaType;
	
	AudioEncoderMediaTypePredicate(AudioCodecId mediaType) {
		this.mediaType = mediaType;
	}
	
	@Override
	public boolean apply(FfmpegEncoder input) {
		return input.getSpecification().equals(mediaType);
	}

}
