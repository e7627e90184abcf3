/*
 * Holds the label and signal of one waveform row that DiffImageRenderer.render draws, together
 * with the renderer that created it.
 */
package de.lanteno.media.av.analysis;

class SeriesEntry {
    public final String label;
    public final Signal signal;

    final DiffImageRenderer owner;

    SeriesEntry(DiffImageRenderer owner, String label, Signal signal) {
        this.owner = owner;
        this.label = label;
        this.signal = signal;
    }
}
