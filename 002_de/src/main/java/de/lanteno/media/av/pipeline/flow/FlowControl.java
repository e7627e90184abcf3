package de.lanteno.media.av.pipeline.flow;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static de.lanteno.media.codec.MetadataMode.PROPAGATE;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;

/**
 *
 * Defines the flow control conditions in the multimedia pipeline. Flow control
 * buffers do not contain samples but special events.
 *
 */
public enum FlowControl {

    /**
     * A buffer with this flow control value contains a data sample.
     */
    DATA,
    /**
     * A buffer with this flow control value indicates an end of stream (EOS).
     */
    EOS,
    /**
     * On special occasion elements in the pipeline might have to stop all side
     * effects as soon as possible. It does not matter if you can continuously
     * return buffers to down stream elements, they will stop triggering side
     * effects (e.g. dislpaying a frame) as long as they get a buffer with CANCEL
     * flow control value.
     * <p>
     * Note:
     * Canceling still has to include end-of-stream handling. The cancel message
     * is received by all involved streams, but it is up to the down stream
     * element to keep track of received streams. After all streams triggered
     * EOM the end-of-media has to be signaled up stream by producing a normal
     * EOS buffer.
     */
    CANCEL,
    SKIP;

    /**
     * Builds a payload-free EOS buffer for one track. The flow-control value is set with PROPAGATE
     * and the track without a mode. Downstream counts EOS per track, so the track is required.
     */
    public static MediaBuffer createEos(MediaTrack stream) {
        checkNotNull(stream, "stream must not be null.");
        return new MediaBufferBuilder()
                .setMetadata(FlowControl.class, EOS, PROPAGATE)
                .setMetadata(MediaTrack.class, stream)
                .build();
    }

    /**
     * Builds a payload-free SKIP buffer with an offset and the track it targets. Only the track is
     * checked; offset is stored as given, null included.
     */
    public static MediaBuffer createSkip(Timestamp2 offset, MediaTrack skipTarget) {
        checkNotNull(skipTarget, "skipTarget must not be null.");
        checkNotNull(skipTarget, "Skip flow-control buffer must contain stream metadata.");
        return new MediaBufferBuilder()
                .setMetadata(FlowControl.class, SKIP, PROPAGATE)
                .setMetadata(Timestamp2.class, offset, PROPAGATE)
                .setMetadata(MediaTrack.class, skipTarget)
                .build();
    }
    
    /**
     * Copies a SKIP buffer through the propagating builder, so its offset and other propagated
     * metadata survive, and replaces only the target track. A source without SKIP fails with
     * IllegalArgumentException.
     */
    public static MediaBuffer retargetSkip(MediaBuffer buffer, MediaTrack skipTarget) {
        checkArgument(buffer.get(FlowControl.class) == SKIP, "Source buffer must have skip flow-control");
        checkNotNull(skipTarget, "skipTarget must not be null.");
        checkNotNull(skipTarget, "Skip flow-control buffer must contain stream metadata.");
        return MediaBufferBuilder.propagating(buffer)
                .setMetadata(MediaTrack.class, skipTarget)
                .build();
    }

    /**
     * CANCEL carries no track; every stream receives the same kind of buffer.
     */
    public static MediaBuffer createCancel() {
        return new MediaBufferBuilder()
                .setMetadata(FlowControl.class, CANCEL, PROPAGATE)
                .build();
    }

    /**
     * False for null.
     */
    public static boolean isEos(final MediaBuffer buffer) {
        if (buffer == null) return false;
        // A buffer with payload is never treated as EOS, whatever flow-control value it holds.
        if (buffer.getBuffers().length > 0) {
            return false;
        }
        FlowControl flowControl = buffer.getIfPresent(FlowControl.class);
        return (flowControl == FlowControl.EOS);
    }
    
    /**
     * Same rules as isEos: null or any payload gives false.
     */
    public static boolean isCancel(final MediaBuffer buffer) {
        if (buffer == null) return false;
        if (buffer.getBuffers().length > 0) {
            return false;
        }
        FlowControl flowControl = buffer.getIfPresent(FlowControl.class);
        return (flowControl == FlowControl.CANCEL);
    }
    
    /**
     * Data means at least one payload buffer; the flow-control metadata is not consulted.
     */
    public static boolean isData(final MediaBuffer buffer) {
        if (buffer == null) return false;
        return buffer.getBuffers().length > 0;
    }
}
