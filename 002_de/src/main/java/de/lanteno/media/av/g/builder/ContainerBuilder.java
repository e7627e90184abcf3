/*
 * Gathers a container format, two video tracks and extension objects keyed by class, then build()
 * passes itself to ContainerImpl, which copies those fields. from() pre-fills everything from an
 * existing TrackPair. The setters and the extension methods then adjust single values, and each
 * returns this for chaining. The fields are package-visible so that ContainerImpl can read them
 * directly.
 */
package de.lanteno.media.av.g.builder;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContainerBuilder
{
    ContainerFormat format;
    VideoTrack pictureStream;
    VideoTrack previewPictureStream;
    /**
     * Insertion order is kept, so getExtensionTypes lists types in the order they were first put;
     * putting an existing key replaces its value in place.
     */
    final Map<Class<?>, Object> extensions = new LinkedHashMap<>();

    public TrackPair build()
    {
        return new ContainerImpl( this );
    }

    /**
     * Existing extensions are not cleared first: entries from the track are added or overwrite the
     * same key, and earlier entries stay.
     */
    public ContainerBuilder from( TrackPair cont )
    {
        this.format = cont.getFormat();
        this.pictureStream = cont.getFirst();
        this.previewPictureStream = cont.getSecond();
        for( Iterator<Class<?>> it = cont.getUnwrapTypes().iterator(); it.hasNext(); )
        {
            Class<?> tClazz = it.next();
            extensions.put( tClazz, cont.unwrap( tClazz ) );
        }
        return this;
    }

    public ContainerBuilder setFormat( ContainerFormat format )
    {
        this.format = format;
        return this;
    }

    public ContainerBuilder setPictureStream( VideoTrack videoTrack )
    {
        this.pictureStream = videoTrack;
        return this;
    }

    public ContainerBuilder setPreviewPictureStream( VideoTrack videoTrack )
    {
        this.previewPictureStream = videoTrack;
        return this;
    }

    /**
     * Keyed by the object's runtime class, so an instance of a subclass is stored under the
     * subclass and a lookup by its base class will not find it; null is ignored.
     */
    public ContainerBuilder putExtension( Object ext )
    {
        if( ext != null )
            putExtension( ext.getClass(), ext );
        return this;
    }

    public ContainerBuilder putExtension( Class<?> clazz, Object ext )
    {
        this.extensions.put( clazz, ext );
        return this;
    }

    public ContainerBuilder removeExtension( Class<?> clazz )
    {
        this.extensions.remove( clazz );
        return this;
    }

    public ImmutableList<Class<?>> getExtensionTypes()
    {
        // A snapshot of the keys; later puts or removes do not change the returned list.
        return ImmutableList.copyOf( this.extensions.keySet() );
    }

    protected void reset()
    {
    }
}
