/*
 * Adapts a ReadableByteChannel to the native read-packet callback. Each call wraps the native
 * buffer as a ByteBuffer of bufsize bytes, reads from the channel into it, and returns the byte
 * count or the unknown-error code. The interrupted flag is set when the channel is closed by an
 * interrupt, so later failures are logged at debug level instead of as errors.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.Pointer;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

final class ChannelPacketReader implements AVFormatLib.ReadPacketCallback {
    final ReadableByteChannel channel;
    /**
     * Set on the reading path and checked on later calls; volatile so a write made on one thread
     * is visible on another.
     */
    volatile boolean interrupted;

    ChannelPacketReader(ReadableByteChannel channel) {
        this.channel = channel;
    }

    @Override
    public int read_packet(@Labeled("uint8_t*") Pointer<Byte> buf, int bufsize) {
        ByteBuffer buffer = buf.asByteBuffer(bufsize);
        try {
            if (AVFormatLib.logger.isTraceEnabled()) {
                if (channel instanceof SeekableByteChannel) {
                    AVFormatLib.logger.trace("Reading packet, position {}, bufsize {}", ((SeekableByteChannel) channel).position(), bufsize);
                }
            }
            int read = channel.read(buffer);
            // End of stream (-1) is reported as 0 bytes read, so the native side sees no data
            // rather than an error.
            return read == -1 ? 0 : read;
        } catch (ClosedByInterruptException e) {
            AVFormatLib.logger.debug("closed by interrupt {}", this);
            interrupted = true;
            return AVUtilLib.errorUnknown;
        } catch (Exception e) {
            if (!interrupted) {
                AVFormatLib.logger.error("read failed for " + this, e);
            } else {
                AVFormatLib.logger.debug("read failed after closed by interrupt {}", this);
            }
            return AVUtilLib.errorUnknown;
        }
    }
}
