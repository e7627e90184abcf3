/*
 * Lets native avformat read from a Java channel. Each call wraps the native buffer as a ByteBuffer
 * of bufsize bytes, fills it with one channel read, and returns the byte count or one of the
 * library's error codes. An interrupt that closes the channel is remembered, so that later
 * failures on the dead channel are logged quietly.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.CType;
import de.lanteno.jni.Pointer;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

class ChannelPacketReader
implements AVFormatLib.ReadPacketCallback {
	
	final ReadableByteChannel channel;
	/**
	 * Set when the channel is closed by interrupt; after that, read failures are logged at debug
	 * level instead of error.
	 */
	volatile boolean closedByInterrupt;

	ChannelPacketReader(ReadableByteChannel channel) {
		this.channel = channel;
	}
	
	@Override
	public int read_packet(@CType(type = "uint8_t*") Pointer<Byte> bufptr, int bufsize) {
		ByteBuffer bb = bufptr.asByteBuffer(bufsize);
		try {
			if (AVFormatLib.log.isTraceEnabled() && channel instanceof SeekableByteChannel) {
				AVFormatLib.log.trace("Reading packet, position {}, bufsize {}", ((SeekableByteChannel)channel).position(), bufsize);
			}
			int read = channel.read(bb);
			// A -1 from the channel means end of stream and is reported as the library's EOF
			// error.
			return read != -1 ? read : AVUtilLib.eofError;
		} catch (ClosedByInterruptException e) {
			AVFormatLib.log.debug("closed by interrupt {}", this);
			closedByInterrupt = true;
			return AVUtilLib.unknownError;
		} catch (Exception e) {
			if (!closedByInterrupt) {
				AVFormatLib.log.error("read failed for " + this, e);	
			} else {
				AVFormatLib.log.debug("read failed after closed by interrupt {}", this);
			}
			return AVUtilLib.unknownError;
		}
	}
}
