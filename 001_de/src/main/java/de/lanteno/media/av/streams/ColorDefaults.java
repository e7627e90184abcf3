/*
 * Picks a default colour matrix, range, primaries and transfer for a video codec and frame size.
 * It fills only the null colour fields of a VideoStream or FrameParameters, working through a
 * builder copy, and leaves raw video untouched. Matrix and primaries depend on frame height, range
 * depends on whether the codec is in a set, and transfer is fixed.
 */
package de.lanteno.media.av.streams;

import com.google.common.collect.Sets;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorDefaults {
    /**
     * Only heights strictly above this count as HD: 720 or 1080 picks BT_709, while 576 and 480
     * keep the SD choices.
     */
    private final static int SD_HEIGHT = 576;

    /**
     * Checked before the height rule in defaultColorMatrix, so WMV2 at 1080 lines still yields
     * SMPTE170M.
     */
    private static final Map<VideoCodec, ColorMatrix> MATRIX_BY_CODEC = new LinkedHashMap<VideoCodec, ColorMatrix>();
    static {
        // Codecs listed here win over the height rule, even at HD sizes.
        // The codecs as the older version's copy (TrackDefaults) names them.
        MATRIX_BY_CODEC.put(Codec2.WMV2, ColorMatrix.SMPTE170M);
        MATRIX_BY_CODEC.put(Codec2.JPG, ColorMatrix.BT470BG);
    }

    private final static Logger LOG = LoggerFactory.getLogger(ColorDefaults.class);

    public static ColorRange2 defaultColorRange(final VideoCodec codec) {
        // Codecs in this set get MPEG range; every other codec, including null, gets JPEG.
        // The set as the older version's copy (TrackDefaults) lists it.
        final Set<VideoCodec> mpegRangeCodecs = Sets.newHashSet(Codec2.MPEG1,
                Codec2.MPEG2, Codec2.MPEG4, Codec2.PRORES,
                Codec2.H264, Codec2.DNXHD, Codec2.WMV2,
                Codec2.V210, Codec2.FFV1, Codec2.FLV);
        // The set is rebuilt on every call; H264 gives MPEG, and a codec outside the set gives
        // JPEG.
        final ColorRange2 ret = mpegRangeCodecs.contains(codec) ? ColorRange2.MPEG : ColorRange2.JPEG;
        LOG.debug("Returning color range {} for codec {}", ret, codec);
        return ret;
    }

    public static ColorMatrix defaultColorMatrix(final VideoCodec codec, final Resolution resolution) {
        ColorMatrix ret = null;
        if (MATRIX_BY_CODEC.containsKey(codec)) {
            ret = MATRIX_BY_CODEC.get(codec);
        } else if (resolution.getHeight() > SD_HEIGHT) {
            ret = ColorMatrix.BT_709;
        } else {
            ret = ColorMatrix.SMPTE170M;
        }
        LOG.debug("Returning color matrix {} for codec {}, resolution {}", ret, codec, resolution);
        return ret;
    }

    public static ColorPrimaries defaultColorPrimaries(final VideoCodec codec, final Resolution resolution) {
        ColorPrimaries ret = null;
        // The codec plays no part here beyond logging. The height test runs first, then the three
        // PAL sizes get BT470BG, and any other size of 576 lines or fewer gets SMPTE170M.
        if (resolution.getHeight() > SD_HEIGHT) {
            ret = ColorPrimaries.BT_709;
        } else if (Resolution.PAL_D1.equals(resolution) || Resolution.PAL_SQUARE.equals(resolution)
                || Resolution.PAL_WIDE.equals(resolution)) {
            ret = ColorPrimaries.BT470BG;
        } else {
            ret = ColorPrimaries.SMPTE170M;
        }
        LOG.debug("Returning color primaries {} for codec {}, resolution {}", ret, codec, resolution);
        return ret;
    }

    public static ColorSpace defaultColorTransfer(final VideoCodec codec, final Resolution resolution) {
        // Returns BT_709 for every codec and resolution; the arguments are unused.
        return ColorSpace.BT_709;
    }

    public static VideoStream fillStreamDefaults(final VideoStream vs) {
        // Raw video passes its pixels on uncoded, so no codec implies its colours; it is returned
        // unchanged.
        if (Codec2.RAW_VIDEO.equals(vs.getCodec())) {
            return vs;
        }
        // The builder starts as a copy of the stream, so colour fields that are already set pass
        // through and only null ones get defaults.
        final VideoStreamBuilder b = new VideoStreamBuilder().fromVideoStream(vs);
        if (vs.getColorMatrix() == null) {
            b.setColorMatrix(defaultColorMatrix(vs.getCodec(), vs.getFrameSize()));
        }
        if (vs.getColorRange() == null) {
            b.setColorRange(defaultColorRange(vs.getCodec()));
        }
        if (vs.getColorPrimaries() == null) {
            b.setColorPrimaries(defaultColorPrimaries(vs.getCodec(), vs.getFrameSize()));
        }
        if (vs.getColorTransfer() == null) {
            b.setTransferCharacteristics(defaultColorTransfer(vs.getCodec(), vs.getFrameSize()));
        }
        return b.buildVideoStream();
    }

    public static FrameParameters fillParamDefaults(final VideoCodec videoCodec,
            final FrameParameters params) {
        if (Codec2.RAW_VIDEO.equals(videoCodec)) {
            return params;
        }
        // Only matrix and range are filled, since those are the colour fields FrameParameters
        // exposes; the codec comes as a separate argument because the parameters carry none.
        final VideoFrameBuilder b = new VideoFrameBuilder().setFrame(params);
        if (params.getColorMatrix() == null) {
            b.setColorMatrix(defaultColorMatrix(videoCodec, params.getFrameSize()));
        }
        if (params.getColorRange() == null) {
            b.setColorRange(defaultColorRange(videoCodec));
        }
        return b.build();
    }
}
