/*
 * Maps the two command-line engine kinds to an ffmpeg variant; PIPELINE has no variant and throws
 * IllegalStateException.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.ffmpeg.FfmpegVariant;

/**
 * 
 * Transcoding engines.
 * 
 */
public enum EncoderEngine {

	FFMPEG_CL,
	FFMBC_CL,
	PIPELINE;
	
	public FfmpegVariant getFfmpegVariant() {
		if (PIPELINE == this) {
			throw new IllegalStateException("getFfmpegVariant called on pipline engine type");
		}
		
		return this == FFMPEG_CL ? FfmpegVariant.FFMPEG : FfmpegVariant.FFMBC;
	}
}
