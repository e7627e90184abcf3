/*
 * Configuration describing one stream: media type and an option map that always hold values, plus
 * URI, four-character code and nominal bitrate that may be null. Every value sits in an Attribute2
 * created with this object passed to the factory, and callers read or change values through the
 * holders the getters return.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.FourCc;
import de.lanteno.media.codec.MediaType;
import de.lanteno.property.Configuration;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class StreamConfig extends Configuration {

  private final Attribute2<MediaType> mediaType;
  private final Attribute2<Map<String, String>> options;
  private final Attribute2<FourCc> fourCC;
  private final Attribute2<Long> nominalBitrate;
  private final Attribute2<URI> uri;

  public StreamConfig(MediaType mediaType, URI uri) {
    // A null media type throws NullPointerException before any attribute is created.
    Preconditions.checkNotNull(mediaType);

    this.mediaType = AttributeFactory.create("mediaType", mediaType, true, MediaType.class, this);
    // Options start empty; LinkedHashMap keeps insertion order, which toString shows.
    this.options = AttributeFactory.create("options", new LinkedHashMap<>(), true, Map.class, this);
    this.uri = AttributeFactory.create("uri", uri, false, URI.class, this);
    // Code and bitrate start null until set through their holders.
    this.fourCC = AttributeFactory.create("fourCC", null, false, FourCc.class, this);
    this.nominalBitrate = AttributeFactory.create("nominalBitrate", null, false, Long.class, this);
  }

  public Attribute2<MediaType> getMediaType() {
    return mediaType;
  }

  public Attribute2<Map<String, String>> getOptions() {
    return options;
  }

  public Attribute2<FourCc> getFourCC() {
    return fourCC;
  }

  public Attribute2<Long> getNominalBitrate() {
    return nominalBitrate;
  }

  public Attribute2<URI> getUri() {
    return uri;
  }
  
  @Override
  public String toString() {
    // The nominal bitrate is not included in this text.
    return "StreamConfig [mediaType=" + mediaType.get() + ", fourCC=" + fourCC.get() + ", options=" + options.get() + ", uri=" + uri.get() + ']';
  }

}
