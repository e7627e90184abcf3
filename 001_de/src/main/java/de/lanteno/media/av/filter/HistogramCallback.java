package de.lanteno.media.av.filter;

/**
 * Receives each new Histogram on the thread that runs transform.
 */
public interface HistogramCallback {
  void process(Histogram histogram);
}
