/*
 * Mirrors the profile constants of the libavcodec/avcodec.h header as a Java enum whose integers
 * come from native code through value(). Turning a native integer back into a constant needs the
 * codec ID, because the search runs only over the per-codec lists from h264Profiles() or
 * hevcProfiles(); anything unmatched becomes FF_PROFILE_UNKNOWN. Conversion to the media-layer
 * Profile type covers selected H.264 and HEVC constants, while conversion from a Profile covers
 * only the six ProRes profiles. Both directions yield null outside those cases. Level numbers are
 * translated separately per codec through H264Levels and HevcLevels.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.Level;
import de.lanteno.media.av.Profile;
import de.lanteno.media.av.h264.H264Levels;
import de.lanteno.media.av.h264.H264Profiles;
import de.lanteno.media.av.prores.ProResProfiles;

import java.util.Arrays;

import javax.annotation.Nonnull;

@NativeHeader(header = "libavcodec/avcodec.h")
public enum FFProfile implements IntEnum<FFProfile> {
    /**
     * Fallback that fromValue(AVCodecID, int) returns for codecs without a candidate list and for
     * integers that no listed constant reports.
     */
    FF_PROFILE_UNKNOWN,
    FF_PROFILE_RESERVED,

    FF_PROFILE_AAC_MAIN,
    FF_PROFILE_AAC_LOW,
    FF_PROFILE_AAC_SSR,
    FF_PROFILE_AAC_LTP,
    FF_PROFILE_AAC_HE,
    FF_PROFILE_AAC_HE_V2,
    FF_PROFILE_AAC_LD,
    FF_PROFILE_AAC_ELD,

    FF_PROFILE_MPEG2_AAC_LOW,
    FF_PROFILE_MPEG2_AAC_HE,

    FF_PROFILE_DNXHD,
    FF_PROFILE_DNXHR_LB,
    FF_PROFILE_DNXHR_SQ,
    FF_PROFILE_DNXHR_HQ,
    FF_PROFILE_DNXHR_HQX,
    FF_PROFILE_DNXHR_444,

    FF_PROFILE_DTS,
    FF_PROFILE_DTS_ES,
    FF_PROFILE_DTS_96_24,
    FF_PROFILE_DTS_HD_HRA,
    FF_PROFILE_DTS_HD_MA,
    FF_PROFILE_DTS_EXPRESS,
    FF_PROFILE_DTS_HD_MA_X,
    FF_PROFILE_DTS_HD_MA_X_IMAX,

    FF_PROFILE_EAC3_DDP_ATMOS,

    FF_PROFILE_TRUEHD_ATMOS,

    FF_PROFILE_MPEG2_422,
    FF_PROFILE_MPEG2_HIGH,
    FF_PROFILE_MPEG2_SS,
    FF_PROFILE_MPEG2_SNR_SCALABLE,
    FF_PROFILE_MPEG2_MAIN,
    FF_PROFILE_MPEG2_SIMPLE,

    FF_PROFILE_H264_CONSTRAINED,
    FF_PROFILE_H264_INTRA,

    FF_PROFILE_H264_BASELINE,
    FF_PROFILE_H264_CONSTRAINED_BASELINE,
    FF_PROFILE_H264_MAIN,
    FF_PROFILE_H264_EXTENDED,
    FF_PROFILE_H264_HIGH,
    FF_PROFILE_H264_HIGH_10,
    FF_PROFILE_H264_HIGH_10_INTRA,
    FF_PROFILE_H264_MULTIVIEW_HIGH,
    FF_PROFILE_H264_HIGH_422,
    FF_PROFILE_H264_HIGH_422_INTRA,
    FF_PROFILE_H264_STEREO_HIGH,
    FF_PROFILE_H264_HIGH_444,
    FF_PROFILE_H264_HIGH_444_PREDICTIVE,
    FF_PROFILE_H264_HIGH_444_INTRA,
    FF_PROFILE_H264_CAVLC_444,

    FF_PROFILE_VC1_SIMPLE,
    FF_PROFILE_VC1_MAIN,
    FF_PROFILE_VC1_COMPLEX,
    FF_PROFILE_VC1_ADVANCED,

    FF_PROFILE_MPEG4_SIMPLE,
    FF_PROFILE_MPEG4_SIMPLE_SCALABLE,
    FF_PROFILE_MPEG4_CORE,
    FF_PROFILE_MPEG4_MAIN,
    FF_PROFILE_MPEG4_N_BIT,
    FF_PROFILE_MPEG4_SCALABLE_TEXTURE,
    FF_PROFILE_MPEG4_SIMPLE_FACE_ANIMATION,
    FF_PROFILE_MPEG4_BASIC_ANIMATED_TEXTURE,
    FF_PROFILE_MPEG4_HYBRID,
    FF_PROFILE_MPEG4_ADVANCED_REAL_TIME,
    FF_PROFILE_MPEG4_CORE_SCALABLE,
    FF_PROFILE_MPEG4_ADVANCED_CODING,
    FF_PROFILE_MPEG4_ADVANCED_CORE,
    FF_PROFILE_MPEG4_ADVANCED_SCALABLE_TEXTURE,
    FF_PROFILE_MPEG4_SIMPLE_STUDIO,
    FF_PROFILE_MPEG4_ADVANCED_SIMPLE,

    FF_PROFILE_JPEG2000_CSTREAM_RESTRICTION_0,
    FF_PROFILE_JPEG2000_CSTREAM_RESTRICTION_1,
    FF_PROFILE_JPEG2000_CSTREAM_NO_RESTRICTION,
    FF_PROFILE_JPEG2000_DCINEMA_2K,
    FF_PROFILE_JPEG2000_DCINEMA_4K,

    FF_PROFILE_VP9_0,
    FF_PROFILE_VP9_1,
    FF_PROFILE_VP9_2,
    FF_PROFILE_VP9_3,

    FF_PROFILE_HEVC_MAIN,
    FF_PROFILE_HEVC_MAIN_10,
    FF_PROFILE_HEVC_MAIN_STILL_PICTURE,
    FF_PROFILE_HEVC_REXT,
    FF_PROFILE_HEVC_SCC,

    FF_PROFILE_VVC_MAIN_10,
    FF_PROFILE_VVC_MAIN_10_444,

    FF_PROFILE_AV1_MAIN,
    FF_PROFILE_AV1_HIGH,
    FF_PROFILE_AV1_PROFESSIONAL,

    FF_PROFILE_MJPEG_HUFFMAN_BASELINE_DCT,
    FF_PROFILE_MJPEG_HUFFMAN_EXTENDED_SEQUENTIAL_DCT,
    FF_PROFILE_MJPEG_HUFFMAN_PROGRESSIVE_DCT,
    FF_PROFILE_MJPEG_HUFFMAN_LOSSLESS,
    FF_PROFILE_MJPEG_JPEG_LS,

    FF_PROFILE_SBC_MSBC,

    FF_PROFILE_PRORES_PROXY,
    FF_PROFILE_PRORES_LT,
    FF_PROFILE_PRORES_STANDARD,
    FF_PROFILE_PRORES_HQ,
    FF_PROFILE_PRORES_4444,
    FF_PROFILE_PRORES_XQ,

    FF_PROFILE_ARIB_PROFILE_A,
    FF_PROFILE_ARIB_PROFILE_C,

    FF_PROFILE_KLVA_SYNC,
    FF_PROFILE_KLVA_ASYNC;


    /**
     * Implemented in native code. Every integer lookup in this enum compares against this result,
     * never ordinal(), so moving a constant in the declaration does not change matching.
     */
    @Override
    public native int value();

    /**
     * Builds a fresh array on every call, so a caller may change it without affecting later
     * lookups. Its order decides ties in fromValue: if two entries report the same native value,
     * the one listed first wins.
     */
    public static FFProfile[] h264Profiles() {
        return new FFProfile[]{FF_PROFILE_H264_CONSTRAINED, FF_PROFILE_H264_INTRA, FF_PROFILE_H264_BASELINE,
                FF_PROFILE_H264_CONSTRAINED_BASELINE, FF_PROFILE_H264_MAIN, FF_PROFILE_H264_EXTENDED,
                FF_PROFILE_H264_HIGH, FF_PROFILE_H264_HIGH_10, FF_PROFILE_H264_HIGH_10_INTRA, FF_PROFILE_H264_HIGH_422,
                FF_PROFILE_H264_HIGH_422_INTRA, FF_PROFILE_H264_HIGH_444, FF_PROFILE_H264_HIGH_444_PREDICTIVE,
                FF_PROFILE_H264_HIGH_444_INTRA, FF_PROFILE_H264_CAVLC_444};
    }

    /**
     * Candidate set for HEVC lookups; a native HEVC value that none of these four constants
     * reports maps to FF_PROFILE_UNKNOWN.
     */
    public static FFProfile[] hevcProfiles() {
        return new FFProfile[]{FF_PROFILE_HEVC_MAIN, FF_PROFILE_HEVC_MAIN_10, FF_PROFILE_HEVC_MAIN_STILL_PICTURE,
                FF_PROFILE_HEVC_REXT};
    }

    public static FFProfile fromValue(int value) {
        throw new UnsupportedOperationException();
    }

    @Nonnull
    public static FFProfile fromValue(AVCodecID id, int value) {
        // A null id makes this switch throw NullPointerException. For codecs without a list the
        // switch gives null, which the line below turns into FF_PROFILE_UNKNOWN rather than
        // returning it.
        FFProfile[] profiles = switch (id) {
            case AV_CODEC_ID_H264 -> h264Profiles();
            case AV_CODEC_ID_HEVC -> hevcProfiles();
            default -> null;
        };
        // findFirst keeps array order, so with duplicate native values the earlier constant is
        // chosen; when nothing matches, orElse supplies FF_PROFILE_UNKNOWN.
        return profiles != null ? Arrays.stream(profiles)
                .filter(ffProfile -> ffProfile.value() == value)
                .findFirst().orElse(FF_PROFILE_UNKNOWN) : FF_PROFILE_UNKNOWN;
    }

    /**
     * Maps only the six ProRes profiles by calling equals on each ProRes constant in turn; any
     * other profile, including an H.264 or HEVC one, returns null. Because equals is invoked on
     * the constant, a null argument is compared rather than dereferenced and also ends in null.
     */
    public static FFProfile fromProfile(Profile profile) {
        if (ProResProfiles.PRORES_PROXY.equals(profile)) {
            return FF_PROFILE_PRORES_PROXY;
        }
        if (ProResProfiles.PRORES_LT.equals(profile)) {
            return FF_PROFILE_PRORES_LT;
        }
        if (ProResProfiles.PRORES_STANDARD.equals(profile)) {
            return FF_PROFILE_PRORES_STANDARD;
        }
        if (ProResProfiles.PRORES_HQ.equals(profile)) {
            return FF_PROFILE_PRORES_HQ;
        }
        if (ProResProfiles.PRORES_4444.equals(profile)) {
            return FF_PROFILE_PRORES_4444;
        }
        if (ProResProfiles.PRORES_XQ.equals(profile)) {
            return FF_PROFILE_PRORES_XQ;
        }
        return null;
    }

    /**
     * Reverse mapping for a subset of H.264 and HEVC constants. For example, FF_PROFILE_H264_HIGH
     * gives H264Profiles.HIGH, while FF_PROFILE_H264_CONSTRAINED_BASELINE, every ProRes constant
     * and every audio constant give null, so callers must handle a null Profile.
     */
    public Profile toProfile() {
        return switch (this) {
            case FF_PROFILE_H264_BASELINE -> H264Profiles.BASELINE;
            case FF_PROFILE_H264_MAIN -> H264Profiles.MAIN;
            case FF_PROFILE_H264_HIGH -> H264Profiles.HIGH;
            case FF_PROFILE_H264_HIGH_10 -> H264Profiles.HIGH_10;
            case FF_PROFILE_H264_HIGH_10_INTRA -> H264Profiles.HIGH_10_INTRA;
            case FF_PROFILE_H264_HIGH_422 -> H264Profiles.HIGH_422;
            case FF_PROFILE_H264_HIGH_422_INTRA -> H264Profiles.HIGH_422_INTRA;
            case FF_PROFILE_H264_HIGH_444 -> H264Profiles.HIGH_444;
            case FF_PROFILE_H264_HIGH_444_INTRA -> H264Profiles.HIGH_444_INTRA;
            case FF_PROFILE_HEVC_MAIN -> de.lanteno.media.av.hevc.HevcProfiles.MAIN;
            case FF_PROFILE_HEVC_MAIN_10 -> de.lanteno.media.av.hevc.HevcProfiles.MAIN_10;
            default -> null;
        };
    }

    /**
     * Translates a raw level number by codec, leaving the parsing to H264Levels or HevcLevels. Any
     * other codec gives null, and a null id throws NullPointerException from the switch.
     */
    public static Level fromLevel(AVCodecID id, int value) {
        return switch (id) {
            case AV_CODEC_ID_H264 -> H264Levels.fromValue(value);
            case AV_CODEC_ID_HEVC -> de.lanteno.media.av.hevc.HevcLevels.fromValue(value);
            default -> null;
        };
    }
}
