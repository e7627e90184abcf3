/*
 * Holds the outcome of one comparison: the settings, both inputs' container descriptors, the
 * per-frame results and the elapsed time in seconds. It derives summary PSNR figures from the
 * frame list, and VideoFrameResult carries each pair's timing, PSNR and the checks the report
 * uses.
 */
package de.lanteno.media.components.comparison;

import de.lanteno.math.MathUtil;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.RationalTime;

import java.util.ArrayList;
import java.util.List;

public class ComparisonResult
{
    private final ThumbnailSet settings;

    private final List<VideoFrameResult> frameResults;
    private final double durationSeconds;
    private final MediaContainer firstStream;
    private final MediaContainer secondStream;

    /**
     * The frame list is stored as given, while getFrameResults() hands out copies.
     */
    ComparisonResult(final ThumbnailSet settings,
        final MediaContainer firstStream,
        final MediaContainer secondStream,
        final List<VideoFrameResult> frameResults,
        final double durationSeconds)
    {
        this.settings = settings;
        this.firstStream = firstStream;
        this.secondStream = secondStream;
        this.frameResults = frameResults;
        this.durationSeconds = durationSeconds;
    }

    public ThumbnailSet getSettings()
    {
        return settings;
    }

    public List<VideoFrameResult> getFrameResults()
    {
        return new ArrayList<>(frameResults);
    }

    public MediaContainer getFirstStream()
    {
        return firstStream;
    }

    public MediaContainer getSecondStream()
    {
        return secondStream;
    }

    /**
     * Averages only finite, non-null values, e.g. 30, 40, infinity and null give (30 + 40) / 2 =
     * 35; when no value counts, the result is 0.0 / 0 (NaN). Returns 0 when diffs are disabled.
     */
    public double averagePsnr()
    {
        if (settings.isDiffsEnabled())
        {
            double sum = 0;
            int valueCount = 0;
            for (VideoFrameResult result : frameResults)
            {
                Double psnr = result.getPsnr();
                if (psnr != null && psnr != Double.POSITIVE_INFINITY)
                {
                    valueCount++;
                    sum += psnr;
                }
            }
            return sum / valueCount;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Starting at 0 means only positive values can win, and the strict comparison keeps the first
     * of equal maxima; an infinite PSNR wins over any finite one. Returns null when no value
     * qualifies.
     */
    public VideoFrameResult findMaxPsnrFrame()
    {
        double maxPsnr = 0;
        VideoFrameResult maxPsnrFrame = null;

        for (VideoFrameResult result : frameResults)
        {
            Double psnr = result.getPsnr();
            if (psnr != null && psnr > maxPsnr)
            {
                maxPsnr = psnr;
                maxPsnrFrame = result;
            }
        }

        return maxPsnrFrame;
    }

    /**
     * The non-strict comparison keeps the last of equal minima, and an infinite PSNR can still be
     * chosen when every value is infinite.
     */
    public VideoFrameResult findMinPsnrFrame()
    {
        double minPsnr = Double.POSITIVE_INFINITY;
        VideoFrameResult minPsnrFrame = null;

        for (VideoFrameResult result : frameResults)
        {
            Double psnr = result.getPsnr();
            if (psnr != null && psnr <= minPsnr)
            {
                minPsnr = psnr;
                minPsnrFrame = result;
            }
        }

        return minPsnrFrame;
    }

    public double getDurationSeconds()
    {
        return durationSeconds;
    }

    public static class VideoFrameResult
    {
        private final ThumbnailSet settings;
        private final int index;
        private final RationalTime frameStart;
        private final RationalTime frameDuration;
        private final RationalTime otherFrameStart;
        private final RationalTime otherFrameDuration;
        private final Double psnr;

        public VideoFrameResult(final ThumbnailSet settings,
            final int index,
            final RationalTime frameStart,
            final RationalTime frameDuration,
            final RationalTime otherFrameStart,
            final RationalTime otherFrameDuration,
            final Double psnr)
        {
            this.settings = settings;
            this.index = index;
            this.frameStart = frameStart;
            this.frameDuration = frameDuration;
            this.otherFrameStart = otherFrameStart;
            this.otherFrameDuration = otherFrameDuration;
            this.psnr = psnr;
        }

        public int getIndex()
        {
            return index;
        }

        public RationalTime getFrameStart()
        {
            return frameStart;
        }

        public RationalTime getFrameDuration()
        {
            return frameDuration;
        }

        public RationalTime getOtherFrameStart()
        {
            return otherFrameStart;
        }

        public RationalTime getOtherFrameDuration()
        {
            return otherFrameDuration;
        }

        /**
         * True for a present PSNR strictly below the threshold, e.g. 35 against a threshold of 40;
         * such pairs get a diff image.
         */
        public boolean hasValidPsnr()
        {
            return psnr != null && psnr < settings.getThreshold();
        }

        public Double getPsnr()
        {
            return psnr;
        }

        /**
         * Starts are compared in seconds with a tolerance of 0.001, so 1.0000 and 1.0005 count as
         * not shifted.
         */
        public boolean isFrameStartShifted()
        {
            return !MathUtil.withinTolerance(frameStart.toSeconds(), otherFrameStart.toSeconds(), 0.001d);
        }

        public boolean isDurationDifferent()
        {
            return !MathUtil.withinTolerance(frameDuration.toSeconds(), otherFrameDuration.toSeconds(), 0.001d);
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("VideoFrameResult{");
            sb.append("frameStart=").append(frameStart);
            sb.append(", frameDuration=").append(frameDuration);
            sb.append(", psnr=").append(psnr);
            sb.append('}');
            return sb.toString();
        }
    }

}
