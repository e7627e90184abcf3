/*
 * Holds one channel's three normalized arrays (in-range, below, above) from getNormalized and
 * wraps them in a HistogramView on request.
 */
package de.lanteno.media.av.audiomapping;

public class NormalizedHistogram {

  private final double[][] values;
  private final Channel2 channel;

  public NormalizedHistogram(double[][] normalized, Channel2 channel) {
    this.values = normalized;
    this.channel = channel;
  }

  public HistogramView toView() {
    return new HistogramView(this.values, this.channel);
  }
}
