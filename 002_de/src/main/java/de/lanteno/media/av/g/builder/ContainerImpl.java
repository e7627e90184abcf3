/*
 * Serves the values gathered by a ContainerBuilder through TrackPair. getFirst returns the picture
 * track, getSecond the preview track, and unwrap looks an extension up by its exact class key. The
 * builder's extension entries are copied into this object's own map at construction. Later puts or
 * removes on the builder therefore do not reach an instance that is already built.
 */
package de.lanteno.media.av.g.builder;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContainerImpl implements TrackPair
{
    private final ContainerFormat format;
    private final VideoTrack pictureStream;
    private final VideoTrack previewPictureStream;
    private final Map<Class<?>, Object> extensions = new LinkedHashMap<>();

    ContainerImpl( ContainerBuilder builder )
    {
        this.format = builder.format;
        this.pictureStream = builder.pictureStream;
        this.previewPictureStream = builder.previewPictureStream;
        this.extensions.putAll( builder.extensions );
    }

    @Override
    public ContainerFormat getFormat()
    {
        return format;
    }

    @Override
    public VideoTrack getFirst()
    {
        return pictureStream;
    }

    @Override
    public VideoTrack getSecond()
    {
        return previewPictureStream;
    }

    @Override
    public <T> T unwrap( Class<T> clazz )
    {
        // Unchecked cast: returns null when no entry exists, and a value of another type stored
        // under that key fails only at the caller's assignment.
        return (T) this.extensions.get( clazz );
    }

    @Override
    public ImmutableList<Class<?>> getUnwrapTypes()
    {
        return ImmutableList.copyOf( this.extensions.keySet() );
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( "PictureContainerImpl [" );
        builder.append( "format=" );
        builder.append( format );
        builder.append( ", pictureStream=" + pictureStream );
        builder.append( ", previewPictureStream=" + previewPictureStream );
        builder.append( ", extensionTypes=" + getUnwrapTypes() );
        builder.append( "]" );
        return builder.toString();
    }
}
