/*
 * Describes one stream's settings as named attributes registered with this object. The media type
 * is required; options start as an empty map; uri is taken as given; fourCC, bitrate, time base
 * and depth start out null. Getters return the attribute objects themselves, so callers read and
 * change values through them.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.AbstractAttributeSet;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.time.TimeBase;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class StreamConfig extends AbstractAttributeSet {
    private final Attribute2<MediaType> mediaType;

    /**
     * Free-form key/value options of the stream.
     */
    private final Attribute2<Map<String,String>> options;

    /**
     * Value like XVID or hvc1
     */
    private final Attribute2<FourCC> fourCC;
    
    private final Attribute2<Long> nominalBitrate;

    private final Attribute2<TimeBase> timeBase;

    private final Attribute2<Integer> depth;

    private final Attribute2<URI> uri;
    
    public StreamConfig(MediaType mediaType, URI uri) {
        // A null media type fails here with NullPointerException, before any attribute is created.
        Preconditions.checkNotNull(mediaType);
        
        this.mediaType = AttributeFactory.create("mediaType", mediaType, true, MediaType.class, this);
        // LinkedHashMap keeps options in insertion order, which is the order toString prints them
        // in.
        this.options = AttributeFactory.create("options", new LinkedHashMap<>(), true, Map.class, this);
        this.uri = AttributeFactory.create("uri", uri, false, URI.class, this);
        this.fourCC = AttributeFactory.create("fourCC", null, false, FourCC.class, this);
        this.nominalBitrate = AttributeFactory.create("nominalBitrate", null, false, Long.class, this);
        this.timeBase = AttributeFactory.create("timeBase", null, false, TimeBase.class, this);
        this.depth = AttributeFactory.create("depth", null, false, Integer.class, this);
    }
    
    public Attribute2<MediaType> getMediaType() {
        return mediaType;
    }
    
    public Attribute2<Map<String, String>> getOptions() {
        return options;
    }
    
    public Attribute2<FourCC> getFourCC() {
        return fourCC;
    }
    
    public Attribute2<Long> getNominalBitrate() {
        return nominalBitrate;
    }

    public Attribute2<TimeBase> getTimeBase() {
        return timeBase;
    }

    public Attribute2<Integer> getDepth() {
        return depth;
    }

    public Attribute2<URI> getUri() {
        return uri;
    }
    
    @Override
    public String toString() {
        // Depth is left out of this text.
        return "StreamConfig [mediaType=" + mediaType.getValue() + ", fourCC=" + fourCC.getValue() + ", options=" + options.getValue()
                + ", nominalBitrate=" + nominalBitrate.getValue() + ", timeBase=" + timeBase.getValue() + ", uri=" + uri.getValue() + "]";
    }
}
