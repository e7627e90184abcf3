/*
 * Immutable audio track descriptor whose label has the index appended, so ("Track", 2) gives label
 * "Track2" and toString "AudioTrack<Track2>".
 */
package de.lanteno.mediatool.actions2;

public class AudioTrack {
    private final String label;
    private final int index;

    public AudioTrack(String label, int index) {
        this.label = label + index;
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return String.format("AudioTrack<%s>", label);
    }

    public int getIndex() {
        return index;
    }
}
