/*
 * Defines the four flow-control markers and the helpers that build and classify marker frames. The
 * factories build payload-less frames through FrameBuilder, tagging the marker with
 * TimestampPolicy.PROPAGATE and, for EOS and SKIP, the affected stream; skipTo re-targets an
 * existing SKIP frame. The predicates decide by payload first: a frame with any data bytes counts
 * only as data, and a marker is recognised only on an empty frame.
 */
package de.lanteno.media.av.pipeline.flow;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.FrameBuilder;
import de.lanteno.media.av.TimestampPolicy;
import de.lanteno.media.av.model.StreamInfo;
import de.lanteno.media.av.time.AvMetadata;

/**
 * Flow-control marker of the buffers passed through the pipeline.
 * It tells the consumer how to handle a buffer.
 * <p>
 * <ul>
 * <li>EOS: No more buffers for this stream</li>
 * <li>CANCEL: Pipeline stops</li>
 * <li>DATA: Process buffer data</li>
 * <li>SKIP: skip to next target </li>
 * </ul>
 */
public enum FlowControl {
    DATA, EOS, CANCEL, SKIP;

    /**
     * A null stream fails fast with a NullPointerException; BufferIterator and StreamWorker read
     * the StreamInfo back to count which streams have ended.
     */
    public static AvProfiler eos(StreamInfo stream) {
        Preconditions.checkNotNull(stream, "stream must not be null.");
        return new FrameBuilder().with(FlowControl.class, EOS, TimestampPolicy.PROPAGATE)
                .with(StreamInfo.class, stream)
                .build();
    }

    /**
     * skipSource travels as an AvMetadata time hint that RoutedPipeline reads back and translates
     * into output time.
     */
    public static AvProfiler skip(AvMetadata skipSource, StreamInfo skipTarget) {
        Preconditions.checkNotNull(skipTarget, "skipTarget must not be null.");
        Preconditions.checkNotNull(skipTarget, "Skip flow-control buffer must contain stream metadata.");
        return new FrameBuilder().with(FlowControl.class, SKIP, TimestampPolicy.PROPAGATE)
                .with(AvMetadata.class, skipSource, TimestampPolicy.PROPAGATE)
                .with(StreamInfo.class, skipTarget)
                .build();
    }

    /**
     * origin must already carry SKIP, otherwise IllegalArgumentException; the copy keeps origin's
     * other entries, such as the time hint, and replaces only the target stream.
     */
    public static AvProfiler skipTo(AvProfiler origin, StreamInfo skipTarget) {
        Preconditions.checkArgument(origin.get(FlowControl.class) == SKIP, "Source buffer must have skip flow-control");
        Preconditions.checkNotNull(skipTarget, "skipTarget must not be null.");
        Preconditions.checkNotNull(skipTarget, "Skip flow-control buffer must contain stream metadata.");
        return FrameBuilder.from(origin)
                .with(StreamInfo.class, skipTarget)
                .build();
    }

    public static AvProfiler cancel() {
        return new FrameBuilder().with(FlowControl.class, CANCEL, TimestampPolicy.PROPAGATE)
                .build();
    }

    public static boolean isEos(AvProfiler buffer) {
        if (buffer == null) {
            return false;
        }
        if (buffer.getData().length > 0) {
            return false;
        }
        return buffer.find(FlowControl.class) == EOS;
    }

    public static boolean isCancel(AvProfiler buffer) {
        if (buffer == null) {
            return false;
        }
        if (buffer.getData().length > 0) {
            return false;
        }
        return buffer.find(FlowControl.class) == CANCEL;
    }

    public static boolean isSkip(AvProfiler buffer) {
        if (buffer == null) {
            return false;
        }
        if (buffer.getData().length > 0) {
            return false;
        }
        return buffer.find(FlowControl.class) == SKIP;
    }

    /**
     * Only payload length decides, so an empty frame marked DATA makes this and the three
     * predicates above all return false.
     */
    public static boolean isData(AvProfiler buffer) {
        if (buffer == null) {
            return false;
        }
        return buffer.getData().length > 0;
    }
}
