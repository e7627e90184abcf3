package de.lanteno.apple.bin;

/**
 * Pairs a track handle with its media kind. No setter exists, so both stay as constructed.
 */
public class TrackEntry {

    private MediaKind kind;
    private TrackFormat handle;

    protected TrackEntry(MediaKind kind, TrackFormat handle) {
        this.kind = kind;
        this.handle = handle;
    }

    public boolean isVideo() {
        return kind == MediaKind.VIDEO;
    }

    protected boolean isAudio() {
        return kind == MediaKind.AUDIO;
    }

    public TrackFormat getHandle() {
        return handle;
    }
}
