/*
 * Duplicates one selected track. prepare() registers a copy of it under a new URI. produce() emits
 * every selected frame twice, first relabelled with the copied track and then unchanged on the
 * following call. Frames of unselected tracks pass through once.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.StreamBuilderFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReference;

public class StreamCopier2 extends PipelineElement {

    /**
     * Track built in prepare(), with which every copy frame is tagged.
     */
    private Track copiedTrack;
    /**
     * Holds the original frame between the call that returns its copy and the next call, which
     * returns the original.
     */
    private AtomicReference<MediaBuffer> pendingFrame = new AtomicReference<>();
    private Attribute2<URI> outputStreamUri = Attributes2.create("outputStreamURI", null, false, URI.class, this);

    public Attribute2<URI> getOutputStreamUri() {
        return outputStreamUri;
    }

    @Override
    protected void prepare() {
        ImmutableList<Track> tracks = getFilteredStreams();
        // More or fewer than one filtered track fails with IllegalStateException, so the loop body
        // runs exactly once.
        Preconditions.checkState(tracks.size() == 1, "only a single input stream supported " + tracks.size());
        StreamConfigurator streamView = getStreamView();
        for (Track track : tracks) {
            copiedTrack = StreamBuilderFactory.create(track).setUri(createUri(track)).build();
            streamView.copyStream(track, copiedTrack);
        }
    }

    @Override
    protected MediaBuffer produce() {
        if (pendingFrame.get() != null) {
            return pendingFrame.getAndSet(null);
        }
        MediaBuffer frame = findUpstream().pullFrame();
        if (getStreamFilter().getValue().apply(frame.getMetadata(Track.class))) {
            // The copy starts from the frame's contents, with only its Track metadata replaced by
            // the copied track.
            MediaBufferBuilder builder = MediaBufferBuilder.from(frame);
            builder.setMetadata(Track.class, copiedTrack);
            // The original frame is parked for the next call. The check holds because produce()
            // always returns a parked frame before pulling again.
            Preconditions.checkState(pendingFrame.compareAndSet(null, frame), "buffer already set");
            return builder.create();
        }
        return frame;
    }

    /**
     * An explicit URI attribute wins. Otherwise an opaque URI is built, for example
     * "de.lanteno.pipeline:copyStream=3" for track id 3.
     */
    public URI createUri(Track track) {
        try {
            URI uri = outputStreamUri.getValue();
            return uri != null
                    ? uri
                    : new URI("de.lanteno.pipeline", "copyStream=" + track.getIndex(), null);
        } catch (URISyntaxException e) {
            // URISyntaxException is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
