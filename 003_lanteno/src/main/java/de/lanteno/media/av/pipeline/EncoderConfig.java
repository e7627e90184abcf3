/*
 * Holds an encoder's settings as named Attribute2 objects, each registered with this attribute
 * context with a name, initial value, boolean flag, value type and this as owner. Only the media
 * type must be non-null at construction. The options start as an empty map that keeps insertion
 * order, and every other setting starts null, including the input stream URI unless one is passed
 * in. The getters hand out the attribute objects themselves, so callers read and change values
 * through those objects rather than through this class.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.AbstractAttributeContext;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.CodecNamedLibrary;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.Labeled;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.time.TimeBase;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class EncoderConfig extends AbstractAttributeContext {

  private final Attribute2<MediaType> mediaType;
  private final Attribute2<Map<String, String>> options;
  private final Attribute2<CodecNamedLibrary> codec;
  private final Attribute2<FourCC> fourCC;
  private final Attribute2<Named2> profile;
  private final Attribute2<Labeled> level;
  private final Attribute2<Resolution2> resolution;
  private final Attribute2<Double> bitrate;
  private final Attribute2<TimeBase> timebase;
  private final Attribute2<Integer> depth;
  private final Attribute2<Integer> gopSize;
  private final Attribute2<Integer> keyIntMin;
  private final Attribute2<URI> inputStreamURI;

  /**
   * A null type throws NullPointerException. inputStreamURI is not checked, so it may be null.
   */
  public EncoderConfig(MediaType type, URI inputStreamURI) {
    Preconditions.checkNotNull(type);

    this.mediaType = Attributes2.create("mediaType", type, true, MediaType.class, this);
    this.codec = Attributes2.create("codec",null, false, CodecNamedLibrary.class, this);
    this.fourCC = Attributes2.create("fourCC",null, false, FourCC.class, this);
    this.profile = Attributes2.create("profile",null, false, Named2.class, this);
    this.level = Attributes2.create("level",null, false, Labeled.class, this);
    this.resolution = Attributes2.create("resolution",null, false, Resolution2.class, this);
    this.bitrate = Attributes2.create("bitrate",null, false, Double.class, this);
    this.timebase = Attributes2.create("timebase",null, false, TimeBase.class, this);
    this.depth = Attributes2.create("depth",null, false, Integer.class, this);
    this.gopSize = Attributes2.create("gopSize",null, false, Integer.class, this);
    this.keyIntMin = Attributes2.create("keyIntMin",null, false, Integer.class, this);

    // The raw Map.class is passed because Java has no class literal for Map<String, String>; a
    // LinkedHashMap keeps options in the order they were put.
    this.options = Attributes2.create("options",new LinkedHashMap<String, String>(), true, Map.class, this);
    this.inputStreamURI = Attributes2.create("inputStreamURI",inputStreamURI, false, URI.class, this);
  }

  public Attribute2<MediaType> getMediaType() {
    return mediaType;
  }

  public Attribute2<CodecNamedLibrary> getCodec() {
    return codec;
  }

  public Attribute2<FourCC> getFourCC() {
    return fourCC;
  }


  public Attribute2<Named2> getProfile() {
    return profile;
  }

  public Attribute2<Labeled> getLevel() {
    return level;
  }

  public Attribute2<Resolution2> getResolution() {
    return resolution;
  }

  public Attribute2<Double> getBitrate() {
    return bitrate;
  }

  public Attribute2<TimeBase> getTimebase() {
    return timebase;
  }

  public Attribute2<Integer> getDepth() {
    return depth;
  }

  public Attribute2<Integer> getGopSize() {
    return gopSize;
  }

  public Attribute2<Integer> getKeyIntMin() {
    return keyIntMin;
  }

  public Attribute2<Map<String, String>> getOptions() {
    return options;
  }

  public Attribute2<URI> getInputStreamURI() {
    return inputStreamURI;
  }

  /**
   * mediaType, options and codec are always printed, even when null. profile is tested on its
   * attribute object, not its value, and that object is always set in the constructor, so it is
   * always printed. level, resolution, bitrate and URI appear only when non-null. fourCC,
   * timebase, depth, gopSize and keyIntMin are never printed.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("EncoderConfig{");
    sb.append("mediaType=").append(this.mediaType.getValue());
    sb.append(", options=").append(this.options.getValue());

    CodecNamedLibrary c = this.codec.getValue();
    sb.append(", codec=").append(c);
    if (this.profile != null) {
      sb.append(", profile=").append(this.profile.getValue());
    }
    Labeled l = this.level.getValue();
    if (l != null) {
      sb.append(", level=").append(l);
    }

    Resolution2 r = this.resolution.getValue();
    if (r != null) {
      sb.append(", resolution=").append(r);
    }

    Double b = this.bitrate.getValue();
    if (b != null) {
      sb.append(", bitrate=").append(b);
    }

    URI uri = this.inputStreamURI.getValue();
    if (uri != null) {
      sb.append(", inputStreamURI=").append(uri);
    }
    sb.append('}');
    return sb.toString();
  }
}
