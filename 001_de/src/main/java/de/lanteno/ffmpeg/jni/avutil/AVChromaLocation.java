/*
 * Mirrors the native chroma location enum. Each constant's number comes from native code, and
 * fromValue maps a native int back to its constant through JNI.enumFromValue.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(header = "libavutil/pixfmt.h")
public enum AVChromaLocation
	implements IntEnum<AVChromaLocation> {
	
	AVCHROMA_LOC_UNSPECIFIED,
    AVCHROMA_LOC_LEFT,          ///< MPEG-2/4 4:2:0, H.264 default for 4:2:0
    AVCHROMA_LOC_CENTER,        ///< MPEG-1 4:2:0, JPEG 4:2:0, H.263 4:2:0
    AVCHROMA_LOC_TOPLEFT,       ///< ITU-R 601, SMPTE 274M 296M S314M(DV 4:1:1), mpeg2 4:2:2
    AVCHROMA_LOC_TOP,
	AVCHROMA_LOC_BOTTOMLEFT,
	AVCHROMA_LOC_BOTTOM;

	@Override
	native public int value();
	
	public static AVChromaLocation fromValue(int value) {
		return JNI.enumFromValue(value, AVChromaLocation.values());
	}
}
