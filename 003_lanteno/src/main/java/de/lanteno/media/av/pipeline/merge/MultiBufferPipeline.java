/*
 * Turns a fixed list of media buffers into one video stream emitted in order. Each buffer is
 * rebuilt to carry a single shared VideoTrack, which takes its metadata from the first buffer and
 * whose duration is that buffer's duration times the buffer count. prepare publishes that track if
 * the stream filter accepts it. produce hands out the rebuilt buffers one per call and then
 * end-of-stream markers, and dispose releases whatever produce has not yet returned.
 */
package de.lanteno.media.av.pipeline.merge;

import de.lanteno.media.av.MetadataMode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.pipeline.ElementType2;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Pipeline emitting multiple frame buffers as a single video stream
 * <p>
 * Generates a default {@link VideoTrack} based on the specified input frames.
 */
public class MultiBufferPipeline extends PipelineElement implements ElementType2 {

    /**
     * Common video metadata
     */
    private VideoTrack video;

    /**
     * Mapped buffers
     */
    private final LinkedList<MediaBuffer> buffers;

    /**
     * Builds a new pipeline
     *
     * @param buffers
     *         frame buffers to be used
     */
    public MultiBufferPipeline(final MediaBuffer... buffers){
        super();
        this.buffers = new LinkedList<>();
        Preconditions.checkNotNull(buffers);
        // Each buffer is added together with the total count, so that the first call can size the
        // shared track's duration.
        Arrays.stream(buffers).forEach(f -> addBuffer(f, buffers.length));
    }

    /**
     * Builds a new pipeline
     *
     * @param buffers
     *         frame buffers to be used
     */
    public MultiBufferPipeline(final Iterable<MediaBuffer> buffers){
        super();
        this.buffers = new LinkedList<>();
        Preconditions.checkNotNull(buffers);
        // The iterable is walked twice, once here to count and once to add, so the duration
        // matches the buffers only if both passes yield the same elements.
        int size = Iterables.size(buffers);
        Preconditions.checkArgument(size > 0, "At least one buffer required");
        buffers.forEach(f -> addBuffer(f, size));
    }

    private void addBuffer(final MediaBuffer frame, int bufferCount){
        // Rejects a buffer that holds no data buffers; a null frame fails here with a
        // NullPointerException.
        Preconditions.checkArgument(frame.getBuffers().length > 0);

        // Only the first buffer defines the shared track; the track metadata of later buffers is
        // replaced without being compared.
        if (video == null){
            /* Common video metadata */
            final VideoTrack stream = (VideoTrack) frame.getMetadata(Track.class);
            final VideoStreamBuilder videoBuilder = new VideoStreamBuilder();
            videoBuilder.copyFromVideoStream(stream);
            // The total assumes every buffer lasts as long as the first, so a 40-tick frame with a
            // count of 3 gives a 120-tick track in the same timebase.
            TimeValue total = frame.getDuration().scale((double) bufferCount);
            videoBuilder.setDuration(RationalTime.of(total.ticks, total.timebase));
            video = videoBuilder.buildVideoStream();
        }

        /* assign virtual stream to buffer */
        final MediaBufferBuilder builder = MediaBufferBuilder.from(frame, MetadataMode.PROPAGATE);
        // Every rebuilt buffer points at the same VideoTrack instance, which is what joins them
        // into one stream.
        builder.setMetadata(Track.class, video);

        /* Bring back FrameParameters */
        FrameParameters source = frame.getExtension(FrameParameters.class);
        builder.setMetadata(FrameParameters.class, source);

        this.buffers.add(builder.build());
    }

    public VideoTrack getVideoTrack(){
        return this.video;
    }

    @Override
    public void prepare(){
        checkNotDisposed();

        final StreamConfigurator sd = getStreamView();

        /* forward stream matches */
        if (getStreamFilter().getValue().apply(video)){
            sd.addStream(video);
        }

        // Throws IllegalStateException when the filter rejected the track and no other output
        // stream is configured.
        Preconditions.checkState(!sd.getOutStreams().isEmpty(), "Pipeline failed! No stream selected.");
    }

    @Override
    protected MediaBuffer produce(){
        // poll removes the head, so buffers come out in insertion order and at most once each;
        // once the queue is empty, every call returns a new end-of-stream marker.
        final MediaBuffer frame = buffers.poll();
        if (frame == null){
            return FlowControl.createEos(video);
        } else{
            return frame;
        }
    }

    @Override
    public void dispose(){
        if (isDisposed()){
            return;
        }
        super.dispose();

        // Only buffers still queued are released, because those already returned by produce have
        // been removed from the list.
        buffers.forEach(MediaBuffer::release);
    }
}
