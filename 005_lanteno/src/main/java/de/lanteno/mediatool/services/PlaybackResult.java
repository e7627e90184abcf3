/*
 * Carries the outcome of PlaybackChecker.analyzePlayback; the package-private fields are read
 * directly by isPlayable, while callers outside the package see only the two playability flags.
 */
package de.lanteno.mediatool.services;

import de.lanteno.content.Digest;
import de.lanteno.media.av.streams.StreamInfo;

public class PlaybackResult {

	final Digest contentType;
	final StreamInfo streamInfo;
	final boolean videoPlayable;
	final boolean audioPlayable;
	
	PlaybackResult(Digest contentType, StreamInfo streamInfo, boolean videoPlayable, boolean audioPlayable) {
		this.contentType = contentType;
		this.streamInfo = streamInfo;
		this.videoPlayable = videoPlayable;
		this.audioPlayable = audioPlayable;
	}
	
	public boolean isVideoPlayable() {
		return videoPlayable;
	}
	
	public boolean isAudioPlayable() {
		return audioPlayable;
	}
}
