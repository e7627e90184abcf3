/*
 * Converts between a buffer's byte length and its per-channel sample count, using the track's bit
 * width and channel count.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;

import java.nio.ByteBuffer;

public class AudioSizes {

	/**
	 * Example: a 4096-byte non-planar buffer with 2 channels and 16-bit width gives 4096 / 2 =
	 * 2048, then 2048 / 2 = 1024 samples. A planar buffer skips the channel division and measures
	 * plane 0 only.
	 */
	public static int sampleCount(MediaBuffer input) {
		Preconditions.checkNotNull( input, "null in-buffer" );
		AudioTrack inputStream = (AudioTrack) input
				.get( MediaTrack.class );
		ByteBuffer buffer = input.getBuffer( 0 );
		
		
		int buffersize = buffer.limit();
		if(false == inputStream.getChannelLayout().isPlanar())
			buffersize /= inputStream.getSampleFormat().getChannelCount();	
		buffersize /= (inputStream.getChannelLayout().getBitWidth() / 8);
		return buffersize;
	}
	
	/**
	 * Inverse of sampleCount: 1024 samples at 16 bits give 2048 bytes, doubled to 4096 for 2
	 * non-planar channels. The multiplication runs before the division by 8.
	 */
	public static long byteCountFor(long sampleCount, AudioTrack acce) {
		long ret = sampleCount * acce.getChannelLayout().getBitWidth() / 8 ;
		if(acce.getChannelLayout().isPlanar())
			return ret;
		else
			return ret * acce.getSampleFormat().getChannelCount();
	}

}
