package de.lanteno.apple.frameworks.jni.corevideo;

import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;

/**
 * CoreVideo pixel buffers: the attribute keys a session's output buffers are requested with, their
 * pixel format types and their reference counting.
 */
@NativeLibrary(value = "AppleFrameworks")
@Include(value = "CoreVideo/CVPixelBuffer.h")
public class CVPixelBuffer extends Library {

	static {
		// Registration must stay above the key fields, whose getters run in class initialization.
		Library.register(CVPixelBuffer.class);
	}

	@Constant
	private native static CFString.CFStringRef kCVPixelBufferPixelFormatTypeKey();

	@Constant
	private native static CFString.CFStringRef kCVPixelBufferIOSurfacePropertiesKey();

	@Constant
	private native static CFString.CFStringRef kCVPixelBufferPlaneAlignmentKey();

	public final static CFString.CFStringRef kCVPixelBufferPixelFormatTypeKey = kCVPixelBufferPixelFormatTypeKey();
	public final static CFString.CFStringRef kCVPixelBufferIOSurfacePropertiesKey = kCVPixelBufferIOSurfacePropertiesKey();
	public final static CFString.CFStringRef kCVPixelBufferPlaneAlignmentKey = kCVPixelBufferPlaneAlignmentKey();

	/** The buffer's pixel format type, a four-character code. */
	public static native int CVPixelBufferGetPixelFormatType(CVPixelBufferRef pixelBuffer);

	/**
	 * A pixel buffer over a decoded frame: the IOSurface the frame carries, or else its planes
	 * copied into a new buffer of the frame's pixel format and size. The caller releases it.
	 */
	@NativeExport
	public static native CVPixelBufferRef fromBuffer(MediaBuffer frame);

	public static native CVPixelBufferRef CVPixelBufferRetain(CVPixelBufferRef pixelBuffer);

	public static native void CVPixelBufferRelease(CVPixelBufferRef pixelBuffer);

	@Include(value = "CoreVideo/CVPixelBuffer.h")
	public static class CVPixelBufferRef extends CVImageBuffer$CVImageBufferRef<CVPixelBufferRef> {

		private CVPixelBufferRef(long peerRef) {
			super(peerRef, CVPixelBufferRef.class);
		}
	}

	/**
	 * The pixel format types the program's pixel formats are exchanged in; value is the type's
	 * four-character code.
	 */
	public enum CVPixelFormatType implements IntEnum<CVPixelFormatType> {
		kCVPixelFormatType_32BGRA("BGRA", PixelFormat.BGRA),
		kCVPixelFormatType_422YpCbCr8("2vuy", PixelFormat.UYVY422),
		kCVPixelFormatType_422YpCbCr8_yuvs("yuvs", PixelFormat.YUYV422),
		kCVPixelFormatType_420YpCbCr8Planar("y420", PixelFormat.YUV420P),
		kCVPixelFormatType_420YpCbCr8BiPlanarVideoRange("420v", PixelFormat.NV12),
		kCVPixelFormatType_420YpCbCr8BiPlanarFullRange("420f", PixelFormat.NV12),
		kCVPixelFormatType_422YpCbCr10("v210", PixelFormat.V210),
		kCVPixelFormatType_4444AYpCbCr16("y416", PixelFormat.AYUV64LE);

		private final int value;
		private final PixelFormat pixelFormat;

		private CVPixelFormatType(String fourCC, PixelFormat pixelFormat) {
			this.value = FourCC.codeOf(fourCC);
			this.pixelFormat = pixelFormat;
		}

		@Override
		public int value() {
			return value;
		}

		public PixelFormat toPixelFormat() {
			return pixelFormat;
		}

		public static CVPixelFormatType fromValue(int value) {
			return JNI.enumFromValue(value, CVPixelFormatType.values());
		}

		/**
		 * The type of a pixel format, or null when CoreVideo has none for it. Bi-planar 4:2:0
		 * takes the full-range type for JPEG range and the video-range type otherwise.
		 */
		public static CVPixelFormatType fromPixelFormat(PixelFormat pixelFormat, ColorRange2 range) {
			if (pixelFormat == PixelFormat.NV12) {
				return range == ColorRange2.JPEG ? kCVPixelFormatType_420YpCbCr8BiPlanarFullRange
						: kCVPixelFormatType_420YpCbCr8BiPlanarVideoRange;
			}
			for (CVPixelFormatType type : values()) {
				if (type.pixelFormat == pixelFormat) {
					return type;
				}
			}
			return null;
		}
	}
}
