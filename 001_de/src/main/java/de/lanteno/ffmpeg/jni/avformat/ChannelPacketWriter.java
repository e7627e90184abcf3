/*
 * Lets native avformat write to a Java channel. The native buffer is wrapped as a ByteBuffer of
 * bufsize bytes and written with one call, returning the count written or the library's generic
 * error code.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.CType;
import de.lanteno.jni.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.WritableByteChannel;

class ChannelPacketWriter
implements AVFormatLib.WritePacketCallback {
	
	final WritableByteChannel channel;
	
	ChannelPacketWriter(WritableByteChannel channel) {
		this.channel = channel;
	}
	
	@Override
	public int write_packet(@CType(type = "uint8_t*") Pointer<Byte> bufptr, int bufsize) {
		ByteBuffer bb = bufptr.asByteBuffer(bufsize);
		try {
			int written = channel.write(bb);
			// One write call may take fewer bytes than requested; the short count is only logged
			// and returned, never retried.
			if (written != bufsize) {
				AVFormatLib.log.warn(String.format("Wrote only %d instead of requested %d bytes", written, bufsize));
			}
			return written;
		} catch (ClosedByInterruptException ex) {
			AVFormatLib.log.debug("closed by interrupt {}", this);
			return AVUtilLib.unknownError;
		} catch (IOException e) {
			AVFormatLib.log.error("write failed", e);
			return AVUtilLib.unknownError;
		}
	}
}
