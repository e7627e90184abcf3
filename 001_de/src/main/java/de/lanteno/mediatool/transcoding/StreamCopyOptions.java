/*
 * Holds two flags that say whether the video and audio streams are copied. Both start false, and
 * each setter returns this so that calls can be chained.
 */
package de.lanteno.mediatool.transcoding;

public class StreamCopyOptions {

    private boolean copyVideo;
    private boolean copyAudio;

    boolean isCopyVideo() {
        return copyVideo;
    }

    StreamCopyOptions setCopyVideo(boolean copyVideo) {
        this.copyVideo = copyVideo;
        return this;
    }

    boolean isCopyAudio() {
        return copyAudio;
    }

    StreamCopyOptions setCopyAudio(boolean copyAudio) {
        this.copyAudio = copyAudio;
        return this;
    }
}
