package de.lanteno.apple.frameworks.jni.coremedia;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.Timecode;

/**
 * CoreMedia format descriptions: the video description a decompression session is created for,
 * and the codec types a compression session encodes to.
 */
@NativeLibrary(value = "AppleFrameworks")
@Include(value = "CoreMedia/CMFormatDescription.h")
public class CMFormatDescription extends Library {

	static {
		Library.register(CMFormatDescription.class);
	}

	/**
	 * The description of the stream's coded video (CMVideoFormatDescriptionCreate with the stream's
	 * four-character code, dimensions and codec configuration as extensions). The caller owns it
	 * and releases it with CFBase.release.
	 */
	@NativeExport
	public static native CMVideoFormatDescriptionRef createVideoFormatDescription(VideoStream videoStream);

	/** Field detail values: the temporally first field is the top or the bottom one. */
	public static final CFStringRef fieldDetailTopFirst = CFStringRef.globalCFStringRef("kCMFormatDescriptionFieldDetail_TemporalTopFirst");
	public static final CFStringRef fieldDetailBottomFirst = CFStringRef.globalCFStringRef("kCMFormatDescriptionFieldDetail_TemporalBottomFirst");

	/** The YCbCr matrix value of a colour matrix. */
	public static CFStringRef matrixKey(ColorMatrix matrix) {
		switch (matrix) {
		case BT_709:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionYCbCrMatrix_ITU_R_709_2");
		case SMPTE240M:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionYCbCrMatrix_SMPTE_240M_1995");
		case BT2020_NON_CONSTANT:
		case BT2020_CONSTANT:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionYCbCrMatrix_ITU_R_2020");
		default:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionYCbCrMatrix_ITU_R_601_4");
		}
	}

	/** The transfer function value of a transfer characteristic, or null when CoreMedia has none. */
	public static CFStringRef transferFunctionKey(ColorSpace transfer) {
		switch (transfer) {
		case BT_709:
		case SMPTE170M:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionTransferFunction_ITU_R_709_2");
		case SMPTE240M:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionTransferFunction_SMPTE_240M_1995");
		case BT2020_10:
		case BT2020_12:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionTransferFunction_ITU_R_2020");
		case SMPTE2084:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionTransferFunction_SMPTE_ST_2084_PQ");
		case BT2100_HLG:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionTransferFunction_ITU_R_2100_HLG");
		case LINEAR:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionTransferFunction_Linear");
		default:
			return null;
		}
	}

	/** The colour primaries value, or null for none or primaries CoreMedia has no value for. */
	public static CFStringRef colorPrimariesKey(ColorPrimaries primaries) {
		if (primaries == null) {
			return null;
		}
		switch (primaries) {
		case BT_709:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionColorPrimaries_ITU_R_709_2");
		case BT470BG:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionColorPrimaries_EBU_3213");
		case SMPTE170M:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionColorPrimaries_SMPTE_C");
		case BT2020:
			return CFStringRef.globalCFStringRef("kCMFormatDescriptionColorPrimaries_ITU_R_2020");
		default:
			return null;
		}
	}

	/**
	 * CMTimeCodeFormatDescriptionCreate: a timecode track's description, frames of frameDuration
	 * counted frameQuanta per second; stored in formatDescriptionOut, the status returned.
	 */
	public static native int CMTimeCodeFormatDescriptionCreate(CFBase.CFAllocatorRef allocator, int timeCodeFormatType,
			CMTimeHeader.CMTime frameDuration, long frameQuanta, int tcFlags, CFDictionary.CFDictionaryRef extensions,
			Pointer<CMTimeCodeFormatDescriptionRef> formatDescriptionOut);

	@Include(value = "CoreMedia/CMFormatDescription.h")
	public static class CMTimeCodeFormatDescriptionRef extends CFBase.CFTypeRef<CMTimeCodeFormatDescriptionRef> {

		private CMTimeCodeFormatDescriptionRef(long peerRef) {
			super(peerRef, CMTimeCodeFormatDescriptionRef.class);
		}
	}

	@Include(value = "CoreMedia/CMFormatDescription.h")
	public enum CMTimeCodeFormatType implements IntEnum<CMTimeCodeFormatType> {
		kCMTimeCodeFormatType_TimeCode32;

		@Override
		public native int value();

		public static CMTimeCodeFormatType fromValue(int value) {
			return JNI.enumFromValue(value, values());
		}
	}

	/** The timecode flags of a timecode description. */
	public static final class CMTimeCodeFlags {

		/** kCMTimeCodeFlag_DropFrame, kCMTimeCodeFlag_24HourMax and kCMTimeCodeFlag_NegTimesOK. */
		public static final int kCMTimeCodeFlag_DropFrame = 1 << 0;
		public static final int kCMTimeCodeFlag_24HourMax = 1 << 1;
		public static final int kCMTimeCodeFlag_NegTimesOK = 1 << 2;

		private CMTimeCodeFlags() {
		}

		/** The flag bits of the program's timecode flags. */
		public static int fromTimeCodeFlags(Timecode.TimecodeFlag[] flags) {
			int bits = 0;
			for (Timecode.TimecodeFlag flag : flags) {
				switch (flag) {
				case TC_DROP_FRAME:
					bits |= kCMTimeCodeFlag_DropFrame;
					break;
				case TC_24_HOUR_MAX:
					bits |= kCMTimeCodeFlag_24HourMax;
					break;
				case TC_NEG_TIMES_OK:
					bits |= kCMTimeCodeFlag_NegTimesOK;
					break;
				}
			}
			return bits;
		}
	}

	@Include(value = "CoreMedia/CMFormatDescription.h")
	public static class CMVideoFormatDescriptionRef extends CFBase.CFTypeRef<CMVideoFormatDescriptionRef> {

		private CMVideoFormatDescriptionRef(long peerRef) {
			super(peerRef, CMVideoFormatDescriptionRef.class);
		}
	}

	/**
	 * CoreMedia's video codec types; value is the codec's four-character code.
	 */
	public enum CMVideoCodecType implements IntEnum<CMVideoCodecType> {
		kCMVideoCodecType_H264("avc1"),
		kCMVideoCodecType_AppleProRes422("apcn"),
		kCMVideoCodecType_AppleProRes422HQ("apch"),
		kCMVideoCodecType_AppleProRes422LT("apcs"),
		kCMVideoCodecType_AppleProRes422Proxy("apco"),
		kCMVideoCodecType_AppleProRes4444("ap4h"),
		kCMVideoCodecType_MPEG4Video("mp4v"),
		kCMVideoCodecType_JPEG("jpeg"),
		kCMVideoCodecType_MPEG2Video("mp2v");

		public final int value;

		private CMVideoCodecType(String fourCC) {
			this.value = FourCC.codeOf(fourCC);
		}

		@Override
		public int value() {
			return value;
		}

		public static CMVideoCodecType fromValue(int value) {
			return JNI.enumFromValue(value, CMVideoCodecType.values());
		}
	}
}
