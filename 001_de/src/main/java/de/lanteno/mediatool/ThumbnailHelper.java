/*
 * Works out thumbnail sizes and sampling times for a video stream. getDisplaySize fits the fixed
 * DEFAULT_SIZE box to the stream's display aspect ratio, inverting that ratio for quarter-turn
 * rotations. createKeyFrames spreads the requested number of sample times evenly, keeping at least
 * one frame period between them.
 */
package de.lanteno.mediatool;

import com.google.common.collect.Sets;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.swing.async.DpiScaler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbnailHelper {
    private static final Logger log = LoggerFactory.getLogger(ThumbnailHelper.class);

    public static final Dimension2 DEFAULT_SIZE = new Dimension2(DpiScaler.scale(146), DpiScaler.scale(120));
    public static final int DEFAULT_WIDTH = DpiScaler.scale(460);
    public static final int LARGE_WIDTH = DpiScaler.scale(1000);

    public static Dimension2 getDisplaySize(final VideoStream videoStream) {
        // Width and height are swapped only when getRotationAngle equals the 90 or 270 rotation
        // degree values.
        boolean swapWidthAndHeight = Sets.newHashSet(Rotation.ROTATE_90.getDegrees(), Rotation.ROTATE_270.getDegrees()).contains(
            videoStream.getRotationAngle());
        final AspectRatio preferredAr = videoStream.getDisplayAspectRatio();

        // For a 16:9 stream rotated by 90 degrees, the inverted ratio 9:16 is passed to
        // shrinkToAspectRatio.
        return DEFAULT_SIZE.shrinkToAspectRatio(swapWidthAndHeight ? AspectRatio.fromRatio(preferredAr.invert()) : preferredAr);
    }

    public static TimeValue[] createKeyFrames(int keyFrameCount, final VideoStream videoStream) {
        // The span being divided is the stream's getStartTime in seconds. A count of zero yields
        // infinity or NaN, so the check below fails and the result is an empty array.
        double sampleInterval = videoStream.getStartTime().getSeconds() / keyFrameCount;

        // An interval shorter than one frame is raised to one frame period, and the count is
        // capped at the number of frames in the span. For example, 2 s at 25 fps with 100
        // requested gives an interval of 0.04 and 50 times.
        if (sampleInterval < videoStream.getFrameRate().invert().doubleValue()) {
            sampleInterval = videoStream.getFrameRate().invert().doubleValue();
            keyFrameCount = Math.min(keyFrameCount,
                    (int) (videoStream.getStartTime().getSeconds() * videoStream.getFrameRate().doubleValue()));
        }

        final TimeValue[] thumbTimes = new TimeValue[keyFrameCount];
        // The time base is one frame period, so with the clamped interval, sample i lands on tick
        // i.
        final TimeBase thumbTimeBase = TimeBase.of(videoStream.getFrameRate().invert());

        log.debug("generating " + keyFrameCount + " key frames, timebase " + thumbTimeBase + ", interval "
                + sampleInterval + ", duration " + videoStream.getStartTime().getSeconds());

        for (int i = 0; i < keyFrameCount; i++) {
            thumbTimes[i] = TimeValue.of(thumbTimeBase.secondsToTicks(sampleInterval * i), thumbTimeBase);
        }

        return thumbTimes;
    }
}
