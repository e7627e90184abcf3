/*
 * Answers libavformat seek requests against a SeekableByteChannel. It turns whence and offset into
 * an absolute position, moves the channel there and returns that position, or reports the channel
 * size for the size query. AVFormatLib.allocIOContext installs it only when the channel is
 * seekable.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.CType;
import de.lanteno.jni.STDLib;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;

class ChannelSeekCallback implements AVFormatLib.SeekCallback {
	final SeekableByteChannel channel;
	
	
	ChannelSeekCallback(SeekableByteChannel channel) {
		this.channel = channel;
	}
	
	
	@Override
	@CType("int64_t") 
	public long seek(@CType("int64_t") long offset, int whence) {
		AVFormatLib.log.trace("Seeking to {}, whence = {}", offset, whence);
		
		try {
            // The -1 remains for any whence not matched below. Such a request falls into the
            // negative branch and rewinds to 0.
            long position = -1;
            if (whence == STDLib.seekSet) {
            	position = offset;
            }
            else if (whence == STDLib.seekCur) {
                position = channel.position() + offset;
            }
            else if (whence == STDLib.seekEnd) {
                // The position is relative to the end: a size of 1000 and an offset of -100 give
                // position 900.
                position = channel.size() + offset;
            }
            else if (whence == AVFormatLib.SEEK_SIZE) {
                return channel.size();
            }
            else if (whence == AVFormatLib.SEEK_FORCE) {
                AVFormatLib.log.warn("ignoring AVSEEK_FORCE");
                // Forced seeks are declined with -1 instead of moving the channel.
                return -1;
            }
            
            if (position >= 0) {
                channel.position(position);
                return position;
            }
            else {
                // sometimes position = -1 happens
                AVFormatLib.log.warn("Seek to negative position: " + position + ", offset: " + offset + ", whence: " + whence);
                channel.position(0);
                return 0;
            }
        }
        catch (Exception e) {
        	// A ClosedChannelException on an interrupted thread is not logged. Every failure still
        	// returns the unknown error code.
        	if (!(e instanceof ClosedChannelException) 
        			|| !Thread.currentThread().isInterrupted()) {
        		AVFormatLib.log.warn("Seek failed: {}, offset: {}, whence: {}", e.getMessage(), offset, whence);
        	}
            return AVUtilLib.unknownError;
        }
	}
}
