/*
 * Wraps the native ProRes encoder: PROpenEncoder yields a PREncoderRef handle, encodeFrame turns
 * one PRSourceFrame into compressed bytes in a caller-supplied buffer, and closeEncoder releases
 * the handle. The size helpers report sizes for a codec type, alpha flag and frame size. Each
 * wrapper allocates its own native out-parameters and frees them in finally, so they are released
 * even when the wrapper throws.
 */
package de.lanteno.prores;

import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.TypedPointer;

@Includes(value = { @Include(value = "stdbool.h"), @Include(value = "ProResEncoder.h") })
public class ProResEncoder extends ProResLibrary {
	public static native PREncoderRef PROpenEncoder(int maxSupportedCodecLevel, Pointer<?> reserved);

	public static native void PRGetCompressedFrameSize(@CType(value = "PRCodecType") int codecType, @CType(value = "bool") boolean preserveAlpha, int frameWidth,
			int frameHeight, IntPointer outFrameBufferSize, IntPointer outFrameSize);

	public static int getCompressedFrameSize(final int codecType, final boolean preserveAlpha, final int frameWidth, final int frameHeight) {
		final IntPointer frameSize = IntPointer.allocate();
		try {
			// Only the frame-size out-pointer is given; getCompressedFrameBufferSize makes the
			// mirror call for the other output.
			PRGetCompressedFrameSize(codecType, preserveAlpha, frameWidth, frameHeight, null, frameSize);
			return frameSize.getInt();
		} finally {
			STDLib.free(frameSize);
		}
	}

	public static int getCompressedFrameBufferSize(final int codecType, final boolean preserveAlpha, final int frameWidth, final int frameHeight) {
		final IntPointer frameBufferSize = IntPointer.allocate();
		try {
			PRGetCompressedFrameSize(codecType, preserveAlpha, frameWidth, frameHeight, frameBufferSize, null);
			return frameBufferSize.getInt();
		} finally {
			STDLib.free(frameBufferSize);
		}
	}

	/** Size of the encoded frame in bytes and whether it is an intra frame. */
	public static class EncodeResult {
		public final int size;
		public final boolean keyFrame;

		private EncodeResult(int size, boolean keyFrame) {
			this.size = size;
			this.keyFrame = keyFrame;
		}
	}

	private static native int PREncodeFrame(PREncoderRef encoder, @CType(value = "const PREncodingParams*") Pointer<PREncodingParams> encodingParams,
			@CType(value = "const PRSourceFrame*") Pointer<PRSourceFrame> sourceFrame, @CType(value = "void*") Pointer<?> compressedFrameBuffer, int compressedFrameBufferSize,
			IntPointer outCompressedFrameSize, @CType(value = "bool*") IntPointer isIntra);

	public static EncodeResult encodeFrame(final PREncoderRef encoder, final Pointer<PREncodingParams> encodingParams, final Pointer<PRSourceFrame> sourceFrame,
			final Pointer<?> compressedFrameBuffer, final int compressedFrameBufferSize) {
		final IntPointer outCompressedFrameSize = IntPointer.allocate();
		final IntPointer isIntra = IntPointer.allocate();
		try {
			// compressedFrameBufferSize is passed as the capacity of compressedFrameBuffer;
			// getCompressedFrameBufferSize gives it for the same codec type, alpha flag and
			// dimensions.
			final int err = PREncodeFrame(encoder, encodingParams, sourceFrame, compressedFrameBuffer, compressedFrameBufferSize, outCompressedFrameSize, isIntra);
			// A nonzero code throws before either out-value is read, and the finally block still
			// frees both pointers.
			if (err != 0) {
				throw new IllegalStateException("PREncodeFrame failed with error code: " + err);
			}
			// The C bool lands in an int cell, and any nonzero value counts as an intra frame.
			return new EncodeResult(outCompressedFrameSize.getInt(), isIntra.getInt() != 0);
		} finally {
			STDLib.free(outCompressedFrameSize);
			STDLib.free(isIntra);
		}
	}

	// @formatter:off
	// extern void PRCloseEncoder(PREncoderRef encoder);
	// @formatter:on
	public static native void PRCloseEncoder(PREncoderRef encoder);

	// Returns null so a caller can clear its reference in one statement, e.g. encoder =
	// closeEncoder(encoder); a null handle or one with peer 0 is never passed to native code.
	public static PREncoderRef closeEncoder(PREncoderRef encoder) {
		if (encoder != null && encoder.getPeer() != 0) {
			PRCloseEncoder(encoder);
		}
		return null;
	}

    @Includes(value = { @Include(value = "stdbool.h"), @Include(value = "ProResEncoder.h") })
    public static class PREncoderRef extends TypedPointer<PREncoderRef> {
        // @formatter:off
        // typedef struct _PREncoderRefS {} *PREncoderRef ;
        // @formatter:on

        private PREncoderRef(long peer) {
            // Private, so Java code outside this class gets handles only from PROpenEncoder.
            super(peer, PREncoderRef.class);
        }
    }
}
