/*
 * Measures how far two media analyses differ and reports the worst case, either frame by frame on
 * color histograms or channel by channel on audio buffers. maxFrameDifference pairs the video
 * frames of both analyses by index and takes the largest histogramDifference. It requires both
 * frame lists to be non-empty and equal in length, and every frame to carry a histogram.
 * maxChannelDifference pairs channel buffers by index and takes the largest ChannelBuffer
 * difference.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.media.av.audiomapping.Channel2;
import de.lanteno.media.av.audiomapping.DistanceMetric;
import de.lanteno.media.av.audiomapping.Histogram;
import de.lanteno.media.av.audiomapping.HistogramBins;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameComparer {
    
    private static Logger log = LoggerFactory.getLogger(FrameComparer.class);
    public static float maxFrameDifference(MediaAnalysis data1, MediaAnalysis data2) {

        // Passes a null predicate to both getVideoFrames calls; frames are then matched only by
        // list position.
        List<VideoFrame> frames1 = data1.getVideoFrames((Predicate) null);
        List<VideoFrame> frames2 = data2.getVideoFrames((Predicate) null);
        Preconditions.checkArgument(!frames1.isEmpty(), "no matching frames to compare for data1");
        Preconditions.checkArgument(!frames2.isEmpty(), "no matching frames to compare for data2");
        // Checked before the loop, so a length mismatch fails at once rather than part way
        // through.
        Preconditions.checkArgument(frames1.size() == frames2.size(), "number of frames unequal " + frames1.size() + "!=" + frames2.size());

        float maximum = 0f;
        for (int i = 0; i < frames1.size(); i++) {
            VideoFrame frame1 = frames1.get(i);
            VideoFrame frame2 = frames2.get(i);
            Histogram h1 = frame1.getAnalysis();
            // A frame without a histogram fails the whole comparison with IllegalArgumentException
            // instead of being skipped.
            if (h1 == null) {
                throw new IllegalArgumentException("data 1 does not seem to have frame histogram computed");
            }
            Histogram h2 = frame2.getAnalysis();
            if (h2 == null) {
                throw new IllegalArgumentException("data 2 does not seem to have frame histogram computed");
            }
            float diff = histogramDifference(h1, h2);
            // Running maximum that starts at 0: differences of 0.1, 0.4 and 0.2 give 0.4.
            maximum = Math.max(maximum, diff);
            log.debug("histogram difference for frame " + i + ": " + diff);
        }
        return maximum;
    }

    /**
     * Return difference between the most different channels.
     */
    public static double maxChannelDifference(MediaAnalysis data1, MediaAnalysis data2) {
        // Starts at 0, which is also the result when both analyses have no channels, since only
        // the counts are checked.
        double result = 0;
        List<ChannelBuffer> channels1 = data1.getChannelBuffers();
        List<ChannelBuffer> channels2 = data2.getChannelBuffers();
        Preconditions.checkArgument(channels1.size() == channels2.size(), "Number of channels does not match");
        for (int i = 0; i < channels1.size(); i++) {
            // Channels are compared pairwise by position; channel 2 of one analysis is never
            // compared with channel 3 of the other.
            result = Math.max(result, channels1.get(i).difference(channels2.get(i)));
        }
        return result;
    }

    /**
     * Compute the histogram difference over the R, G and B channels.
     *
     * @param histogram1
     *            not null
     * @param histogram2
     *            not null
     * @return summed channel distance divided by the total of the first histogram's bins
     */
    public static float histogramDifference(final Histogram histogram1, final Histogram histogram2) {
        Preconditions.checkNotNull(histogram1, "null histogram1");
        Preconditions.checkNotNull(histogram2, "null histogram2");
        // Both histograms must report the same getBits(); a mismatch fails before any work is
        // done.
        Preconditions.checkArgument(histogram1.getBits() == histogram2.getBits(), "histograms do not have equal number of bins: " + histogram1.getBits() + " != " + histogram2.getBits());

        double sum = 0.0d;
        int denominator = 0;

        // Only R, G and B are compared; no other channel enters the sum.
        for (Channel2 c : new Channel2[] { Channel2.R, Channel2.G, Channel2.B }) {
            HistogramBins channel1 = histogram1.getView(c).bins();
            HistogramBins channel2 = histogram2.getView(c).bins();

            // The denominator totals only the first histogram's bins across the three channels, so
            // swapping the arguments can change the result. Example: totals of 100 per channel
            // give 300, distances of 2, 1 and 3 sum to 6, and 6 / 300 = 0.02.
            denominator += channel1.total();
            sum += channel1.distance(channel2, DistanceMetric.DEFAULT);
        }
        // The cast makes this float division: a zero total gives Infinity, or NaN when the summed
        // distance is also zero, rather than an exception.
        return (float) sum / denominator;
    }
}
