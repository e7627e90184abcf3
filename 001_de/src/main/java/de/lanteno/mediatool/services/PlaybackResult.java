package de.lanteno.mediatool.services;

import de.lanteno.content.ContentType2;
import de.lanteno.media.av.streams.MediaContainer;

/**
 * Outcome of PlaybackChecker.analyze. contentType and mediaInfo may be null when analysis stopped
 * early, and then both flags are false.
 */
public class PlaybackResult {

    final ContentType2 contentType;
    final MediaContainer mediaInfo;
    final boolean videoPlayable;
    final boolean audioPlayable;

    PlaybackResult(ContentType2 contentType,
            MediaContainer mediaInfo,
            boolean videoPlayable,
            boolean audioPlayable) {
        super();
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

    /**
     * True when the media has a video stream that will not play, or audio streams none of which
     * plays; media that could not be analysed counts as having issues.
     */
    public boolean hasIssues() {
        if (mediaInfo == null) {
            return true;
        }
        return (mediaInfo.getMainVideoStream() != null && !videoPlayable)
                || (!mediaInfo.getAudioStreams().isEmpty() && !audioPlayable);
    }
}
