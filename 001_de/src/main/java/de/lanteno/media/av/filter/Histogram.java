/*
 * Answers queries on per-channel counts stored by channel ordinal, each as three arrays: the
 * regular range, the bins below it and the bins above it. The accessors flatten, fold or sum these
 * arrays, turn them into fractions or a sparse Signature2, and cache the largest bin per channel.
 */
package de.lanteno.media.av.filter;

import de.lanteno.base.Pair;
import de.lanteno.media.av.RangeConversion.PixelRange;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the computed bins for a set of channels. For each channel, the bins of the regular range
 * are kept together with the bins below and the bins above that range.
 */
public class Histogram {
    
    /**
     * Indexed by Channel ordinal; each element is {regular, below, above}.
     */
    private final List<int[][]> binsByChannel;
    private final int[] channelTotals;
    private final PixelRange source;
    /**
     * One slot per Channel constant; MIN_VALUE means the maximum has not been computed yet.
     */
    private int[] maxCache = new int[] {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    private final ChannelSelection channels;
    private int pixelCount;


    Histogram(List<int[][]> binsByChannel, ChannelSelection channels, int pixelCount, int[] channelTotals, PixelRange source) {
        this.binsByChannel = binsByChannel;
        this.channels = channels;
        this.pixelCount = pixelCount;
        this.channelTotals = channelTotals;
        this.source = source;
    }

    public ChannelSelection getChannels() {
        return channels;
    }

    public int getChannelTotal(Channel channel) {
        return channelTotals[channel.ordinal()];
    }

    public int getPixelCount() {
        return pixelCount;
    }

    public int getGrandTotal() {
        int total = 0;
        for (int t : channelTotals) {
            total += t;
        }
        return total;
    }

    public PixelRange getSource() {
        return source;
    }
    
    /**
     * Places the below, regular and above bins end to end. With 2, 4 and 3 bins, the regular range
     * starts at index 2 of a 9-entry array.
     */
    public int[] getBins(Channel channel) {
        final int[][] bins = binsByChannel.get(channel.ordinal());
        int[] result = new int[bins[0].length + bins[1].length + bins[2].length];
        System.arraycopy(bins[1], 0, result, 0, bins[1].length);
        System.arraycopy(bins[0], 0, result, bins[1].length, bins[0].length);
        System.arraycopy(bins[2], 0, result, bins[1].length + bins[0].length, bins[2].length);
        return result;
    }

    /**
     * Keeps the length of the regular range by adding every below count to its first bin and every
     * above count to its last bin; the regular array must not be empty.
     */
    public int[] getWrappedBins(Channel channel) {
        final int[][] bins = binsByChannel.get(channel.ordinal());
        int[] result = Arrays.copyOf(bins[0], bins[0].length);
        for (int i = 0; i < bins[1].length; i++) {
            result[0] += bins[1][i];
        }
        for (int i = 0; i < bins[2].length; i++) {
            result[result.length - 1] += bins[2][i];
        }
        return result;
    }

    /**
     * Returns the summed below-range counts first and the summed above-range counts second.
     */
    public Pair<Integer, Integer> getSideTotals(Channel channel) {
        int left = 0;
        int right = 0;
        final int[][] bins = binsByChannel.get(channel.ordinal());
        for (int i = 0; i < bins[1].length; i++) {
            left += bins[1][i];
        }
        for (int i = 0; i < bins[2].length; i++) {
            right += bins[2][i];
        }
        return Pair.of(left, right);
    }
    
    /**
     * Scans all three arrays once per channel and caches the maximum. If every array is empty, the
     * result stays MIN_VALUE and the scan repeats on each call.
     */
    public int getMaxBin(Channel channel) {
        int ordinal = channel.ordinal();
        if (maxCache[ordinal] == Integer.MIN_VALUE) {
            int max = Integer.MIN_VALUE;
            for (int v : binsByChannel.get(ordinal)[0]) {
                max = Math.max(v, max);
            }
            for (int v : binsByChannel.get(ordinal)[1]) {
                max = Math.max(v, max);
            }
            for (int v : binsByChannel.get(ordinal)[2]) {
                max = Math.max(v, max);
            }
            maxCache[ordinal] = max;
        }
        return maxCache[ordinal];
    }
    
    public Signature2 getSignature(Channel channel) {
        return new Signature2(binsByChannel.get(channel.ordinal()), channel);
    }

    /**
     * Divides every bin, including those outside the range, by the channel total; a zero total
     * gives NaN or infinity.
     */
    public NormalizedHistogram getNormalized(Channel channel) {
        int[][] bins = binsByChannel.get(channel.ordinal());
        double[][] normalized = new double[][] {
                new double[bins[0].length],
                new double[bins[1].length],
                new double[bins[2].length]
        };
        for (int i = 0; i < bins.length; i++) {
            for (int j = 0; j < bins[i].length; j++) {
                normalized[i][j] = (double) bins[i][j] / (double) getChannelTotal(channel);
            }
        }
        return new NormalizedHistogram(normalized, channel);
    }
}
