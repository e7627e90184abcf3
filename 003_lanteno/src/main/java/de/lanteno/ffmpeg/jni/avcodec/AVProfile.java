/*
 * Mirrors the native codec profile constants and translates between them and the program's profile
 * and level types. Integer codes come from the native value(). Because the same number can name
 * profiles of different codecs, lookup by number needs a codec id: fromValue(AVCodecID, int)
 * searches only the H.264 or HEVC lists that h264Profiles and hevcProfiles build. fromProfile maps
 * ProRes profile objects to constants, toProfile maps some H.264 and HEVC constants back to
 * profile objects, and fromLevel turns a codec's level number into a level object. Unmatched input
 * gives null or AV_PROFILE_UNKNOWN, depending on the method.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.Labeled;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.codec.H264Level;
import de.lanteno.media.av.codec.H264Profile;
import de.lanteno.media.av.codec2.VideoLevel;
import de.lanteno.media.av.codec2.VideoProfile;
import de.lanteno.media.av.prores.ProResProfile;

import jakarta.annotation.Nonnull;

import java.util.Arrays;

@PlatformTarget(name = "libavcodec/avcodec.h")
public enum AVProfile implements IntEnum<AVProfile>
{
    /**
     * Returned by fromValue(AVCodecID, int) when the codec has no list here or when no listed
     * constant has the code.
     */
    AV_PROFILE_UNKNOWN,
    AV_PROFILE_RESERVED,

    AV_PROFILE_AAC_MAIN,
    AV_PROFILE_AAC_LOW,
    AV_PROFILE_AAC_SSR,
    AV_PROFILE_AAC_LTP,
    AV_PROFILE_AAC_HE,
    AV_PROFILE_AAC_HE_V2,
    AV_PROFILE_AAC_LD,
    AV_PROFILE_AAC_ELD,
    AV_PROFILE_AAC_USAC,

    AV_PROFILE_MPEG2_AAC_LOW,
    AV_PROFILE_MPEG2_AAC_HE,

    AV_PROFILE_DNXHD,
    AV_PROFILE_DNXHR_LB,
    AV_PROFILE_DNXHR_SQ,
    AV_PROFILE_DNXHR_HQ,
    AV_PROFILE_DNXHR_HQX,
    AV_PROFILE_DNXHR_444,

    AV_PROFILE_DTS,
    AV_PROFILE_DTS_ES,
    AV_PROFILE_DTS_96_24,
    AV_PROFILE_DTS_HD_HRA,
    AV_PROFILE_DTS_HD_MA,
    AV_PROFILE_DTS_EXPRESS,
    AV_PROFILE_DTS_HD_MA_X,
    AV_PROFILE_DTS_HD_MA_X_IMAX,

    AV_PROFILE_EAC3_DDP_ATMOS,

    AV_PROFILE_TRUEHD_ATMOS,

    AV_PROFILE_MPEG2_422,
    AV_PROFILE_MPEG2_HIGH,
    AV_PROFILE_MPEG2_SS,
    AV_PROFILE_MPEG2_SNR_SCALABLE,
    AV_PROFILE_MPEG2_MAIN,
    AV_PROFILE_MPEG2_SIMPLE,

    /**
     * Neither this constant nor AV_PROFILE_H264_INTRA is in h264Profiles, so fromValue(AVCodecID,
     * int) never returns them.
     */
    AV_PROFILE_H264_CONSTRAINED,
    AV_PROFILE_H264_INTRA,
    AV_PROFILE_H264_BASELINE,
    AV_PROFILE_H264_CONSTRAINED_BASELINE,
    AV_PROFILE_H264_MAIN,
    AV_PROFILE_H264_EXTENDED,
    AV_PROFILE_H264_HIGH,
    AV_PROFILE_H264_HIGH_10,
    AV_PROFILE_H264_HIGH_10_INTRA,
    AV_PROFILE_H264_MULTIVIEW_HIGH,
    AV_PROFILE_H264_HIGH_422,
    AV_PROFILE_H264_HIGH_422_INTRA,
    AV_PROFILE_H264_STEREO_HIGH,
    AV_PROFILE_H264_HIGH_444,
    AV_PROFILE_H264_HIGH_444_PREDICTIVE,
    AV_PROFILE_H264_HIGH_444_INTRA,
    AV_PROFILE_H264_CAVLC_444,

    AV_PROFILE_VC1_SIMPLE,
    AV_PROFILE_VC1_MAIN,
    AV_PROFILE_VC1_COMPLEX,
    AV_PROFILE_VC1_ADVANCED,

    AV_PROFILE_MPEG4_SIMPLE,
    AV_PROFILE_MPEG4_SIMPLE_SCALABLE,
    AV_PROFILE_MPEG4_CORE,
    AV_PROFILE_MPEG4_MAIN,
    AV_PROFILE_MPEG4_N_BIT,
    AV_PROFILE_MPEG4_SCALABLE_TEXTURE,
    AV_PROFILE_MPEG4_SIMPLE_FACE_ANIMATION,
    AV_PROFILE_MPEG4_BASIC_ANIMATED_TEXTURE,
    AV_PROFILE_MPEG4_HYBRID,
    AV_PROFILE_MPEG4_ADVANCED_REAL_TIME,
    AV_PROFILE_MPEG4_CORE_SCALABLE,
    AV_PROFILE_MPEG4_ADVANCED_CODING,
    AV_PROFILE_MPEG4_ADVANCED_CORE,
    AV_PROFILE_MPEG4_ADVANCED_SCALABLE_TEXTURE,
    AV_PROFILE_MPEG4_SIMPLE_STUDIO,
    AV_PROFILE_MPEG4_ADVANCED_SIMPLE,

    AV_PROFILE_JPEG2000_CSTREAM_RESTRICTION_0,
    AV_PROFILE_JPEG2000_CSTREAM_RESTRICTION_1,
    AV_PROFILE_JPEG2000_CSTREAM_NO_RESTRICTION,
    AV_PROFILE_JPEG2000_DCINEMA_2K,
    AV_PROFILE_JPEG2000_DCINEMA_4K,

    AV_PROFILE_VP9_0,
    AV_PROFILE_VP9_1,
    AV_PROFILE_VP9_2,
    AV_PROFILE_VP9_3,

    AV_PROFILE_HEVC_MAIN,
    AV_PROFILE_HEVC_MAIN_10,
    AV_PROFILE_HEVC_MAIN_STILL_PICTURE,
    AV_PROFILE_HEVC_REXT,
    AV_PROFILE_HEVC_MULTIVIEW_MAIN,
    AV_PROFILE_HEVC_SCC,

    AV_PROFILE_VVC_MAIN_10,
    AV_PROFILE_VVC_MAIN_10_444,

    AV_PROFILE_AV1_MAIN,
    AV_PROFILE_AV1_HIGH,
    AV_PROFILE_AV1_PROFESSIONAL,

    AV_PROFILE_MJPEG_HUFFMAN_BASELINE_DCT,
    AV_PROFILE_MJPEG_HUFFMAN_EXTENDED_SEQUENTIAL_DCT,
    AV_PROFILE_MJPEG_HUFFMAN_PROGRESSIVE_DCT,
    AV_PROFILE_MJPEG_HUFFMAN_LOSSLESS,
    AV_PROFILE_MJPEG_JPEG_LS,

    AV_PROFILE_SBC_MSBC,

    /**
     * fromProfile produces the first six ProRes constants here; PRORES_RAW and PRORES_RAW_HQ have
     * no mapping in either direction.
     */
    AV_PROFILE_PRORES_PROXY,
    AV_PROFILE_PRORES_LT,
    AV_PROFILE_PRORES_STANDARD,
    AV_PROFILE_PRORES_HQ,
    AV_PROFILE_PRORES_4444,
    AV_PROFILE_PRORES_XQ,
    AV_PROFILE_PRORES_RAW,
    AV_PROFILE_PRORES_RAW_HQ,

    AV_PROFILE_ARIB_PROFILE_A,
    AV_PROFILE_ARIB_PROFILE_C,

    AV_PROFILE_KLVA_SYNC,
    AV_PROFILE_KLVA_ASYNC,

    AV_PROFILE_EVC_BASELINE,
    AV_PROFILE_EVC_MAIN,

    AV_PROFILE_APV_422_10,
    AV_PROFILE_APV_422_12,
    AV_PROFILE_APV_444_10,
    AV_PROFILE_APV_444_12,
    AV_PROFILE_APV_4444_10,
    AV_PROFILE_APV_4444_12,
    AV_PROFILE_APV_400_10,
    ;

    @Override
    public native int value();

    /**
     * Lists the H.264 constants that fromValue(AVCodecID, int) searches, in the order it checks
     * them. A new array is built on every call, so a caller that changes it affects nothing else.
     */
    public static AVProfile[] h264Profiles()
    {
        return new AVProfile[] {
                AVProfile.AV_PROFILE_H264_BASELINE,
                AVProfile.AV_PROFILE_H264_CONSTRAINED_BASELINE,
                AVProfile.AV_PROFILE_H264_MAIN,
                AVProfile.AV_PROFILE_H264_EXTENDED,
                AVProfile.AV_PROFILE_H264_HIGH,
                AVProfile.AV_PROFILE_H264_HIGH_10,
                AVProfile.AV_PROFILE_H264_HIGH_10_INTRA,
                AVProfile.AV_PROFILE_H264_MULTIVIEW_HIGH,
                AVProfile.AV_PROFILE_H264_HIGH_422,
                AVProfile.AV_PROFILE_H264_HIGH_422_INTRA,
                AVProfile.AV_PROFILE_H264_STEREO_HIGH,
                AVProfile.AV_PROFILE_H264_HIGH_444,
                AVProfile.AV_PROFILE_H264_HIGH_444_PREDICTIVE,
                AVProfile.AV_PROFILE_H264_HIGH_444_INTRA,
                AVProfile.AV_PROFILE_H264_CAVLC_444
        };
    }

    /**
     * Lists the HEVC constants that fromValue(AVCodecID, int) searches, in the order it checks
     * them. Like h264Profiles, it returns a new array on each call.
     */
    public static AVProfile[] hevcProfiles()
    {
        return new AVProfile[] {
                AVProfile.AV_PROFILE_HEVC_MAIN,
                AVProfile.AV_PROFILE_HEVC_MAIN_10,
                AVProfile.AV_PROFILE_HEVC_MAIN_STILL_PICTURE,
                AVProfile.AV_PROFILE_HEVC_REXT,
                AVProfile.AV_PROFILE_HEVC_MULTIVIEW_MAIN,
                AVProfile.AV_PROFILE_HEVC_SCC
        };
    }

    /**
     * Throws UnsupportedOperationException on every call, whatever the value.
     */
    public static AVProfile fromValue(int value)
    {
        // profile values are only unique per codec; use fromValue(AVCodecID, int)
        throw new UnsupportedOperationException();
    }

    /**
     * Never returns null: a codec other than H.264 or HEVC, or a code that matches no listed
     * constant, gives AV_PROFILE_UNKNOWN. A null codecId throws NullPointerException at the
     * switch.
     */
    @Nonnull
    public static AVProfile fromValue(AVCodecID codecId, int value)
    {
        AVProfile[] profiles = switch (codecId)
        {
            case AV_CODEC_ID_H264 -> h264Profiles();
            case AV_CODEC_ID_HEVC -> hevcProfiles();
            default -> null;
        };

        // Scans the list in order and keeps the first constant whose native value() equals the
        // code, so if two listed constants share a code, the earlier one wins. For example, for
        // H.264 with a code equal to AV_PROFILE_H264_MAIN.value(), the scan passes BASELINE and
        // CONSTRAINED_BASELINE only if their codes differ, then stops at MAIN.
        return (profiles != null ? Arrays.stream(profiles).filter(p -> p.value() == value).findFirst().orElse(AV_PROFILE_UNKNOWN) : AV_PROFILE_UNKNOWN);
    }

    /**
     * Checks the argument against six ProRes profile objects through their equals and returns the
     * matching ProRes constant. Under the equals contract, null and every other profile fall
     * through to the final null.
     */
    public static AVProfile fromProfile(Named2 profile)
    {
        if (ProResProfile.PRORES_422_PROXY.equals(profile))
        {
            return AVProfile.AV_PROFILE_PRORES_PROXY;
        }
        else if (ProResProfile.PRORES_422_LT.equals(profile))
        {
            return AVProfile.AV_PROFILE_PRORES_LT;
        }
        else if (ProResProfile.PRORES_422.equals(profile))
        {
            return AVProfile.AV_PROFILE_PRORES_STANDARD;
        }
        else if (ProResProfile.PRORES_422_HQ.equals(profile))
        {
            return AVProfile.AV_PROFILE_PRORES_HQ;
        }
        else if (ProResProfile.PRORES_4444.equals(profile))
        {
            return AVProfile.AV_PROFILE_PRORES_4444;
        }
        else if (ProResProfile.PRORES_4444_XQ.equals(profile))
        {
            return AVProfile.AV_PROFILE_PRORES_XQ;
        }

        return null;
    }

    /**
     * Only nine H.264 constants and two HEVC constants have a profile object. Every other
     * constant, including constrained baseline and extended H.264, gets null from default.
     */
    public Named2 toProfile()
    {
        return switch (this)
        {
            case AV_PROFILE_H264_BASELINE -> H264Profile.baseline;
            case AV_PROFILE_H264_MAIN -> H264Profile.main;
            case AV_PROFILE_H264_HIGH -> H264Profile.high;
            case AV_PROFILE_H264_HIGH_10 -> H264Profile.high10;
            case AV_PROFILE_H264_HIGH_10_INTRA -> H264Profile.high10Intra;
            case AV_PROFILE_H264_HIGH_422 -> H264Profile.high422;
            case AV_PROFILE_H264_HIGH_422_INTRA -> H264Profile.high422Intra;
            case AV_PROFILE_H264_HIGH_444 -> H264Profile.high444;
            case AV_PROFILE_H264_HIGH_444_INTRA -> H264Profile.high444Intra;
            case AV_PROFILE_HEVC_MAIN -> VideoProfile.MAIN_PROFILE;
            case AV_PROFILE_HEVC_MAIN_10 -> VideoProfile.MAIN10_PROFILE;
            default -> null;
        };
    }

    /**
     * Turns a codec's level number into a level object through H264Level.fromLevelIdc for H.264 or
     * VideoLevel.fromLevelValue for HEVC. Other codecs give null, and a null codecId throws
     * NullPointerException at the switch.
     */
    public static Labeled fromLevel(AVCodecID codecId, int value)
    {
        return switch (codecId)
        {
            case AV_CODEC_ID_H264 -> H264Level.fromLevelIdc(value);
            case AV_CODEC_ID_HEVC -> VideoLevel.fromLevelValue(value);
            default -> null;
        };
    }
}
