/*
 * Maps FFmpeg profile constants to and from the media layer's codec-neutral Profile and Level
 * types. Each constant gets its numeric value from native code through value(), not from its
 * position in the enum. Lookup by number runs a linear search over a per-codec table built by
 * h264Profiles or hevcProfiles. fromProfile covers only ProRes, while toProfile covers only some
 * H.264 and HEVC profiles, so a round trip through both succeeds for none of the constants.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.Level;
import de.lanteno.media.av.Profile;

import java.util.Arrays;

import javax.annotation.Nonnull;

@NativeHeader("libavcodec/avcodec.h")
public enum FFProfile implements IntEnum<FFProfile> {
	/**
	 * The order of constants has no meaning for native code, because value() supplies each number.
	 */
	FF_PROFILE_UNKNOWN,
	FF_PROFILE_RESERVED,
	FF_PROFILE_AAC_MAIN,
	FF_PROFILE_AAC_LOW,  // Low Complexity
	FF_PROFILE_AAC_SSR,
	FF_PROFILE_AAC_LTP,
	FF_PROFILE_AAC_HE,   // High Efficiency  (AAC+ v1)
	FF_PROFILE_AAC_HE_V2, // High Efficiency v2 (AAC+ v2)
	FF_PROFILE_AAC_LD,  // Low Delay
	FF_PROFILE_AAC_ELD, // Extended Low Delay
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
     * Builds a new array on each call, so callers may change it freely. Its order decides which
     * constant fromValue returns if two entries share a native value.
     */
    public static FFProfile[] h264Profiles(){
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
    		FF_PROFILE_H264_CAVLC_444};
    }
    
    public static FFProfile[] hevcProfiles(){
    	return new FFProfile[] {
    			FF_PROFILE_HEVC_MAIN,
    			FF_PROFILE_HEVC_MAIN_10,
    			FF_PROFILE_HEVC_MAIN_STILL_PICTURE,
    			FF_PROFILE_HEVC_REXT};
    }
    
    /**
     * Native, so the number comes from the FFmpeg header and not from ordinal(). Each call crosses
     * into JNI.
     */
    @Override
    public native int value();
    
    /**
     * Always throws, because a bare number is resolved only together with a codec; use the
     * overload that takes an AVCodecID.
     */
    static public FFProfile fromValue(int value) {
    	throw new UnsupportedOperationException();
    }
    
    /**
     * Never returns null. Codecs other than H.264 and HEVC, and numbers missing from the table,
     * give FF_PROFILE_UNKNOWN. For example, (AV_CODEC_ID_HEVC, FF_PROFILE_HEVC_MAIN_10.value())
     * scans the four HEVC entries and returns the second. A null codecId throws
     * NullPointerException at the switch.
     */
    @Nonnull
    static public FFProfile fromValue(AVCodecID codecId, int value) {
    	final FFProfile[] profiles;
    	
    	switch (codecId) {
    	case AV_CODEC_ID_H264:
			profiles = h264Profiles();
			break;
			
    	case AV_CODEC_ID_HEVC:
    		profiles = hevcProfiles();
    		break;
    		
    	default:
    		profiles = null;
    		break;
    	}
    	
    	if (profiles != null) {
    		// Returns the first match in table order.
    		return Arrays
    			.stream(profiles)
    			.filter(p -> p.value() == value)
    			.findFirst()
    			.orElse(FF_PROFILE_UNKNOWN);
    	} else
    		return FF_PROFILE_UNKNOWN;
    	
    }
    
    
    /**
     * Handles only the six ProRes profiles and returns null for anything else, including null.
     * Calling equals on the constant is what keeps a null argument from throwing.
     */
    static public FFProfile fromProfile(Profile profile) {
        if (de.lanteno.media.av.prores.ProResProfile.PRORES_PROXY.equals(profile)) return FF_PROFILE_PRORES_PROXY;
        if (de.lanteno.media.av.prores.ProResProfile.PRORES_LT.equals(profile)) return FF_PROFILE_PRORES_LT;
        if (de.lanteno.media.av.prores.ProResProfile.PRORES_STANDARD.equals(profile)) return FF_PROFILE_PRORES_STANDARD;
        if (de.lanteno.media.av.prores.ProResProfile.PRORES_HQ.equals(profile)) return FF_PROFILE_PRORES_HQ;
        if (de.lanteno.media.av.prores.ProResProfile.PRORES_4444.equals(profile)) return FF_PROFILE_PRORES_4444;
        if (de.lanteno.media.av.prores.ProResProfile.PRORES_XQ.equals(profile)) return FF_PROFILE_PRORES_XQ;
        
        return null;
    }
    
    /**
     * Returns null for every constant except six H.264 profiles and HEVC Main and Main 10. For
     * example, FF_PROFILE_H264_CONSTRAINED_BASELINE gives null, not BASELINE.
     */
    public Profile toProfile(){
    	switch (this) {
		case FF_PROFILE_H264_BASELINE: return de.lanteno.media.av.h264.H264Profile.BASELINE;
		case FF_PROFILE_H264_MAIN: 		return de.lanteno.media.av.h264.H264Profile.MAIN; 
		case FF_PROFILE_H264_HIGH:		return de.lanteno.media.av.h264.H264Profile.HIGH; 
		case FF_PROFILE_H264_HIGH_10:   return de.lanteno.media.av.h264.H264Profile.HIGH_10;
		case FF_PROFILE_H264_HIGH_422:	return de.lanteno.media.av.h264.H264Profile.HIGH_422; 
		case FF_PROFILE_H264_HIGH_444:	return de.lanteno.media.av.h264.H264Profile.HIGH_444; 
			
		case FF_PROFILE_HEVC_MAIN: 		return de.lanteno.media.av.hevc.HevcProfile.MAIN; 
		case FF_PROFILE_HEVC_MAIN_10: 	return de.lanteno.media.av.hevc.HevcProfile.MAIN_10; 
			
		default: return null;
    	}
    }
    
    /**
     * Passes the raw level number to the codec's own level parser. Other codecs give null, and a
     * null codecId throws at the switch.
     */
    public static Level fromLevel(AVCodecID codecId, int level){
    	   switch (codecId) {
			case AV_CODEC_ID_H264: return de.lanteno.media.av.h264.H264Level.fromValue(level);
			case AV_CODEC_ID_HEVC: return de.lanteno.media.av.hevc.HevcLevel.fromValue(level);
			default:
				return null;
    	   }
    }
}
