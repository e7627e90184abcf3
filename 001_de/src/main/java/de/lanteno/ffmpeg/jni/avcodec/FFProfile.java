/*
 * Mirrors the libavcodec profile constants as a Java enum whose integer for each constant comes
 * from the native value() method, not from the ordinal. Static helpers turn a codec id and raw
 * profile integer into a constant, but only for H.264 and HEVC. They also map ProRes profile
 * descriptors to the ProRes constants, and some H.264 and HEVC constants to the media library's
 * profile descriptors. fromLevel turns a codec id and level number into a level descriptor. No
 * state is shared between calls, and the profile lists are rebuilt on every call.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Include;
import de.lanteno.media.av.MediaDescriptor;
import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.videolevels.MacroblockLevel;
import de.lanteno.media.av.videolevels.StreamProfile;
import de.lanteno.media.av.codedlevels.CodedLevel;
import de.lanteno.media.av.codedlevels.CodedProfile;
import de.lanteno.media.av.prores.ProResProfile;

import java.util.Arrays;

import javax.annotation.Nonnull;

@Include(header="libavcodec/avcodec.h")
public enum FFProfile implements IntEnum<FFProfile>
{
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
    FF_PROFILE_H264_HIGH_422,
    FF_PROFILE_H264_HIGH_422_INTRA,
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

    FF_PROFILE_PRORES_PROXY,
    FF_PROFILE_PRORES_LT,
    FF_PROFILE_PRORES_STANDARD,
    FF_PROFILE_PRORES_HQ,
    FF_PROFILE_PRORES_4444,
    FF_PROFILE_PRORES_XQ;


    /**
     * Resolved in native code, so each call crosses the JNI boundary; fromValue calls it once per
     * candidate until a match is found.
     */
    @Override
    public native int value();

    /**
     * Returns a new array on each call, so a caller may change it freely; the order sets which
     * entry fromValue picks when several share the same value().
     */
    public static FFProfile[] h264Profiles() {
        return new FFProfile[] {
                FF_PROFILE_H264_CONSTRAINED,
                FF_PROFILE_H264_INTRA,
                FF_PROFILE_H264_BASELINE,
                FF_PROFILE_H264_CONSTRAINED_BASELINE,
                FF_PROFILE_H264_MAIN,
                FF_PROFILE_H264_EXTENDED,
                FF_PROFILE_H264_HIGH,
                FF_PROFILE_H264_HIGH_10,
                FF_PROFILE_H264_HIGH_10_INTRA,
                FF_PROFILE_H264_HIGH_422,
                FF_PROFILE_H264_HIGH_422_INTRA,
                FF_PROFILE_H264_HIGH_444,
                FF_PROFILE_H264_HIGH_444_PREDICTIVE,
                FF_PROFILE_H264_HIGH_444_INTRA,
                FF_PROFILE_H264_CAVLC_444,
        };
    }

    /**
     * Same contract as h264Profiles: a fresh array, in the priority order used by fromValue.
     */
    public static FFProfile[] hevcProfiles() {
        return new FFProfile[] {
                FF_PROFILE_HEVC_MAIN,
                FF_PROFILE_HEVC_MAIN_10,
                FF_PROFILE_HEVC_MAIN_STILL_PICTURE,
                FF_PROFILE_HEVC_REXT
        };
    }

    /**
     * Always throws UnsupportedOperationException, so callers must use the overload that also
     * takes a codec id.
     */
    public static FFProfile fromValue(int value) {
        throw new UnsupportedOperationException();
    }

    @Nonnull
    public static FFProfile fromValue(AVCodecID id, int value) {
        // Stays null for every codec other than H.264 and HEVC, which makes the method return
        // FF_PROFILE_UNKNOWN without calling value().
        FFProfile[] profiles = null;
        switch (id) {
            case AV_CODEC_ID_H264:
                profiles = h264Profiles();
                break;
            case AV_CODEC_ID_HEVC:
                profiles = hevcProfiles();
                break;
            default:
                break;
        }
        // Returns the first candidate whose native value equals the argument, else
        // FF_PROFILE_UNKNOWN, so the result is never null. For example, with AV_CODEC_ID_HEVC and
        // the value of FF_PROFILE_HEVC_MAIN_10, the stream checks HEVC_MAIN, matches the second
        // entry and returns HEVC_MAIN_10; a value matching none of the four gives UNKNOWN.
        return profiles != null ? Arrays.stream(profiles).filter(profile -> profile.value() == value).findFirst().orElse(FF_PROFILE_UNKNOWN) : FF_PROFILE_UNKNOWN;
    }

    /**
     * Checks the argument against the six ProRes descriptors with equals and returns the matching
     * ProRes constant; any other argument gives null, so callers must handle a null result.
     */
    public static FFProfile fromProfile(NamedBase profile) {
        if (ProResProfile.PRORES_422_PROXY.equals(profile)) {
            return FF_PROFILE_PRORES_PROXY;
        }
        if (ProResProfile.PRORES_422_LT.equals(profile)) {
            return FF_PROFILE_PRORES_LT;
        }
        if (ProResProfile.PRORES_422.equals(profile)) {
            return FF_PROFILE_PRORES_STANDARD;
        }
        if (ProResProfile.PRORES_422_HQ.equals(profile)) {
            return FF_PROFILE_PRORES_HQ;
        }
        if (ProResProfile.PRORES_4444.equals(profile)) {
            return FF_PROFILE_PRORES_4444;
        }
        if (ProResProfile.PRORES_4444_XQ.equals(profile)) {
            return FF_PROFILE_PRORES_XQ;
        }
        return null;
    }

    /**
     * Only six H.264 constants and two HEVC constants have a descriptor; every other constant,
     * including CONSTRAINED_BASELINE, the intra variants and all ProRes constants, returns null.
     * The ProRes mapping in fromProfile therefore has no reverse here.
     */
    public NamedBase toProfile() {
        switch (this) {
            case FF_PROFILE_H264_BASELINE:
                return StreamProfile.BASELINE;
            case FF_PROFILE_H264_MAIN:
                return StreamProfile.MAIN;
            case FF_PROFILE_H264_HIGH:
                return StreamProfile.HIGH;
            case FF_PROFILE_H264_HIGH_10:
                return StreamProfile.HIGH_10;
            case FF_PROFILE_H264_HIGH_422:
                return StreamProfile.HIGH_422;
            case FF_PROFILE_H264_HIGH_444:
                return StreamProfile.HIGH_444;

            // HEVC constants map to CodedProfile descriptors, whereas the H.264 cases above map to
            // StreamProfile descriptors.
            case FF_PROFILE_HEVC_MAIN:
                return CodedProfile.MAIN;
            case FF_PROFILE_HEVC_MAIN_10:
                return CodedProfile.MAIN_10;

            default:
                return null;
        }
    }

    /**
     * Returns a level descriptor, not a profile: the codec id picks the level family and the
     * number is passed on unchanged. For any other codec the result is null.
     */
    public static MediaDescriptor fromLevel(AVCodecID id, int levelNumber) {
        switch (id) {
            case AV_CODEC_ID_H264:
                return MacroblockLevel.fromLevelNumber(levelNumber);
            case AV_CODEC_ID_HEVC:
                return CodedLevel.fromLevelNumber(levelNumber);
            default:
                return null;
        }
    }
}
