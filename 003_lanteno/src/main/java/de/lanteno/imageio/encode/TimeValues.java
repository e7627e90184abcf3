/*
 * Holds an iterable sequence of RationalTime values. The values can come from explicit arguments,
 * a copy of another iterable, or even spacing over a video track's duration. sample converts the
 * duration to a frame count at the track's frame rate and caps the requested count at that number.
 * It then spreads the values from zero up to the start of the last frame.
 */
package de.lanteno.imageio.encode;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeValues implements Iterable<RationalTime> {

    private final static Logger logger = LoggerFactory.getLogger(TimeValues.class);

    private final Iterable<RationalTime> values;

    private TimeValues(final Iterable<RationalTime> values) {
        this.values = values;
    }

    @Override
    public Iterator<RationalTime> iterator() {
        return values.iterator();
    }

    public static TimeValues empty() {
        return of();
    }

    public static TimeValues of(final RationalTime... times) {
        // List.of rejects null elements and returns an unmodifiable list.
        return new TimeValues(List.of(times));
    }

    public static TimeValues copyOf(final Iterable<RationalTime> values) {
        // Copies the elements now, so later changes to the source iterable don't affect this
        // instance.
        final ArrayList<RationalTime> onHeap = new ArrayList<>();
        values.forEach(onHeap::add);
        return new TimeValues(onHeap);
    }

    public static TimeValues sample(final VideoTrack stream, final int desiredNumberOfValues) {
        Preconditions.checkArgument(desiredNumberOfValues > 0, "Positive number of value requires");
        Preconditions.checkNotNull(stream);

        final RationalTime duration = stream.getDurationPts();
        Preconditions.checkNotNull(duration, "Couldn't read duration from stream");

        final FrameRate framerate = stream.getFrameRate();
        Preconditions.checkNotNull(framerate, "Couldn't read framerate from stream");

        final long framecount = duration.convertTo(framerate).ticks;
        int numberOfValues = desiredNumberOfValues;

        if (numberOfValues > framecount) {
            logger.debug("Limiting frame extraction to amount of frames {}", framecount);
            numberOfValues = Ints.checkedCast(framecount);
        }

        // Worked example: 10 s at 25 fps gives 250 frames. Asking for 5 values gives a span of
        // 9.96 s and times 0, 2.49, 4.98, 7.47 and 9.96 s.
        final RationalTime adjustedDuration = duration.minus(RationalTime.ofFrameRate(1, framerate));

        final RationalTime[] times = new RationalTime[numberOfValues];
        // With a single value the loop doesn't run, and only time zero is returned.
        times[0] = RationalTime.ZERO;
        for (int i = 1; i < numberOfValues; i++) {
            times[i] = adjustedDuration.scale(i / (float)(numberOfValues - 1));
        }

        return new TimeValues(List.of(times));
    }
}
