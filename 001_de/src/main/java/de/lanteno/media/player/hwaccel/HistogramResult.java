/*
 * Wraps the four per-channel histograms read back from the GPU as a ColorConverter, returning the
 * array for a requested channel and a lazily computed total.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.media.player.ColorChannel;
import de.lanteno.media.player.ColorConverter;

/**
 * Holds the arrays as given; getHistogram returns them without copying.
 */
class HistogramResult implements ColorConverter {

  private int[] r, g, b, y;

  /**
   * Cached total; 0 means it has not been computed yet.
   */
  private int sum;

  HistogramResult(int[] r, int[] g, int[] b, int[] y) {
    this.r = r;
    this.g = g;
    this.b = b;
    this.y = y;
  }

  @Override
  public int[] getHistogram(ColorChannel channel) {
    switch (channel) {
      case R:
        return r;
      case G:
        return g;
      case B:
        return b;
      case Y:
        return y;
      default:
        throw new IllegalArgumentException("Unsupported channel: " + channel);
    }
  }

  @Override
  public int getTotal(ColorChannel channel) {
    if (sum == 0) {
      for (int i = 0; i < r.length; i++)
        sum += r[i];
    }
    return sum;
  }

  /**
   * Lists the y bins and then the r bins as index:count pairs.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("\ny[");
    for (int i = 0; i < y.length; i++) {
      sb.append(i + ":" + y[i]);
      sb.append(", ");
    }
    sb.append("]\n");

    sb.append("\nr[");
    for (int i = 0; i < r.length; i++) {
      sb.append(i + ":" + r[i]);
      sb.append(", ");
    }
    sb.append("]\n");
    return sb.toString();
  }
}
