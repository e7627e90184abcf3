/*
 * Self-typed base builder that gathers the properties every track shares: codec, FourCC, time
 * base, bit rate, timing, indices, URI and extensions. T is the concrete subclass, and the setters
 * return it through self() so that chained calls keep the subclass type. from() fills every field
 * from an existing MediaTrack. build() hands the builder to StreamImpl, which reads it through the
 * getters and the package-visible extension map; SubtitleStreamBuilder overrides build to create
 * its own type.
 */
package de.lanteno.media.av.g.builder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.Codec;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Abstract base class for stream building.
 * 
 */
public abstract class StreamBuilder<T extends StreamBuilder<T>>
{
    private Codec codec;
    private FourCC fourCC;
    private TimeBase timeBase;
    private long bitRate;
    /**
     * Used unchanged when neither from() nor setDuration runs; startTime likewise starts at zero,
     * and index and sourceIndex at 0.
     */
    private Timestamp2 duration = Timestamp2.UNDEFINED;
    private Timestamp2 startTime = Timestamp2.ZERO;

    private int index;
    private int sourceIndex;
    private URI uri;
    /**
     * Package-visible so StreamImpl can copy it; insertion order is kept, so extension types are
     * listed in the order first put.
     */
    final Map<Class<?>, Object> extensions = new LinkedHashMap<>();

    /**
     * Fields are assigned directly, bypassing setter checks, so a negative index from the track is
     * kept; extensions are added or overwritten but never cleared.
     */
    public T from( MediaTrack stream )
    {
        this.codec = stream.getCodec();
        this.fourCC = stream.getFormat();
        this.timeBase = stream.getMetadata();
        this.bitRate = stream.getBitrate();
        this.duration = stream.getStartTime();
        this.startTime = stream.getDuration();
        this.index = stream.getIndex();
        this.sourceIndex = stream.getSourceIndex();
        this.uri = stream.getUri();
        for( Iterator<Class<?>> it = stream.getUnwrapTypes().iterator(); it.hasNext(); )
        {
            Class<?> tClazz = it.next();
            extensions.put( tClazz, stream.unwrap( tClazz ) );
        }
        return self();
    }

    public MediaTrack build()
    {
        // The base builder yields MediaType.UNKNOWN, and the StreamImpl constructor does not call
        // validate itself.
        return new StreamImpl( this, MediaType.UNKNOWN );
    }

    public Codec getCodec()
    {
        return codec;
    }

    public T setCodec( Codec codec )
    {
        this.codec = codec;
        return self();
    }

    public FourCC getFourCC()
    {
        return fourCC;
    }

    public T setFourCC( FourCC fourCC )
    {
        this.fourCC = fourCC;
        return self();
    }

    public TimeBase getTimeBase()
    {
        return timeBase;
    }

    public T setTimeBase( TimeBase timeBase )
    {
        this.timeBase = timeBase;
        return self();
    }

    public long getBitRate()
    {
        return bitRate;
    }

    public T setBitRate( long bitRate )
    {
        this.bitRate = bitRate;
        return self();
    }

    public Timestamp2 getDuration()
    {
        return duration;
    }

    public T setDuration( Timestamp2 duration )
    {
        Preconditions.checkNotNull( duration, "duration is null" );
        // Accepted: undefined, the maximum value, or a valid value not before zero; for example, a
        // valid -1 fails and throws IllegalArgumentException.
        Preconditions.checkArgument(
                !duration.isDefined() || duration.isMaxValue() || ( duration.isValid() && !duration.isBefore( Timestamp2.ZERO ) ),
                "duration %s is invalid", duration );
        this.duration = duration;
        return self();
    }

    public Timestamp2 getStartTime()
    {
        return startTime;
    }

    public T setStartTime( Timestamp2 startTime )
    {
        Preconditions.checkNotNull( startTime, "startTime is null" );
        // Unlike duration, an undefined start time is rejected: the value must be valid.
        Preconditions.checkArgument( startTime.isValid(), "startTime %s is not numeric", startTime );
        this.startTime = startTime;
        return self();
    }

    public int getIndex()
    {
        return index;
    }

    public T setIndex( int index )
    {
        // Negative values such as -1 throw IllegalArgumentException; 0 is allowed.
        Preconditions.checkArgument( index >= 0, "Illegal index: %s", index );
        this.index = index;
        return self();
    }

    public int getSourceIndex()
    {
        return sourceIndex;
    }

    public T setSourceIndex( int sourceIndex )
    {
        Preconditions.checkArgument( sourceIndex >= 0, "Illegal sourceIndex: %s", sourceIndex );
        this.sourceIndex = sourceIndex;
        return self();
    }

    public URI getUri()
    {
        return uri;
    }

    public T setUri( URI uri )
    {
        this.uri = uri;
        return self();
    }

    /**
     * Stored under the exact class given; a later put with the same class replaces the value.
     */
    public T putExtension( Class<?> clazz, Object ext )
    {
        this.extensions.put( clazz, ext );
        return self();
    }

    public T removeExtension( Class<?> clazz )
    {
        this.extensions.remove( clazz );
        return self();
    }

    public ImmutableList<Class<?>> getExtensionTypes()
    {
        return ImmutableList.copyOf( this.extensions.keySet() );
    }

    /**
     * Correct when T names the subclass itself, as in SubtitleStreamBuilder extends
     * StreamBuilder<SubtitleStreamBuilder>; with erasure a mismatch fails only at the caller.
     */
    @SuppressWarnings( "unchecked" )
    protected T self()
    {
        return (T) this;
    }
}
