/*
 * Mutable Sample whose package-visible fields are written directly by PacketBuilder; each getter
 * returns its field unchanged. Without a builder write, the timestamps are undefined, offset is
 * -1, keyFrame is false and no extensions are present. unwrap looks an entry up by exact class and
 * returns null when absent, and getUnwrapTypes returns a copy of the keys in insertion order.
 */
package de.lanteno.media.av.g.builder;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.Sample;

import java.util.LinkedHashMap;
import java.util.Map;

public class PacketImpl implements Sample
{
    Timestamp2 pts = Timestamp2.UNDEFINED;
    Timestamp2 dts = Timestamp2.UNDEFINED;
    Timestamp2 duration = Timestamp2.UNDEFINED;
    /**
     * Stays -1 unless setOffset or populate writes it.
     */
    long offset = -1L;
    boolean keyFrame;
    /**
     * Not final, because PacketBuilder.populate replaces the whole map with a copy of the source
     * sample's entries.
     */
    Map<Class<?>, Object> extensions = new LinkedHashMap<>();

    @Override
    public Timestamp2 getPts()
    {
        return pts;
    }

    @Override
    public Timestamp2 getDts()
    {
        return dts;
    }

    @Override
    public Timestamp2 getDuration()
    {
        return duration;
    }

    @Override
    public long getOffset()
    {
        return offset;
    }

    @Override
    public boolean isKeyFrame()
    {
        return keyFrame;
    }

    @Override
    public <T> T unwrap( Class<T> clazz )
    {
        // Unchecked cast: a value of a different type under this key surfaces as
        // ClassCastException at the caller.
        return (T) extensions.get( clazz );
    }

    @Override
    public ImmutableList<Class<?>> getUnwrapTypes()
    {
        return ImmutableList.copyOf( extensions.keySet() );
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( "Packet[" );
        builder.append( "pts=" );
        builder.append( pts );
        builder.append( ", dts=" );
        builder.append( dts );
        builder.append( ", duration=" );
        builder.append( duration );
        builder.append( ", offset=" );
        builder.append( offset );
        builder.append( ", isKeyFrame=" );
        builder.append( keyFrame );
        builder.append( ", extensionTypes=" );
        builder.append( getUnwrapTypes() );
        builder.append( "]" );
        return builder.toString();
    }
}
