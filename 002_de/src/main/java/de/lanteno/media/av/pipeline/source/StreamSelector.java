/*
 * Source element that emits one prepared video data buffer and then end of stream. The constructor
 * copies the source buffer and replaces its track metadata with a frame context built from the
 * source's video track and duration. onStart adds that track to the element's stream graph only if
 * the supplied predicate accepts it, and fails if no output stream results. produceBuffer then
 * returns the prepared buffer once and an EOS buffer for the same track on every later call.
 */
package de.lanteno.media.av.pipeline.source;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static de.lanteno.media.codec.MetadataMode.PROPAGATE;
import static de.lanteno.media.av.pipeline.flow.FlowControl.createEos;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.media.av.pipeline.NoConfigElement;
import de.lanteno.media.av.pipeline.StreamGraph;

public class StreamSelector extends AbstractAVElement implements NoConfigElement {

    private final MediaBuffer buffer;

    /**
     * Flips on the first produceBuffer call; it is never reset, so the data buffer is emitted only
     * once.
     */
    private boolean returned = false;

    /**
     * Creates an element that emits a copy of the given data buffer once,
     * followed by an end-of-stream buffer for its video track.
     *
     * @param source
     *                  The data buffer to emit.
     */
    public StreamSelector(MediaBuffer source) {
        // Only data buffers are accepted; a flow-control buffer without byte buffers fails here
        // with IllegalArgumentException.
        checkArgument(source.getBuffers().length > 0);

        // The cast throws ClassCastException when the source's track metadata is not a VideoTrack.
        VideoTrack videoStream = (VideoTrack) source.get(MediaTrack.class);

        FrameContextBuilder frameBuilder = (FrameContextBuilder) new FrameContextBuilder()
                .setTrack(videoStream)
                .setDuration(source.getDuration());

        MediaBufferBuilder bufferBuilder = MediaBufferBuilder.of(source, PROPAGATE);
        bufferBuilder.setMetadata(MediaTrack.class, frameBuilder.build());

        FrameParams frameParams = source.get(FrameParams.class);
        // FrameParams is copied only when present, so a source without it yields a buffer without
        // it.
        if (frameParams != null) {
            bufferBuilder.setMetadata(FrameParams.class, frameParams);
        }
        this.buffer = bufferBuilder.build();
    }

    @Override
    public void onStart() {
        checkNotDisposed();
        StreamGraph graph = getElementStreams();
        VideoTrack videoTrack = getVideoTrack();
        // The predicate decides whether the track is selected; if it rejects the track and the
        // graph has no other output stream, the checkState below fails.
        if (((Predicate) getPredicateSupplier().get()).apply(videoTrack)) {
            graph.addStream(videoTrack);
        }
        checkState(!graph.getOutStreams().isEmpty(), "Pipeline failed! No stream selected.");
    }

    public VideoTrack getVideoTrack() {
        return (VideoTrack) buffer.get(MediaTrack.class);
    }

    @Override
    protected MediaBuffer produceBuffer() {
        // Each call after the first builds a new EOS buffer for the same track.
        if (returned) return createEos(getVideoTrack());
        returned = true;
        return buffer;
    }
}
