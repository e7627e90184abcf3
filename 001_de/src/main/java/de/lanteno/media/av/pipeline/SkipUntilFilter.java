package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops the buffers of each selected stream from a {@link FlowControl#SKIP} buffer (sent after a
 * seek) on until data at or after its target time arrives; the skip buffer itself goes no further.
 */
public class SkipUntilFilter extends AVElement {

    private Logger log = LoggerFactory.getLogger(getClass());
    private Map<Stream2, TimeValue> skipTargets = new ConcurrentHashMap<>();

    @Override
    protected void linkSelectors() {
        for (Stream2 stream : filteredStreams()) {
            getStreamView().passThrough(stream);
        }
    }

    @Override
    protected MediaBuffer produce() {
        MediaBuffer buffer;
        Stream2 stream;
        do {
            buffer = findUpstream().getBuffer();
            if (FlowControl.isCancel(buffer)) {
                return buffer;
            }
            stream = buffer.getMetadata(Stream2.class);
            if (!getFilters().getValue().apply(stream)) {
                return buffer;
            }
            if (FlowControl.isEos(buffer)) {
                if (skipTargets.remove(stream) != null) {
                    log.debug("Stopped skipping {} at EOS", stream.getTitle());
                }
                return buffer;
            }
            if (FlowControl.isSkip(buffer)) {
                TimeValue skipTarget = buffer.getMetadata(TimeValue.class);
                skipTargets.put(stream, skipTarget);
                log.debug("Started skipping {} to pts {}", stream.getTitle(), skipTarget);
                continue;
            }
            // data: skipped only while its pts is known and before the target
            TimeValue skipUntil = skipTargets.get(stream);
            if (skipUntil == null || (!buffer.getPts().isPositiveInfinity() && !isBeforeSkipTarget(buffer, skipUntil))) {
                break;
            }
            buffer.release();
        } while (true);
        if (skipTargets.remove(stream) != null) {
            log.debug("Stopped skipping {} at pts {}", stream.getTitle(), buffer.getPts());
        }
        return buffer;
    }

    /**
     * A buffer with a duration counts as before the target while it ends at or before it.
     */
    private boolean isBeforeSkipTarget(MediaBuffer buffer, TimeValue skipTarget) {
        TimeValue duration = buffer.getDuration();
        if (duration == null) {
            return buffer.getPts().isLessThan(skipTarget);
        }
        return !skipTarget.isLessThan(buffer.getPts().plus(duration));
    }
}
