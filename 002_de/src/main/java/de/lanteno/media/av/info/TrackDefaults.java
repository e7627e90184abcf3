/*
 * Supplies a fallback color range and color matrix for video when a track or frame leaves them
 * null. The two default methods choose a value from the codec, and the matrix method also uses
 * picture height. fillDefaults and fillFrameDefaults seed a builder from the input and override
 * only the null fields with these defaults. They then return the built object, so an input that
 * already has both values comes back rebuilt with those values kept.
 */
package de.lanteno.media.av.info;

import com.google.common.collect.Sets;

import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.VideoFrameBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackDefaults {

    /**
     * Heights above 576 count as high definition and get BT_709; a height of exactly 576 still
     * gets SMPTE170M.
     */
    private static final int MAX_SD_HEIGHT = 576;

    /**
     * Per-codec matrix overrides, checked before the height rule; the codec wins over resolution.
     */
    private static final Map<VideoCodec, ColorMatrix> DEFAULT_MATRICES = new LinkedHashMap<>();
    private static final Logger LOG = LoggerFactory.getLogger(TrackDefaults.class);


    static {
        DEFAULT_MATRICES.put(Codec.WMV2, ColorMatrix.SMPTE170M);
        DEFAULT_MATRICES.put(Codec.JPG, ColorMatrix.BT470BG);
    }


    public static ColorRange3 defaultColorRange(VideoCodec codec) {
        // Codecs in this set get the limited MPEG range, and every other codec, including null,
        // gets the JPEG range. The set is rebuilt on each call.
        ColorRange3 colorRange = Sets.newHashSet(Codec.MPEG1, Codec.MPEG2, Codec.MPEG4, Codec.PRORES,
                Codec.H264, Codec.DNXHD, Codec.WMV2, Codec.V210, Codec.FFV1, Codec.FLV)
                .contains(codec) ? ColorRange3.MPEG : ColorRange3.JPEG;

        LOG.debug("Returning color range {} for codec {}", colorRange, codec);

        return colorRange;
    }


    public static ColorMatrix defaultColorMatrix(VideoCodec codec, Resolution resolution) {

        ColorMatrix colorMatrix = null;

        // Example: WMV2 at 1920x1080 still gives SMPTE170M because the table comes first. H264 at
        // 1280x720 gives BT_709, and H264 at 720x576 gives SMPTE170M. Resolution must be non-null
        // for any codec not in the table.
        if (DEFAULT_MATRICES.containsKey(codec)) {
            colorMatrix = DEFAULT_MATRICES.get(codec);
        } else if (resolution.getHeight() > MAX_SD_HEIGHT) {
            colorMatrix = ColorMatrix.BT_709;
        } else {
            colorMatrix = ColorMatrix.SMPTE170M;
        }

        LOG.debug("Returning color matrix {} for codec {}, resolution {}", colorMatrix, codec, resolution);

        return colorMatrix;
    }


    public static VideoTrack fillDefaults(final VideoTrack info) {

        // Seeds the builder from info, so only the fields set below differ in the result.
        FrameContextBuilder builder = new FrameContextBuilder().from(info);

        if (info.getColorMatrix() == null) {
            // The track's own codec id and resolution choose the default.
            builder.setColorMatrix(defaultColorMatrix(info.getCodecId(), info.getResolution()));
        }

        if (info.getColorRange() == null) {
            builder.setColorRange(defaultColorRange(info.getCodecId()));
        }

        return builder.build();
    }


    /**
     * The codec is passed in separately because FrameParams carries no codec of its own.
     */
    public static FrameParams fillFrameDefaults(final VideoCodec codec, FrameParams params) {
        VideoFrameBuilder builder = new VideoFrameBuilder().from(params);

        if (params.getColorMatrix() == null) {
            builder.setColorMatrix(defaultColorMatrix(codec, params.getResolution()));
        }

        if (params.getColorRange() == null) {
            builder.setColorRange(defaultColorRange(codec));
        }

        return builder.build();
    }
}
