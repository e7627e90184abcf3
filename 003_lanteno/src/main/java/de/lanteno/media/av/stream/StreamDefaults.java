/*
 * Fills in missing colour settings for video tracks and frames. withVideoDefaults and
 * withFrameDefaults copy their input into a builder and set only the fields that are null, taking
 * each value from the matching colour helper. The helpers choose by codec and by frame height
 * against a 576-line threshold. Raw video is returned as given.
 */
package de.lanteno.media.av.stream;

import com.google.common.collect.Sets;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamDefaults {
    /**
     * Only heights strictly above this count as high definition: 1080 gets BT.709, while 576
     * itself does not.
     */
    private static final int HD_HEIGHT_THRESHOLD = 576;

    /**
     * A codec listed here gets its matrix regardless of resolution.
     */
    private static final Map<VideoCodec, ColorMatrix> MATRIX_BY_CODEC = new LinkedHashMap<>();

    static {
        // The codecs as the older version's copy (TrackDefaults) names them.
        MATRIX_BY_CODEC.put(Codec2.WMV2, ColorMatrix.SMPTE170M);
        MATRIX_BY_CODEC.put(Codec2.JPG, ColorMatrix.BT470BG);
    }

    private static final Logger LOG = LoggerFactory.getLogger(StreamDefaults.class);

    public static ColorRange colorRangeFor(VideoCodec codec) {
        // The listed codecs get MPEG (limited) range; any other codec, null included, gets JPEG
        // (full) range. The set is rebuilt on each call; it lists the codecs as the older
        // version's copy (TrackDefaults) does.
        final ColorRange colorRange = (Sets.newHashSet(Codec2.MPEG1, Codec2.MPEG2, Codec2.MPEG4, Codec2.PRORES, Codec2.H264, Codec2.DNXHD, Codec2.WMV2, Codec2.V210, Codec2.FFV1, Codec2.FLV).contains(codec) ? ColorRange.MPEG : ColorRange.JPEG);
        LOG.debug("Returning color range {} for codec {}", colorRange, codec);
        return colorRange;
    }

    public static ColorMatrix colorMatrixFor(VideoCodec codec, Resolution2 resolution) {
        ColorMatrix matrix = null;
        // A listed codec wins before the height test, so WMV2 at 1080 lines still gets SMPTE170M.
        // Only an unlisted codec reads resolution, and there a null resolution throws
        // NullPointerException.
        if (MATRIX_BY_CODEC.containsKey(codec)) {
            matrix = MATRIX_BY_CODEC.get(codec);
        } else {
            if (resolution.getHeight() > HD_HEIGHT_THRESHOLD) {
                matrix = ColorMatrix.BT_709;
            } else {
                matrix = ColorMatrix.SMPTE170M;
            }
        }
        LOG.debug("Returning color matrix {} for codec {}, resolution {}", matrix, codec, resolution);
        return matrix;
    }

    /**
     * The codec is only logged; the choice rests on resolution alone, and a null resolution throws
     * NullPointerException.
     */
    public static ColorPrimaries colorPrimariesFor(VideoCodec codec, Resolution2 resolution) {
        ColorPrimaries primaries = null;
        if(resolution.getHeight() > HD_HEIGHT_THRESHOLD) {
            primaries = ColorPrimaries.BT_709;
        } else if((Resolution2.PAL_720.equals(resolution) || Resolution2.PAL_SQUARE.equals(resolution) || Resolution2.WIDE_576.equals(resolution))) {
            // PAL resolutions
            primaries = ColorPrimaries.BT470BG;
        } else {
            primaries = ColorPrimaries.SMPTE170M;
        }
        LOG.debug("Returning color primaries {} for codec {}, resolution {}", primaries, codec, resolution);
        return primaries;
    }

    /**
     * Returns BT_709 whatever the codec and resolution.
     */
    public static ColorSpace colorTransferFor(VideoCodec codec, Resolution2 resolution) {
        return ColorSpace.BT_709;
    }

    public static VideoTrack withVideoDefaults(VideoTrack vb) {
        // raw video passes its pixels on uncoded, so no codec implies its colours
        if(Codec2.RAW_VIDEO.equals(vb.getCodecId())) {
            return vb;
        }
        // Starting from a copy keeps every value already set; the checks below only add defaults
        // where a value is null.
        final VideoStreamBuilder builder = new VideoStreamBuilder().copyFromVideoStream(vb);
        // The track stores its colour matrix under getColorSpaceInfo, so that getter decides
        // whether a matrix default is needed.
        if(vb.getColorSpaceInfo() == null) {
            builder.setColorMatrix(colorMatrixFor(vb.getCodecId(), vb.getFrameSize()));
        }
        if(vb.getColorRange() == null) {
            builder.setColorRange(colorRangeFor(vb.getCodecId()));
        }
        if(vb.getColorPrimaries() == null) {
            builder.setColorPrimaries(colorPrimariesFor(vb.getCodecId(), vb.getFrameSize()));
        }
        if(vb.getColorTransfer() == null) {
            builder.setTransferCharacteristics(colorTransferFor(vb.getCodecId(), vb.getFrameSize()));
        }
        return builder.buildVideoStream();
    }

    /**
     * Frames carry no codec, so the caller passes it in. Only matrix and range are defaulted here,
     * not primaries or transfer.
     */
    public static Frame withFrameDefaults(VideoCodec codec, Frame frame) {
        if(Codec2.RAW_VIDEO.equals(codec)) {
            return frame;
        }
        final VideoFrameBuilder builder = new VideoFrameBuilder().copyFrom(frame);
        if(frame.getColorMatrix() == null) {
            builder.setColorSpace(colorMatrixFor(codec, frame.getResolution()));
        }
        if(frame.getColorRangeType() == null) {
            builder.setColorRange(colorRangeFor(codec));
        }
        return builder.build();
    }
}
