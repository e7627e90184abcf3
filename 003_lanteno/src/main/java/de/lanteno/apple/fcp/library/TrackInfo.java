/*
 * Pairs a stream kind, audio or video, with an ImageFormat. isVideo and isAudio compare the stored
 * kind, so a null kind makes both return false.
 */
package de.lanteno.apple.fcp.library;

class TrackInfo {

    protected enum StreamKind {
        AUDIO, VIDEO
    }

    private StreamKind kind;

    private ImageFormat info;

    protected TrackInfo(StreamKind kind, ImageFormat info) {
        this.kind = kind;
        this.info = info;
    }

    protected boolean isVideo() {
        return this.kind == StreamKind.VIDEO;
    }

    protected boolean isAudio() {
        return this.kind == StreamKind.AUDIO;
    }

    protected ImageFormat getInfo() {
        return info;
    }
}
