/*
 * Wraps one media buffer as a video stream of a single frame. The constructor rebuilds the buffer
 * with a copied VideoTrack whose duration equals the frame's duration. prepare publishes that
 * track if the stream filter accepts it, and produce returns the buffer once and then
 * end-of-stream markers.
 */
package de.lanteno.media.av.pipeline.merge;

import de.lanteno.media.av.MetadataMode;
import com.google.common.base.Preconditions;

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

/**
 * Pipeline consisting of a single buffer
 */
public class SingleBufferPipeline extends PipelineElement implements ElementType2 {

    /**
     * MediaBuffer buffer
     */
    private final MediaBuffer buffer;

    /**
     * Set by the first produce call; after that, produce returns only end-of-stream markers.
     */
    private boolean initialized = false;

    public SingleBufferPipeline(final MediaBuffer frame){
        super();

        // Fails for a frame without data buffers; a null frame throws NullPointerException here.
        Preconditions.checkArgument(frame.getBuffers().length > 0);

        /* generate default video metadata */
        final VideoTrack vs = (VideoTrack) frame.getMetadata(Track.class);

        // The copied track keeps the source metadata, but its duration is set to this one frame's
        // duration.
        final VideoStreamBuilder videoStreamBuilder = (VideoStreamBuilder)new VideoStreamBuilder()
                .copyFromVideoStream(vs)
                .setDuration(RationalTime.of(frame.getDuration().ticks, frame.getDuration().timebase));

        /* assign virtual stream to buffer */
        final MediaBufferBuilder builder = MediaBufferBuilder.from(frame, MetadataMode.PROPAGATE);
        builder.setMetadata(Track.class, videoStreamBuilder.buildVideoStream());

        /* Bring back FrameParameters */
        FrameParameters m = frame.getExtension(FrameParameters.class);
        // FrameParameters are carried over only when the source frame has them.
        if (m != null){
            builder.setMetadata(FrameParameters.class, m);
        }
        // The rebuilt buffer carries the new track, so getVideoTrack reads that track back from
        // it.
        this.buffer = builder.create();
    }

    @Override
    public void prepare(){
        checkNotDisposed();

        final StreamConfigurator sd = getStreamView();

        /* forward stream matches */
        final VideoTrack src = getVideoTrack();
        if (getStreamFilter().getValue().apply(src)){
            sd.addStream(src);
        }

        // Throws IllegalStateException when the filter rejected the track and no other output
        // stream is configured.
        Preconditions.checkState(!sd.getOutStreams().isEmpty(), "Pipeline failed! No stream selected.");
    }

    @Override
    protected MediaBuffer produce(){
        /* produce well known end of stream event */
        if (initialized){
            // Every call after the first returns a new end-of-stream marker for the same track.
            return FlowControl.createEos(getVideoTrack());
        } else{
            initialized = true;
            return this.buffer;
        }
    }

    public VideoTrack getVideoTrack(){
        // Read from the buffer on each call, so it always returns the track attached in the
        // constructor.
        return (VideoTrack) this.buffer.getMetadata(Track.class);
    }
}
