/*
 * Pairs a MediaKind with a MediaFormat handle; isVideo and isAudio only compare the kind, and the
 * protected constructor limits creation to this package and subclasses.
 */
package de.lanteno.apple.bin;

import de.lanteno.apple.clip.MediaFormat;

public class TrackEntry {

    private MediaKind kind;
    private MediaFormat handle;

    protected TrackEntry(MediaKind kind, MediaFormat handle) {
        this.kind = kind;
        this.handle = handle;
    }

    public boolean isVideo() {
        return kind == MediaKind.VIDEO;
    }

    protected boolean isAudio() {
        return kind == MediaKind.AUDIO;
    }

    public MediaFormat getHandle() {
        return handle;
    }
}
