/*
 * Adapts a SeekableByteChannel to the native seek callback by turning a whence mode and an offset
 * into an absolute channel position. The absolute, relative-to-current and relative-to-end modes
 * set the position and return it. The size flag returns the channel size without moving, and the
 * force flag is refused with -1. Any negative target rewinds to 0, and any exception becomes the
 * unknown-error code.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.STDLib;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;

final class ChannelSeeker implements AVFormatLib.SeekCallback {
    final SeekableByteChannel channel;

    ChannelSeeker(SeekableByteChannel channel) {
        this.channel = channel;
    }

    @Override
    @Labeled("int64_t")
    public long seek(@Labeled("int64_t") long offset, int whence) {
        AVFormatLib.logger.trace("Seeking to {}, whence = {}", offset, whence);

        try {

            // Stays -1 for an unrecognised whence, which then falls into the negative branch and
            // rewinds to 0.
            long newpos = -1;

            if (whence == STDLib.seekSet) {
                newpos = offset;
            } else if (whence == STDLib.seekCur) {
                newpos = channel.position() + offset;
            } else if (whence == STDLib.seekEnd) {
                newpos = channel.size() + offset;
            } else if (whence == AVFormatLib.seekSizeFlag) {
                // return size
                return channel.size();
            } else if (whence == AVFormatLib.seekForceFlag) {
                // ignore
                AVFormatLib.logger.warn("ignoring AVSEEK_FORCE");
                return -1;
            }

            // Example: seekCur with position 100 and offset -150 gives -50, so the channel is set
            // to 0 and 0 is returned instead of an error.
            if (newpos >= 0) {
                channel.position(newpos);
                return newpos;
            } else {
                AVFormatLib.logger.warn("Seek to negative position: " + newpos + ", offset: " + offset + ", whence: " + whence);
                channel.position(0);
                return 0;
            }
        } catch (Exception e) {
            // A ClosedChannelException on an interrupted thread is still returned as an error, but
            // without a warning.
            if (!((e instanceof ClosedChannelException) && Thread.currentThread().isInterrupted())) {
                AVFormatLib.logger.warn("Seek failed: {}, offset: {}, whence: {}", e.getMessage(), offset, whence);
            }
            return AVUtilLib.errorUnknown;
        }
    }
}
