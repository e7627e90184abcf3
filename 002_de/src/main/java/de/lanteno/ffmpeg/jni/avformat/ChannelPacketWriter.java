/*
 * Adapts a WritableByteChannel to the native write-packet callback. Each call exposes the native
 * buffer as a ByteBuffer of bufsize bytes, writes it with one channel write, and returns the count
 * written, or the unknown-error code when the write throws.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.WritableByteChannel;

final class ChannelPacketWriter implements AVFormatLib.WritePacketCallback {
    final WritableByteChannel channel;

    ChannelPacketWriter(WritableByteChannel channel) {
        this.channel = channel;
    }

    @Override
    public int write_packet(@Labeled("uint8_t*") Pointer<Byte> buf, int bufsize) {
        ByteBuffer buffer = buf.asByteBuffer(bufsize);
        try {
            int written = channel.write(buffer);
            // A single write may accept fewer bytes than bufsize; the shortfall is only logged and
            // the partial count returned, with no retry.
            if (written != bufsize) {
                AVFormatLib.logger.warn(String.format("Wrote only %d instead of requested %d bytes", written, bufsize));
            }
            return written;
        } catch (ClosedByInterruptException e) {
            AVFormatLib.logger.debug("closed by interrupt {}", this);
            return AVUtilLib.errorUnknown;
        } catch (IOException e) {
            AVFormatLib.logger.error("write failed", e);
            return AVUtilLib.errorUnknown;
        }
    }
}
