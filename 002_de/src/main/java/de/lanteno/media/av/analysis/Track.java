/*
 * Pairs a label with the ChannelBuffer that DiffRenderer draws as one waveform band, and keeps the
 * renderer that created it.
 */
package de.lanteno.media.av.analysis;

class Track {

    /** Track label */
    public final String label;

    /** Amplitude series */
    public final ChannelBuffer series;

    final DiffRenderer owner;

    Track(DiffRenderer owner, String label, ChannelBuffer data) {
        this.owner = owner;
        this.label = label;
        this.series = data;
    }
}
