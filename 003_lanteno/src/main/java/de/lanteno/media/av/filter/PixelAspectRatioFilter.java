/*
 * configure accepts only video tracks and builds an output track that copies the input but carries
 * the value of the pixelAspectRatio attribute. process2 then sets that value as each frame's
 * sample aspect ratio and points the frame's Track metadata at the output track.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.MetadataMode;
import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.VideoTrack;

/**
 * Replaces the pixel aspect ratio on the stream and on every frame's Frame metadata.
 */
public class PixelAspectRatioFilter extends BaseFilter {

    /**
     * Starts as null. configure reads it once for the track, while process2 reads it for each
     * frame, so a later change reaches the frames but not the output track.
     */
    private Attribute2<AspectRatio> pixelAspectRatio;
    private VideoTrack outputStream;

    public PixelAspectRatioFilter() {
        this.pixelAspectRatio = Attributes2.create("pixelAspectRatio", null, false, AspectRatio.class, this);
    }

    public Attribute2<AspectRatio> getPixelAspectRatio() {
        return pixelAspectRatio;
    }

    @Override
    public Decision configure(Track stream) {

        Preconditions.checkState(stream instanceof VideoTrack, this.getClass().getSimpleName() + " used with non-video stream " + stream);
        VideoTrack videoTrack = (VideoTrack) stream;
        VideoStreamBuilder vsb = new VideoStreamBuilder();
        vsb.copyFromVideoStream(videoTrack);
        vsb.setPixelAspectRatio(this.pixelAspectRatio.getValue());
        this.outputStream = vsb.buildVideoStream();
        return Decision.of(this.outputStream, Action.APPLY);

    }

    @Override
    public MediaBuffer process2(MediaBuffer buffer) {
        // The frame keeps its propagated data. Only the Track and Frame metadata are
        // replaced.
        MediaBufferBuilder builder = MediaBufferBuilder.from(buffer, MetadataMode.PROPAGATE);
        builder.setMetadata(Track.class, outputStream);
        VideoFrameBuilder b = new VideoFrameBuilder();
        // Building from a copy of the incoming Frame metadata keeps all its other fields.
        b.copyFrom(buffer.getMetadata(Frame.class));
        b.setSampleAspectRatio(pixelAspectRatio.getValue());

        builder.setMetadata(Frame.class, b.build());
        return builder.create();
    }
}
