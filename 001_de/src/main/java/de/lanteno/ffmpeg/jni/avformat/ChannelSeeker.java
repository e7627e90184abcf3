/*
 * Lets native avformat seek a Java channel, turning the C whence modes into absolute channel
 * positions and returning the new position.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.CType;
import de.lanteno.jni.STDLib;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;

class ChannelSeeker
implements AVFormatLib.SeekCallback {

	final SeekableByteChannel channel;
	
	ChannelSeeker(SeekableByteChannel channel) {
		this.channel = channel;
	}

	@Override
	@CType(type = "int64_t")
	public long seek(@CType(type = "int64_t") long offset, int whence) {
		AVFormatLib.log.trace("Seeking to {}, whence = {}", offset, whence);
        try {
        	// Stays -1 for an unrecognized whence, so that case takes the negative branch below
        	// and resets the position to 0.
        	long position = -1;
        	if (whence == STDLib.seekSet) {
        		position = offset;
        	} else if (whence == STDLib.seekCur) {
        		position = channel.position() + offset;           		
        	} else if (whence == STDLib.seekEnd) {
        		position = channel.size() + offset;           		
        	} else if (whence == AVFormatLib.SEEK_SIZE) {
        		return channel.size();            		
        	} else if (whence == AVFormatLib.SEEK_FORCE) {
        		AVFormatLib.log.warn("ignoring AVSEEK_FORCE");
        		return -1;
        	}
        	
        	// Negative targets are clamped to 0 and 0 is returned; for example, offset -10 with
        	// seekSet ends at position 0.
        	if (position >= 0) {
        		channel.position(position);
        	} else {
        		AVFormatLib.log.warn("Seek to negative position: " + position + ", offset: " + offset + ", whence: " + whence);
        		position = 0;
        		channel.position(position);
        	}
        	
        	return position;
        } catch (Exception e) {
        	// A closed channel on an interrupted thread is expected, so only other failures are
        	// logged; both cases return the generic error.
        	boolean isClosedByInterrupt = e instanceof ClosedChannelException && Thread.currentThread().isInterrupted();
        	if (!isClosedByInterrupt) {
        		AVFormatLib.log.warn("Seek failed: {}, offset: {}, whence: {}", e.getMessage(), offset, whence);	
        	}
        	return AVUtilLib.unknownError;
        }
	}
}
