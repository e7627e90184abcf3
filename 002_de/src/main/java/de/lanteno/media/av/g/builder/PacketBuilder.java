/*
 * Fills a single PacketImpl that is created in the constructor and handed to BaseBuilder. populate
 * copies an existing Sample into it. The setters check their argument and then write straight into
 * impl. A null timestamp fails with NullPointerException, and an out-of-range timestamp fails with
 * IllegalArgumentException.
 */
package de.lanteno.media.av.g.builder;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.Sample;

import java.util.LinkedHashMap;

public class PacketBuilder extends BaseBuilder<PacketImpl, Sample>
{
    public PacketBuilder()
    {
        super(new PacketImpl());
    }

    @Override
    public PacketBuilder from( Sample sample )
    {
        return (PacketBuilder) super.from( sample );
    }

    /**
     * Copies every field of the given sample into impl.
     */
    @Override
    protected Sample populate( Sample packet, PacketImpl impl )
    {
        // Values are copied as they are, without the checks the setters apply, so a sample's
        // timestamps enter impl unvalidated.
        impl.dts = packet.getDts();
        impl.pts = packet.getPts();
        impl.keyFrame = packet.isKeyFrame();
        impl.duration = packet.getDuration();
        impl.offset = packet.getOffset();
        // copied into a mutable map so that extensions can still be put or removed afterwards
        impl.extensions = new LinkedHashMap<>( Maps.toMap( packet.getUnwrapTypes(), t -> packet.unwrap( t ) ) );
        return impl;
    }

    public PacketBuilder setDts( Timestamp2 dts )
    {
        Preconditions.checkNotNull( dts, "dts null" );
        // An undefined dts is accepted; a defined one must also be valid.
        Preconditions.checkArgument( !dts.isDefined() || dts.isValid(), "dts is infinity" );
        impl.dts = dts;
        return this;
    }

    public Timestamp2 getDts()
    {
        return impl.dts;
    }

    public PacketBuilder setPts( Timestamp2 pts )
    {
        Preconditions.checkNotNull( pts, "pts null" );
        // Stricter than setDts: a defined pts must be valid and have a timebase whose numerator is
        // not 0, so a pts with numerator 0 is rejected.
        Preconditions.checkArgument( pts.isUndefined() || ( pts.isValid() && pts.timebase.getNumerator() != 0L ),
                                     "pts is infinity" );
        impl.pts = pts;
        return this;
    }

    public Timestamp2 getPts()
    {
        return impl.pts;
    }

    public PacketBuilder setDuration( Timestamp2 duration )
    {
        Preconditions.checkNotNull( duration, "duration null" );
        // Accepted: undefined, the maximum value, or a valid value not before zero; a valid
        // duration of -1 fails the isBefore(ZERO) test and throws.
        Preconditions.checkArgument( !duration.isDefined() || duration.isMaxValue()
                        || ( duration.isValid() && !duration.isBefore( Timestamp2.ZERO ) ),
                "duration %s is invalid", duration );
        impl.duration = duration;
        return this;
    }

    public Timestamp2 getDuration()
    {
        return impl.duration;
    }

    /**
     * Not checked; any long, including negatives, is stored.
     */
    public PacketBuilder setOffset( long offset )
    {
        impl.offset = offset;
        return this;
    }

    public PacketBuilder setKeyFrame( boolean keyFrame )
    {
        impl.keyFrame = keyFrame;
        return this;
    }

    /**
     * Looked up later by this exact class key; putting the same class again replaces the earlier
     * value.
     */
    public PacketBuilder putExtension( Class<?> clazz, Object ext )
    {
        impl.extensions.put( clazz, ext );
        return this;
    }

    public PacketBuilder removeExtension( Class<?> clazz )
    {
        impl.extensions.remove( clazz );
        return this;
    }

    @Override
    protected void reset()
    {
    }
}
