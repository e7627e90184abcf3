/*
 * Wraps an OpenGL interop helper handle. One call reports the resource format the helper prefers,
 * converted with ResourceFormat.fromValue. The other hands it a processed image and reads back the
 * image's width and height through two native int out-parameters.
 */
package de.lanteno.braw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.STDLib;

/**
 * Obtained from {@link IBlackmagicRawPipelineDevice#getOpenGLInteropHelper()}
 */
@SuppressWarnings("unused")
public class IBlackmagicRawOpenGLInteropHelper extends IUnknown {

	/**
	 * An immutable width and height pair. Its constructor is private, so only setImage creates
	 * instances.
	 */
	public static class ImageSize {
		public final int width, height;

		private ImageSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	IBlackmagicRawOpenGLInteropHelper(long handle) {
		super(handle);
	}

	public ResourceFormat getPreferredResourceFormat() {
		final IntPointer out = IntPointer.allocate();
		try {
			RawException.check(GetPreferredResourceFormat(handle, out.getPeer()));
			return ResourceFormat.fromValue(out.getInt());
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetPreferredResourceFormat(long handle, long /* BlackmagicRawResourceFormat* */ format);

	public ImageSize setImage(IBlackmagicRawProcessedImage image) {
		final IntPointer width, height;
		// Both ints are allocated before the try, and the finally block releases both, even when
		// the check fails.
		width = IntPointer.allocate();
		height = IntPointer.allocate();
		try {
			RawException.check(SetImage(handle, image.handle, width.getPeer(), height.getPeer()));
			return new ImageSize(width.getInt(), height.getInt());
		} finally {
			STDLib.release(width);
			STDLib.release(height);
		}
	}

	private native int SetImage(long handle, long /* IBlackmagicRawProcessedImage* */ image,
								long /* uint32_t* */ outWidth, long /* uint32_t* */ outHeight);

}
