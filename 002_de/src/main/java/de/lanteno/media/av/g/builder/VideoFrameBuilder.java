/*
 * TypedBuilder over a VideoFrameImpl that is created once in the constructor. populate lets the
 * superclass copy its part first, then copies the keyframe flag, picture type, pts and duration.
 * The setters check their timestamps and write directly into impl.
 */
package de.lanteno.media.av.g.builder;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.PictureType;

public class VideoFrameBuilder extends TypedBuilder<VideoFrameBuilder, VideoFrameImpl, FrameParams>
{
    public VideoFrameBuilder()
    {
        super( new VideoFrameImpl() );
    }

    @Override
    public VideoFrameBuilder from( FrameParams c )
    {
        return (VideoFrameBuilder) super.from( c );
    }

    @Override
    protected FrameParams populate( FrameParams frame, VideoFrameImpl impl )
    {
        // The superclass part is copied first, and the frame-specific fields are then written on
        // top of the same impl.
        super.populate( frame, impl );
        impl.keyFrame = frame.isKeyFrame();
        impl.frameType = frame.getPictureType();
        impl.pts = frame.getPts();
        impl.duration = frame.getDuration();
        return impl;
    }

    public VideoFrameBuilder setKeyFrame( boolean keyFrame )
    {
        impl.keyFrame = keyFrame;
        return this;
    }

    /**
     * Null is accepted; VideoFrameImpl.toString then leaves out the type entry.
     */
    public VideoFrameBuilder setFrameType( PictureType frameType )
    {
        impl.frameType = frameType;
        return this;
    }

    public VideoFrameBuilder setPts( Timestamp2 pts )
    {
        Preconditions.checkNotNull( pts, "pts is null" );
        // Undefined or valid is accepted; unlike PacketBuilder.setPts, the timebase numerator is
        // not checked.
        Preconditions.checkArgument( !pts.isDefined() || pts.isValid(), "pts is infinity" );
        impl.pts = pts;
        return this;
    }

    public VideoFrameBuilder setDuration( Timestamp2 duration )
    {
        Preconditions.checkNotNull( duration, "duration is null" );
        // Accepted: undefined, the maximum value, or a valid value not before zero; a negative
        // valid duration throws IllegalArgumentException.
        Preconditions.checkArgument( !duration.isDefined() || duration.isMaxValue()
                        || ( duration.isValid() && !duration.isBefore( Timestamp2.ZERO ) ),
                "duration %s is invalid", duration );
        impl.duration = duration;
        return this;
    }

    @Override
    protected void reset()
    {
        super.reset();
    }
}
