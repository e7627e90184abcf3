/*
 * Receives a computed Histogram through process.
 */
package de.lanteno.media.av.audiomapping;

import de.lanteno.media.av.filter.Histogram;

public interface HistogramCallback {
  void process(Histogram histogram);
}
