/*
 * Measures how far two analyses differ. It takes the largest histogram distance over video frames
 * paired by position, and the largest mean sample difference over audio channels paired by
 * position. Both maxima start at 0.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.filter.Channel;
import de.lanteno.media.av.filter.DistanceMetric;
import de.lanteno.media.av.filter.Histogram;
import de.lanteno.media.av.filter.Signature2;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaComparison {

    private static Logger log = LoggerFactory.getLogger(MediaComparison.class);

    /**
     * Frames are paired by list position, so both analyses need the same nonzero frame count, and
     * every frame needs a histogram; otherwise IllegalArgumentException is thrown. Each pair's
     * distance is logged at debug level.
     */
    public static float maxHistogramDifference(MediaAnalysis data1, MediaAnalysis data2) {
        List<MediaAnalysis.VideoFrame> frames1 = data1.getVideoFrames(null);
        List<MediaAnalysis.VideoFrame> frames2 = data2.getVideoFrames(null);

        Preconditions.checkArgument(!frames1.isEmpty(), "no matching frames to compare for data1");
        Preconditions.checkArgument(!frames2.isEmpty(), "no matching frames to compare for data2");
        Preconditions.checkArgument(frames1.size() == frames2.size(), "number of frames unequal " + frames1.size() + "!=" + frames2.size());

        float maxDiff = 0.0f;
        for (int i = 0; i < frames1.size(); i++) {
            MediaAnalysis.VideoFrame frame1 = frames1.get(i);
            MediaAnalysis.VideoFrame frame2 = frames2.get(i);
            Histogram hist1 = frame1.getHistogram();
            if (hist1 == null) {
                throw new IllegalArgumentException("data 1 does not seem to have frame histogram computed");
            }
            Histogram hist2 = frame2.getHistogram();
            if (hist2 == null) {
                throw new IllegalArgumentException("data 2 does not seem to have frame histogram computed");
            }

            float dist = histogramDifference(hist1, hist2);
            maxDiff = Math.max(maxDiff, dist);
            log.debug("histogram difference for frame " + i + ": " + dist);
        }
        return maxDiff;
    }

    /**
     * Channels from all audio tracks are paired by position, so both sides need the same total
     * count; with no channels the result is 0.0. sampleSkip shifts the reading of data2's
     * channels.
     */
    public static double maxChannelDifference(MediaAnalysis data1, MediaAnalysis data2, int sampleSkip) {
        List<MediaAnalysis.ChannelBuffer> ch1 = data1.getChannelBuffers();
        List<MediaAnalysis.ChannelBuffer> ch2 = data2.getChannelBuffers();

        Preconditions.checkArgument(ch1.size() == ch2.size(), "Number of channels does not match");

        double maxChannelEnergyDiff = 0.0d;
        for (int ch = 0; ch < ch1.size(); ch++) {
            maxChannelEnergyDiff = Math.max(maxChannelEnergyDiff, ch1.get(ch).differenceFrom(ch2.get(ch), sampleSkip));
        }
        return maxChannelEnergyDiff;
    }

    /**
     * Only the R bin counts are checked for equality. Each of R, G and B is normalized and
     * compared with the Manhattan metric, and the summed distance is divided by the total bins.
     * With 256 bins per channel, a sum of 3.84 over 768 bins gives 0.005.
     */
    public static float histogramDifference(Histogram hist1, Histogram hist2) {
        Preconditions.checkNotNull(hist1, "null histogram1");
        Preconditions.checkNotNull(hist2, "null histogram2");
        Preconditions.checkArgument(hist1.getBins(Channel.R).length == hist2.getBins(Channel.R).length, "histograms do not have equal number of bins: " + hist1.getBins(Channel.R).length + " != " + hist2.getBins(Channel.R).length);

        double diff = 0.0d;
        int numBins = 0;
        for (Channel channel : new Channel[] {Channel.R, Channel.G, Channel.B}) {
            Signature2 sig1 = hist1.getSignature(channel).normalize();
            Signature2 sig2 = hist2.getSignature(channel).normalize();
            numBins += sig1.getNumBins();
            diff += sig1.distance(sig2, DistanceMetric.manhattan);
        }

        return (float) diff / numBins;
    }
}
