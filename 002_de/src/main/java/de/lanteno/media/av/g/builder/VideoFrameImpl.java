/*
 * Frame data built on CFTypeFactory that adds a keyframe flag, picture type, pts and duration.
 * VideoFrameBuilder writes these package-visible fields directly. Unless the builder sets them,
 * pts is undefined and duration is MAX_VALUE.
 */
package de.lanteno.media.av.g.builder;

import java.util.Arrays;

import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.PictureType;

public class VideoFrameImpl extends CFTypeFactory implements FrameParams
{
    boolean keyFrame;
    PictureType frameType;
    Timestamp2 pts = Timestamp2.UNDEFINED;
    Timestamp2 duration = Timestamp2.MAX_VALUE;

    @Override
    public boolean isKeyFrame()
    {
        return keyFrame;
    }

    @Override
    public PictureType getPictureType()
    {
        return frameType;
    }

    @Override
    public Timestamp2 getPts()
    {
        return pts;
    }

    @Override
    public Timestamp2 getDuration()
    {
        return duration;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "VideoFrame [isKeyFrame=" ).append( keyFrame ).append( ", " );
        // The type entry is left out entirely when no picture type was set.
        if( this.frameType != null )
        {
            sb.append( "type=" ).append( this.frameType ).append( ", " );
        }
        // Width, height, display size, pixel format and stride are inherited members, not fields
        // of this class.
        sb.append( "w=" ).append( getWidth() ).append( ", d=" ).append( getHeight() ).append( ", displayW=" )
                .append( getDisplayWidth() ).append( ", displayH=" ).append( getDisplayHeight() );
        sb.append( ", pts=" ).append( getPts() ).append( ", duration=" ).append( getDuration() ).append( ", " );
        if( getPixelFormat() != null )
        {
            sb.append( "pixelFormat=" ).append( getPixelFormat() );
        }
        // Arrays.toString prints "null" when no stride array exists instead of throwing.
        sb.append( ", stride=" ).append( Arrays.toString( stride ) ).append( "]" );
        return sb.toString();
    }
}
