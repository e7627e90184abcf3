package de.lanteno.media.av.filter;

/**
 * Receives each new Histogram of a HistogramFilter on the thread that runs the filter.
 */
public interface HistogramListener {
    void process(Histogram histogram);
}
