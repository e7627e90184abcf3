/*
 * Implements MediaTrack from a StreamBuilder's current values plus a media type chosen by the
 * caller. Subclasses such as SubtitleStreamImpl pass their own type and call validate afterwards.
 * When a time base is present, duration and start time are converted into it at construction;
 * otherwise they are kept as given. The extensions are copied into a private map, and their key
 * list is captured once for describe. toString and the subclasses' toString share describe, each
 * adding its own prefix.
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
import java.util.LinkedHashMap;
import java.util.Map;

public class StreamImpl implements MediaTrack
{
    private MediaType mediaType;
    private Codec codec;
    private FourCC fourCC;
    protected TimeBase timeBase;
    private long bitRate;
    private Timestamp2 duration;
    private Timestamp2 startTime;
    private int index;
    private int sourceIndex;
    private URI uri;
    private final Map<Class<?>, Object> extensions = new LinkedHashMap<>();
    private ImmutableList<Class<?>> extensionTypes;

    public MediaTrack track;

    protected StreamImpl( StreamBuilder<?> builder, MediaType mediaType )
    {
        this.mediaType = mediaType;
        this.codec = builder.getCodec();
        this.fourCC = builder.getFourCC();
        this.timeBase = builder.getTimeBase();
        this.bitRate = builder.getBitRate();

        // Converting here means later reads need no time base arithmetic; with no time base the
        // builder's value is stored as it is.
        this.duration = ( this.timeBase != null ) ? builder.getDuration().convert( this.timeBase ) : builder
                .getDuration();

        this.startTime = ( this.timeBase != null ) ? builder.getStartTime().convert( this.timeBase ) : builder
                .getStartTime();

        this.index = builder.getIndex();
        this.sourceIndex = builder.getSourceIndex();
        this.uri = builder.getUri();
        this.extensions.putAll( builder.extensions );
        // The map is private and written only in this constructor, so this snapshot always matches
        // getUnwrapTypes.
        extensionTypes = ImmutableList.copyOf( this.extensions.keySet() );
    }

    /**
     * Checks only that mediaType is non-null; the constructor leaves the call to subclasses, as
     * SubtitleStreamImpl does.
     */
    protected void validate()
    {
        Preconditions.checkArgument( this.mediaType != null, "No mediaType set!" );
    }

    @Override
    public MediaType getMediaType()
    {
        return mediaType;
    }

    @Override
    public Codec getCodec()
    {
        return codec;
    }

    @Override
    public FourCC getFormat()
    {
        return fourCC;
    }

    @Override
    public int getIndex()
    {
        return index;
    }

    @Override
    public int getSourceIndex()
    {
        return sourceIndex;
    }

    @Override
    public TimeBase getMetadata()
    {
        return timeBase;
    }

    @Override
    public long getBitrate()
    {
        return bitRate;
    }

    @Override
    public URI getUri()
    {
        return uri;
    }

    @Override
    public <T> T unwrap( Class<T> clazz )
    {
        return (T) extensions.get( clazz );
    }

    @Override
    public ImmutableList<Class<?>> getUnwrapTypes()
    {
        // Returns a new copy on every call, unlike extensionTypes, which is built once.
        return ImmutableList.copyOf( extensions.keySet() );
    }

    @Override
    public Timestamp2 getStartTime()
    {
        return duration;
    }

    @Override
    public Timestamp2 getDuration()
    {
        return startTime;
    }

    @Override
    public String getLanguage()
    {
        // Built from media type and index, for example "SUBTITLE (2)" for a subtitle track with
        // index 2; a null mediaType throws NullPointerException.
        return mediaType.name() + " (" + index + ")";
    }

    @Override
    public String toString()
    {
        return "Stream[" + describe() + "]";
    }

    /**
     * Shared by toString here and in subclasses so that every subclass prints the same fields.
     */
    protected String describe()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( "mediaType=" );
        builder.append( mediaType );
        builder.append( ", codec=" );
        builder.append( codec );
        builder.append( ", fourCC=" );
        builder.append( fourCC );
        builder.append( ", timeBase=" );
        builder.append( timeBase );
        builder.append( ", bitRate=" );
        builder.append( bitRate );
        builder.append( ", duration=" );
        builder.append( duration );
        builder.append( ", startTime=" );
        builder.append( startTime );
        builder.append( ", index=" );
        builder.append( index );
        builder.append( ", sourceIndex=" );
        builder.append( sourceIndex );
        builder.append( ", uri=" );
        builder.append( uri );
        builder.append( ", extensionTypes=" );
        builder.append( this.extensionTypes );
        return builder.toString();
    }
}
