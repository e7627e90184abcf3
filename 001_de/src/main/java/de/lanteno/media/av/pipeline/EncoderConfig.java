/*
 * Holds encoder settings as named attributes registered on this attribute set. The constructor
 * creates every attribute. Media type and input URI come from its arguments and options starts as
 * an empty map. All other attributes stay null until set. toString reports only part of the
 * values.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.AbstractAttributeSet;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.CodecNamedLibrary;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaDescriptor;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.time.TimeBase;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

public class EncoderConfig extends AbstractAttributeSet {

    // mandatory attributes

    @NonNull
    @Getter
    private final Attribute2<MediaType> mediaType;

    @NonNull
    @Getter
    private final Attribute2<Map<String, String>> options;

    // optional attributes

    @NonNull
    @Getter
    private final Attribute2<CodecNamedLibrary> codec;

    @NonNull
    @Getter
    private final Attribute2<FourCC> fourCC;

    @NonNull
    @Getter
    private final Attribute2<NamedBase> profile;

    @NonNull
    @Getter
    private final Attribute2<MediaDescriptor> level;

    @NonNull
    @Getter
    private final Attribute2<Resolution> resolution;

    @NonNull
    @Getter
    private final Attribute2<Double> bitrate;

    @NonNull
    @Getter
    private final Attribute2<TimeBase> timebase;

    @NonNull
    @Getter
    private final Attribute2<Integer> depth;

    @NonNull
    @Getter
    private final Attribute2<Integer> gopSize;

    @NonNull
    @Getter
    private final Attribute2<Integer> keyIntMin;

    @NonNull
    @Getter
    private final Attribute2<URI> inputStreamURI;

    /**
     * mediaType is checked for null first. The boolean passed to AttributeFactory.create is true
     * only for mediaType and options, the two attributes under the mandatory heading.
     * inputStreamURI gets false even though it comes from the constructor.
     */
    public EncoderConfig(MediaType mediaType, URI inputStreamURI) {
        Preconditions.checkNotNull(mediaType);
        this.mediaType = AttributeFactory.create("mediaType", mediaType, true, MediaType.class, this);
        this.codec = AttributeFactory.create("codec", null, false, CodecNamedLibrary.class, this);
        this.fourCC = AttributeFactory.create("fourCC", null, false, FourCC.class, this);
        this.profile = AttributeFactory.create("profile", null, false, NamedBase.class, this);
        this.level = AttributeFactory.create("level", null, false, MediaDescriptor.class, this);
        this.resolution = AttributeFactory.create("resolution", null, false, Resolution.class, this);
        this.bitrate = AttributeFactory.create("bitrate", null, false, Double.class, this);
        this.timebase = AttributeFactory.create("timebase", null, false, TimeBase.class, this);
        this.depth = AttributeFactory.create("depth", null, false, Integer.class, this);
        this.gopSize = AttributeFactory.create("gopSize", null, false, Integer.class, this);
        this.keyIntMin = AttributeFactory.create("keyIntMin", null, false, Integer.class, this);
        // Options starts as an empty LinkedHashMap rather than null, so toString prints the
        // entries in insertion order.
        this.options = AttributeFactory.create("options", new LinkedHashMap<>(), true, Map.class, this);
        this.inputStreamURI = AttributeFactory.create("inputStreamURI", inputStreamURI, false, URI.class, this);
    }

    /**
     * Media type, options and codec are always printed; level, resolution, bitrate and input URI
     * are printed only when non-null. The profile test checks the attribute field, which the
     * constructor always assigns, so profile is printed even when its value is null. fourCC,
     * timebase, depth, gopSize and keyIntMin are never printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EncoderConfig{");
        sb.append("mediaType=").append(mediaType.getValue());
        sb.append(", options=").append(options.getValue());
        CodecNamedLibrary codecValue = codec.getValue();
        sb.append(", codec=").append(codecValue);
        Attribute2<NamedBase> profile = this.profile;
        if (profile != null) {
            sb.append(", profile=").append(profile.getValue());
        }
        MediaDescriptor levelValue = level.getValue();
        if (levelValue != null) sb.append(", level=").append(levelValue);
        Resolution resolutionValue = resolution.getValue();
        if (resolutionValue != null) sb.append(", resolution=").append(resolutionValue);
        Double bitrateValue = bitrate.getValue();
        if (bitrateValue != null) sb.append(", bitrate=").append(bitrateValue);
        URI uriValue = inputStreamURI.getValue();
        if (uriValue != null) sb.append(", inputStreamURI=").append(uriValue);
        sb.append('}');
        return sb.toString();
    }
}
