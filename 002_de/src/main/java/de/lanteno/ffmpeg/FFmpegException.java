/*
 * An unchecked exception for failed libav calls: checkError turns a negative return code into one,
 * with a message that describeError builds from av_strerror.
 */
package de.lanteno.ffmpeg;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

public class FFmpegException extends RuntimeException {
    public FFmpegException() {
    }

    public FFmpegException(final String message) {
        super(message);
    }

    public static String describeError(final int avError) {
        // av_strerror writes into a zeroed 100-byte buffer. On a negative return the text stays
        // Unknown Error; otherwise strlen, capped at 100, bounds the read.
        final int bufferSize = 100;
        final Pointer<Byte> dstBuffer = STDLib.calloc(bufferSize, 1L).asPointer(Byte.class);
        final int ret = AVUtilLib.av_strerror(avError, dstBuffer, bufferSize);
        String message = "Unknown Error"; //$NON-NLS-1$
        if (ret >= 0) {
            message = dstBuffer.toString(Math.min(bufferSize, STDLib.strlen(dstBuffer)));
        }
        return "FFMpeg error code " + avError + ": " + message; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static void checkError(final int aVError) {
        // Zero and positive codes mean success; -22, for instance, throws with a message beginning
        // FFMpeg error code -22: .
        if (aVError >= 0) {
            return;
        }
        throw new FFmpegException(describeError(aVError));
    }

}
