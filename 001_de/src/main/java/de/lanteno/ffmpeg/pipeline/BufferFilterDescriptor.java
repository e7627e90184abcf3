/*
 * Describes FFmpeg's "buffer" source filter for a video stream. getArguments renders the stream's
 * size, pixel format, time base, pixel aspect and frame rate as one option string.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.media.av.streams.VideoStream;

class BufferFilterDescriptor implements FilterConfig<VideoStream>
{
	@Override
	public String getName()
	{
		return "buffer";
	}

	@Override
	public String getArguments(VideoStream value)
	{
		// Each rational is written as num/den. For example, a 25/1 frame rate becomes
		// frame_rate=25/1.
		return String.format("video_size=%dx%d:pix_fmt=%d:time_base=%d/%d:pixel_aspect=%d/%d:frame_rate=%d/%d", 
			value.getWidth(), 
			value.getHeight(), 
			AVPixelFormat.fromPixelFormat(value.getPixelFormat()).value(), 
			value.getTimeBase().getNumerator(), 
			value.getTimeBase().getDenominator(),
			value.getPixelAspectRatio().getNumerator(),
			value.getPixelAspectRatio().getDenominator(),
			value.getFrameRate().getNumerator(),
			value.getFrameRate().getDenominator());
	}
}
