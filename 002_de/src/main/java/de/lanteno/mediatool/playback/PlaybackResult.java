/*
 * Outcome of a playback check: the detected content type, the container info, and separate
 * verdicts for video and audio. PlaybackSupportChecker reads the package-private fields directly.
 * contentType or mediaInfo stay null when detection stopped early or failed.
 */
package de.lanteno.mediatool.playback;

import de.lanteno.content.ContentType2;
import de.lanteno.media.av.info.MediaContainer;

public class PlaybackResult {

    final ContentType2 contentType;
    final MediaContainer mediaInfo;
    final boolean videoPlayable;
    final boolean audioPlayable;

    PlaybackResult(ContentType2 contentType, MediaContainer mediaInfo, boolean videoPlayable, boolean audioPlayable) {
        this.contentType = contentType;
        this.mediaInfo = mediaInfo;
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
