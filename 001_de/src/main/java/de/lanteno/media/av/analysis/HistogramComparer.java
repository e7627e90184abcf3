/*
 * Measures how different two analysis results are, keeping the worst pair. compareFrames pairs
 * video frames by position and scores each pair with histogramDifference, the mean per-bin
 * Manhattan distance of normalized red, green and blue histograms. compareChannels pairs channel
 * signals by position and uses each signal's own distance for the given type; with no channels on
 * either side it returns 0.
 */
package de.lanteno.media.av.analysis;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;

import de.lanteno.media.av.filter.Channel;
import de.lanteno.media.av.filter.DistanceMetric;
import de.lanteno.media.av.filter.Histogram;
import de.lanteno.media.av.filter.Signature2;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple histogram comparison for audio and video streams.
 */
public class HistogramComparer {

    private static Logger log = LoggerFactory.getLogger(HistogramComparer.class);

    /**
     * Compare the frames of two analysis with a color distance metric.
     *
     * @param data1 the first analysis, must not be null
     * @param data2 the second analysis result, must not be null
     * @return the greatest difference of the histograms
     */
    public static float compareFrames(AnalysisResult data1, AnalysisResult data2)
    {
        // Frames are matched purely by list index, so both results must cover the same frame
        // sequence in the same order.
        final List<VideoFrame> frames1 = data1.findFrames((Predicate) null);
        final List<VideoFrame> frames2 = data2.findFrames((Predicate) null);
        checkArgument(!frames1.isEmpty(), "no matching frames to compare for data1");
        checkArgument(!frames2.isEmpty(), "no matching frames to compare for data2");
        checkArgument(frames1.size() == frames2.size(), "number of frames unequal "
                                                        + frames1.size()
                                                        + "!="
                                                        + frames2.size());

        float maxdiff = 0;

        for (int i = 0; i < frames1.size(); i++) {
            VideoFrame f1 = frames1.get(i);
            VideoFrame f2 = frames2.get(i);


            Histogram histogram1 = f1.getAnalysis();
            if (histogram1 == null) {
                throw new IllegalArgumentException("data 1 does not seem to have frame histogram computed");
            }
            Histogram histogram2 = f2.getAnalysis();
            if (histogram2 == null) {
                throw new IllegalArgumentException("data 2 does not seem to have frame histogram computed");
            }

            final float d = histogramDifference(histogram1, histogram2);
            maxdiff = Math.max(maxdiff, d);
            log.debug("histogram difference for frame " + i + ": " + d);
        }

        return maxdiff;
    }

    /**
     * type is passed unchanged to Signal.distance; the result is the largest per-channel distance,
     * starting from 0.
     */
    public static double compareChannels(AnalysisResult data1, AnalysisResult data2, int type)
    {
        List<Signal> channels1 = data1.getChannels();
        List<Signal> channels2 = data2.getChannels();
        checkArgument(channels1.size() == channels2.size(), "Number of channels does not match");

        double maxdiff = 0;

        for (int i = 0; i < channels1.size(); i++) {
            double d = channels1.get(i).distance(channels2.get(i), type);
            maxdiff = Math.max(maxdiff, d);
        }

        return maxdiff;
    }

    public static float histogramDifference(Histogram h1, Histogram h2)
    {
        checkNotNull(h1, "null histogram1");
        checkNotNull(h2, "null histogram2");
        // The check compares pixel counts of the two histograms.
        checkArgument(h1.getPixelCount() == h2.getPixelCount(), "histograms do not have equal number of bins: " + h1.getPixelCount() + " != " + h2.getPixelCount());

        // choose same channel
        double d = 0;
        int bins = 0;
        for (Channel c : new Channel[] {Channel.R, Channel.G, Channel.B}) {
            Signature2 histogram1 = h1.getSignature(c).normalize();
            Signature2 histogram2 = h2.getSignature(c).normalize();
            bins += histogram1.getNumBins();
            d += histogram1.distance(histogram2, DistanceMetric.manhattan);
        }

        // Dividing by the bins summed over all three channels gives the mean distance per bin, so
        // 256 bins per channel give a divisor of 768; the cast binds to d, so the division is done
        // in float.
        return (float) d / bins;
    }
}
