/*
 * Carries the four per-frame histograms from the GPU and presents them through ChannelLayout, with
 * the total taken from the red counts.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.media.player.ChannelLayout;
import de.lanteno.media.player.ColorChannel;

class HistogramResult implements ChannelLayout {

  private int[] red;
  private int[] green;
  private int[] blue;
  private int[] luma;
  private int cachedSum;

  /**
   * The arrays are stored as given, not copied.
   */
  HistogramResult(int[] r, int[] g, int[] b, int[] l) {
    this.red = r;
    this.green = g;
    this.blue = b;
    this.luma = l;
  }

  @Override
  public int[] getChannelMap(ColorChannel channel) {
    switch (channel) {
      case R:
        return red;
      case G:
        return green;
      case B:
        return blue;
      case Y:
        return luma;
    }
    throw new IllegalArgumentException("Unsupported channel: " + channel);
  }

  @Override
  public int getChannelStride(ColorChannel channel) {
    if (cachedSum == 0) {
      for (int i = 0; i < red.length; ++i) {
        cachedSum += red[i];
      }
    }
    return cachedSum;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("\ny[");
    for (int i = 0; i < luma.length; i++) {
      sb.append(i + ":" + luma[i]);
      sb.append(", ");
    }
    sb.append("]\n");
    sb.append("\nr[");
    for (int i = 0; i < red.length; i++) {
      sb.append(i + ":" + red[i]);
      sb.append(", ");
    }
    sb.append("]\n");
    return sb.toString();
  }
}
