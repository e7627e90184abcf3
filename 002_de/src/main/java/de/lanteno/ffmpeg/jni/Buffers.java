package de.lanteno.ffmpeg.jni;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helper to convert between Buffers */
public class Buffers {
	public static Logger LOG = LoggerFactory.getLogger(Buffers.class.getName());

	/**
	 *
	 * @param buffer source for copied data
	 * @param bufferSize size of the buffer to copy
	 * @return a pointer to a copy of the buffer as native byte[]
	 */
	public static Pointer<Byte> copyToPointer(ByteBuffer buffer, int bufferSize) {
		// The zeroed padding after bufferSize meets libavcodec's input padding requirement. The
		// remaining bytes of buffer must not exceed bufferSize, or the put overflows.
		Pointer<Byte> newPtr = AVUtilLib.av_mallocz(bufferSize + AVCodecLib.AV_INPUT_BUFFER_PADDING_SIZE).asPointer(Byte.class);
		newPtr.asByteBuffer(bufferSize).put(buffer);
		newPtr.asByteBuffer(bufferSize).flip();
		return newPtr;
	}

	/**
	 * Copy a buffer of a given size from a pointer to a ByteBuffer with padding
	 * at the end using the av_mallocz
	 *
	 * @param pointer
	 *            to copy from
	 * @param bufferSize
	 *            size to copy
	 * @return a copy of the buffer in the pointer
	 */
	public static ByteBuffer copyFromPointer(Pointer<Byte> pointer, int bufferSize) {
		Preconditions.checkNotNull(pointer, "null pointer passed as buffer");

		// Allocates bufferSize bytes plus zeroed padding. The source pointer must hold at least
		// bufferSize readable bytes.
		Pointer<Byte> newPtr = AVUtilLib.av_mallocz(bufferSize + AVCodecLib.AV_INPUT_BUFFER_PADDING_SIZE).asPointer(Byte.class);
		ByteBuffer newBuffer = newPtr.asByteBuffer(bufferSize);
		newBuffer.put(pointer.asByteBuffer(bufferSize));
		newPtr.asByteBuffer(bufferSize).flip();
		// The returned view spans bufferSize bytes; the zeroed padding lies past its end.
		return newPtr.asByteBuffer(bufferSize);
	}
}
