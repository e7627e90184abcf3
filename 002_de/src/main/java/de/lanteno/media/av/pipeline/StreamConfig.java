package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.FourCc;
import de.lanteno.media.codec.MediaType;
import de.lanteno.property.Configuration;
import de.lanteno.property.Properties2;
import de.lanteno.property.Property2;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class StreamConfig extends Configuration {

  private final Property2<MediaType> mediaType;
  private final Property2<Map<String, String>> options;
  private final Property2<FourCc> fourCC;
  private final Property2<Long> nominalBitrate;
  private final Property2<URI> uri;

  public StreamConfig(MediaType mediaType, URI uri) {
    // Media type must not be null. The URI may be null.
    Preconditions.checkNotNull(mediaType);

    this.mediaType = Properties2.create("mediaType", mediaType, true, MediaType.class, this);
    // Starts as an empty insertion-ordered map, so toString lists options in the order they were
    // added.
    this.options = Properties2.create("options", new LinkedHashMap<>(), true, Map.class, this);
    this.uri = Properties2.create("uri", uri, false, URI.class, this);
    this.fourCC = Properties2.create("fourCC", null, false, FourCc.class, this);
    // FourCC and nominal bitrate stay null until set.
    this.nominalBitrate = Properties2.create("nominalBitrate", null, false, Long.class, this);
  }

  public Property2<MediaType> getMediaType() {
    return mediaType;
  }

  public Property2<Map<String, String>> getOptions() {
    return options;
  }

  public Property2<FourCc> getFourCC() {
    return fourCC;
  }

  public Property2<Long> getNominalBitrate() {
    return nominalBitrate;
  }

  public Property2<URI> getUri() {
    return uri;
  }
  
  @Override
  public String toString() {
    return "StreamConfig [mediaType=" + mediaType.get() + ", fourCC=" + fourCC.get() + ", options=" + options.get() + ", uri=" + uri.get() + ']';
  }

}
