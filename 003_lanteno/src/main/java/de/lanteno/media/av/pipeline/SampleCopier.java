package de.lanteno.media.av.pipeline;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.stream.Track;

/**
 * Drops the frames of the selected streams and passes all other frames through.
 */
public class SampleCopier extends PipelineElement {

    @Override
    protected void prepare() {
        ImmutableList<Track> tracks = getFilteredStreams();
        StreamConfigurator view = getStreamView();
        for (Track track : tracks) {
            // Removes the selected streams from the output configuration, matching produce()
            // dropping their frames.
            view.releaseStream(track);
        }
    }

    @Override
    protected MediaBuffer produce() {
        MediaBuffer frame = findUpstream().pullFrame();
        while (getStreamFilter().getValue().apply(frame.getMetadata(Track.class))) {
            frame.release();
            // Pulls again until a frame of an unselected stream arrives. Each dropped frame is
            // released first.
            frame = findUpstream().pullFrame();
        }
        return frame;
    }
}
