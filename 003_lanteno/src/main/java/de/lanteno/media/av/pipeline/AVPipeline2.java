/*
 * Declares a pipeline view that carries attributes and can be reset. It exposes its owning
 * pipeline, a track filter attribute, the input tracks and filtered subsets of them, and it pulls
 * media buffers one at a time.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.MethodMarker;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeContext;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.stream.Track;

public interface AVPipeline2 extends AttributeContext, Resettable {

    AVPipeline getPipeline();

    Attribute2<Predicate<? super Track>> getStreamFilter();

    ImmutableList<Track> getInputStreams();

    ImmutableList<Track> getStreamsMatching(Predicate<? super Track> filter);

    Track findStream(Predicate<Track> filter);

    @MethodMarker
    MediaBuffer pullFrame();

    void removeStream(Track track);

    enum StreamAction { IGNORE, APPLY, ADD, COPY, SPLIT, MERGE }

}
