/*
 * Holds one channel's bin fractions in Histogram's three-array layout and turns them into a sparse
 * Signature2.
 */
package de.lanteno.media.av.filter;

public class NormalizedHistogram {

    private final double[][] bins;
    private final Channel channel;

    public NormalizedHistogram(double[][] bins, Channel channel) {
        this.bins = bins;
        this.channel = channel;
    }

    public Signature2 toSignature() {
        return new Signature2(bins, channel);
    }
}
