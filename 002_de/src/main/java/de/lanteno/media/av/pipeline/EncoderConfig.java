/*
 * Holds one encoder's settings as named attributes registered on this configuration. Media type
 * and input stream URI come from the constructor, while the others start unset and are filled in
 * through the returned attribute objects, which the getters hand out. toString summarises the
 * current values.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.CodecDescriptor;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.NamedEntity;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.h264.H264Level;
import de.lanteno.config.Configuration;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class EncoderConfig extends Configuration{

    private final Attribute2<MediaType> mediaType;
    private final Attribute2<Map<String,String>> options;
    private final Attribute2<CodecDescriptor> codec;
    private final Attribute2<NamedEntity> profile;
    private final Attribute2<H264Level> level;
    private final Attribute2<Resolution> resolution;
    private final Attribute2<Double> bitrate;
    private final Attribute2<TimeBase> timebase;
    private final Attribute2<URI> inputStreamURI;

    public EncoderConfig(MediaType mediaType, URI inputStreamURI) {
        // The media type is required; the input URI may be null.
        Preconditions.checkNotNull(mediaType);
        this.mediaType = AttributeFactory.create("mediaType", mediaType, true, MediaType.class, this);
        this.codec = AttributeFactory.create("codec", null, false, CodecDescriptor.class, this);
        this.profile = AttributeFactory.create("profile", null, false, NamedEntity.class, this);
        this.level = AttributeFactory.create("level", null, false, H264Level.class, this);
        this.resolution = AttributeFactory.create("resolution", null, false, Resolution.class, this);
        this.bitrate = AttributeFactory.create("bitrate", null, false, Double.class, this);
        this.timebase = AttributeFactory.create("timebase", null, false, TimeBase.class, this);
        // Options start as an empty map that keeps insertion order.
        this.options = AttributeFactory.create("options", new LinkedHashMap<String,String>(), true, Map.class, this);
        this.inputStreamURI = AttributeFactory.create("inputStreamURI", inputStreamURI, false, URI.class, this);
    }

    public Attribute2<MediaType> getMediaType() {
        return mediaType;
    }

    public Attribute2<CodecDescriptor> getCodec() {
        return codec;
    }

    public Attribute2<NamedEntity> getProfile() {
        return profile;
    }

    public Attribute2<H264Level> getLevel() {
        return level;
    }

    public Attribute2<Resolution> getResolution() {
        return resolution;
    }

    public Attribute2<Double> getBitrate() {
        return bitrate;
    }

    public Attribute2<TimeBase> getTimebase() {
        return timebase;
    }

    public Attribute2<Map<String, String>> getOptions() {
        return options;
    }

    public Attribute2<URI> getInputStreamURI() {
        return inputStreamURI;
    }

    @Override
    public String toString() {
        // Media type, options and codec are always printed, codec even when null; level,
        // resolution, bitrate and URI appear only when set, and timebase never does.
        StringBuilder sb = new StringBuilder("EncoderConfig{");
        sb.append("mediaType=").append(mediaType.get());
        sb.append(", options=").append(options.get());

        CodecDescriptor codc = codec.get();
        sb.append(", codec=").append(codc);

        if (profile != null) {
            sb.append(", profile=").append(profile.get());
        }
        H264Level lvl = level.get();
        if (lvl != null) {
            sb.append(", level=").append(lvl);
        }
        Resolution res = resolution.get();
        if (res != null) {
            sb.append(", resolution=").append(res);
        }
        Double brate = bitrate.get();
        if (brate != null) {
            sb.append(", bitrate=").append(brate);
        }
        URI s = inputStreamURI.get();
        if (s != null) {
            sb.append(", inputStreamURI=").append(s);
        }
        sb.append('}');
        return sb.toString();
    }
}
