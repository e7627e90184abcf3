/*
 * Holds the histogram of one frame for the four Channel2 channels, indexed by ordinal. Each
 * channel has three int arrays: [0] for in-range values, [1] for values below zero keyed by
 * magnitude, and [2] for values above the maximum keyed by excess. counts holds the number of
 * samples visited per channel. Views, folded counts and normalized forms are all derived on
 * request from these arrays.
 */
package de.lanteno.media.av.audiomapping;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.ColorRange;

import java.util.Arrays;
import java.util.List;

public class Histogram {
  private final List<int[][]> bins;
  private final int[] counts;
  private final ColorRange format;
  /**
   * Caches getMax per channel; Integer.MIN_VALUE marks a slot as not yet computed.
   */
  private int[] maxima = new int[] {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
    Integer.MIN_VALUE};
  private final ChannelSet channels;
  private int bits;

  Histogram(List<int[][]> bins, ChannelSet channels, int bits, int[] counts, ColorRange format) {
    this.bins = bins;
    this.channels = channels;
    this.bits = bits;
    this.counts = counts;
    this.format = format;
  }

  public ChannelSet getChannels() {
    return this.channels;
  }

  /**
   * Returns the channel's sample count from counts, not its largest bin; getNormalized divides by
   * this value.
   */
  public int getMaximum(Channel2 channel) {
    return this.counts[channel.ordinal()];
  }

  public int getBits() {
    return bits;
  }

  /**
   * Sums the sample counts of all four channels, so each visited pixel is counted four times.
   */
  public int getTotal() {
    int t = 0;
    for (int i : counts) {
      t += i;
    }

    return t;
  }

  public ColorRange getFormat() {
    return format;
  }

  public int[] getBins(Channel2 channel) {
    int[][] bins = this.bins.get(channel.ordinal());
    // The result is ordered below-range, in-range, above-range. With 256 bins each, it has 768
    // entries and the in-range part starts at 256.
    int[] r = new int[bins[0].length + bins[1].length + bins[2].length];
    System.arraycopy(bins[1], 0, r, 0, bins[1].length);
    System.arraycopy(bins[0], 0, r, bins[1].length, bins[0].length);
    System.arraycopy(bins[2], 0, r, bins[1].length + bins[0].length, bins[2].length);
    return r;
  }

  public int[] getCounts(Channel2 channel) {
    int[][] bins = this.bins.get(channel.ordinal());
    // Folds every below-range bin into the first entry and every above-range bin into the last.
    // The result has the in-range length.
    int[] q = Arrays.copyOf(bins[0], bins[0].length);
    for (int i = 0; i < bins[1].length; ++i) {
      q[0] += bins[1][i];
    }
    for (int i = 0; i < bins[2].length; ++i) {
      q[q.length - 1] += bins[2][i];
    }
    return q;
  }

  public Pair<Integer, Integer> getOutOfRangeCounts(Channel2 channel) {
    int invalidBelow = 0;
    int invalidAbove = 0;
    int[][] bins = this.bins.get(channel.ordinal());
    for (int i = 0; i < bins[1].length; ++i) {
      invalidBelow += bins[1][i];
    }
    for (int i = 0; i < bins[2].length; ++i) {
      invalidAbove += bins[2][i];
    }
    return Pair.of(invalidBelow, invalidAbove);
  }

  public int getMax(Channel2 channel) {
    int index = channel.ordinal();
    // Takes the largest single bin across all three arrays once and reuses it on later calls.
    if (maxima[index] == Integer.MIN_VALUE) {
      int m = Integer.MIN_VALUE;
      for (int i : bins.get(index)[0]) {
        m = Math.max(i, m);
      }
      for (int i : bins.get(index)[1]) {
        m = Math.max(i, m);
      }
      for (int i : bins.get(index)[2]) {
        m = Math.max(i, m);
      }
      maxima[index] = m;
    }
    return maxima[index];
  }

  public HistogramView getView(Channel2 channel) {
    return new HistogramView(this.bins.get(channel.ordinal()), channel);
  }

  public NormalizedHistogram getNormalized(Channel2 channel) {
    int[][] bins = this.bins.get(channel.ordinal());
    double[][] normalized = new double[][] {new double[bins[0].length], new double[bins[1].length],
      new double[bins[2].length]};
    for (int normIndex = 0; normIndex < bins.length; ++normIndex) {
      for (int i = 0; i < bins[normIndex].length; ++i) {
        // Each bin becomes its share of the channel's samples. A count of zero yields NaN or
        // Infinity, since the division is in double.
        normalized[normIndex][i] = ((double) bins[normIndex][i]) / getMaximum(channel);
      }
    }
    return new NormalizedHistogram(normalized, channel);
  }
}
