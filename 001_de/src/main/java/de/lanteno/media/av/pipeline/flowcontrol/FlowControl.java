/*
 * Defines the four kinds of buffer a pipeline passes on, and builds the control buffers that carry
 * the kind as metadata. eos, skip and cancel build buffers without sample data, with the
 * FlowControl tag set with MetadataMode.PROPAGATE; skip also propagates its TimeValue.
 * withSkipTarget rebuilds an existing SKIP buffer from its propagated metadata and gives it a new
 * target stream. The is-checks ignore the tag of any buffer that holds data blocks, so only empty
 * buffers are classified as EOS, CANCEL or SKIP.
 */
package de.lanteno.media.av.pipeline.flowcontrol;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

public enum FlowControl {
    /**
     * A data-buffer that holds actual samples.
     */
    DATA,
    /**
     * Marks the end of a stream.
     */
    EOS,
    /**
     * Request stopping the pipeline.
     */
    CANCEL,
    /**
     * Skip requested. The metadata should contain the skip target stream.
     */
    SKIP;

    /**
     * Builds an EOS buffer for one stream. The stream is set without a mode argument, unlike the
     * FlowControl tag.
     */
    public static MediaBuffer eos(Stream2 stream) {
        Preconditions.checkNotNull(stream, "stream must not be null.");
        return new MediaBufferBuilder()
                .setMetadata(FlowControl.class, FlowControl.EOS, MetadataMode.PROPAGATE)
                .setMetadata(Stream2.class, stream)
                .create();
    }

    /**
     * Only skipTarget is null-checked; skipTo is stored as given.
     */
    public static MediaBuffer skip(TimeValue skipTo, Stream2 skipTarget) {
        Preconditions.checkNotNull(skipTarget, "skipTarget must not be null.");
        Preconditions.checkNotNull(skipTarget, "Skip flow-control buffer must contain stream metadata.");
        return new MediaBufferBuilder()
                .setMetadata(FlowControl.class, FlowControl.SKIP, MetadataMode.PROPAGATE)
                .setMetadata(TimeValue.class, skipTo, MetadataMode.PROPAGATE)
                .setMetadata(Stream2.class, skipTarget)
                .create();
    }

    /**
     * Throws IllegalArgumentException unless source is tagged SKIP. fromPropagated carries over
     * the propagated tag and skip time, and the new Stream2 value sets the target.
     */
    public static MediaBuffer withSkipTarget(MediaBuffer source, Stream2 skipTarget) {
        Preconditions.checkArgument(source.getMetadata(FlowControl.class) == FlowControl.SKIP,
                                    "Source buffer must have skip flow-control");
        Preconditions.checkNotNull(skipTarget, "skipTarget must not be null.");
        Preconditions.checkNotNull(skipTarget, "Skip flow-control buffer must contain stream metadata.");
        return MediaBufferBuilder
                .fromPropagated(source)
                .setMetadata(Stream2.class, skipTarget)
                .create();
    }

    public static MediaBuffer cancel() {
        return new MediaBufferBuilder()
                .setMetadata(FlowControl.class, FlowControl.CANCEL, MetadataMode.PROPAGATE)
                .create();
    }

    /**
     * A null buffer, or one with at least one data block, yields false before any metadata is
     * read; true needs an empty buffer tagged EOS.
     */
    public static boolean isEos(MediaBuffer buffer) {
        if (buffer == null) {
            return false;
        }

        if (buffer.getBuffers().length > 0) {
            return false;
        }

        final FlowControl fc = buffer.findMetadata(FlowControl.class);
        return fc == FlowControl.EOS;
    }

    /**
     * Same rule as isEos, for CANCEL.
     */
    public static boolean isCancel(MediaBuffer buffer) {
        if (buffer == null) {
            return false;
        }

        if (buffer.getBuffers().length > 0) {
            return false;
        }

        final FlowControl fc = buffer.findMetadata(FlowControl.class);
        return fc == FlowControl.CANCEL;
    }

    /**
     * Same rule as isEos, for SKIP.
     */
    public static boolean isSkip(MediaBuffer buffer) {
        if (buffer == null) {
            return false;
        }

        if (buffer.getBuffers().length > 0) {
            return false;
        }

        final FlowControl fc = buffer.findMetadata(FlowControl.class);
        return fc == FlowControl.SKIP;
    }

    /**
     * Decides only by data blocks, whatever the tag: null or zero blocks counts as no data.
     */
    public static boolean hasData(MediaBuffer buffer) {
        if (buffer == null) {
            return false;
        }

        return buffer.getBuffers().length > 0;
    }
}
