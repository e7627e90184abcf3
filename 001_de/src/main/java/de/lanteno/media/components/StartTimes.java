package de.lanteno.media.components;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

/**
 * Provides utility for determining start times for video clips by converting media start time
 * {@link Timecode timecode} to a number of ticks relative to the ticks
 * per second in a given {@link TimeBase time base}.
 */
public class StartTimes {

    public static final TimeBase DEFAULT_TIME_BASE = TimeBase.of(1L, 100L);


    /**
     * Uses the field rate for interlaced video and the frame rate otherwise. Containers without a
     * main video stream get TimeBase.of(1, 100).
     */
    public static TimeBase getTimeBase(MediaContainer container) {
        VideoStream videoStream = container.getMainVideoStream();
        if (videoStream == null || !container.getFormat().getMediaTypes().contains(MediaType.VIDEO)) {
            return DEFAULT_TIME_BASE;
        }
        FrameRate frameRate = videoStream.getFrameRate();
        return
            videoStream.isInterlaced()
                ? TimeBase.of(frameRate.getDenominator(), 2L * frameRate.getNumerator())
                : frameRate.getTimeBase();
    }



    public static long getStartTime(MediaContainer container) {
        return getStartTime(container, false);
    }


    public static long getStartTime(MediaContainer container, boolean ignoreStart) {
        return computeStartTime(getTimeBase(container), container.getTimecode(), ignoreStart);
    }

    /**
     * Returns 0 when ignoreStart is set or either argument is null. Otherwise it returns the start
     * timecode in ticks of timeBase; for example, a 10 s start at 25 fps gives 250.
     */
    public static long computeStartTime(TimeBase timeBase, Timecode timecode, boolean ignoreStart) {
        if (ignoreStart) {
            return 0;
        }

        if (timecode == null || timeBase == null) {
            return 0;
        }

        return timecode.toRationalTime().convertTo(timeBase).ticks;

    }

}
