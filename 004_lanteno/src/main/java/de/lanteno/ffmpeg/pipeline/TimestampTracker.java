/*
 * Produces consecutive audio timestamps. The first one is seeded from the frame's best-effort
 * timestamp, or from the stream start time when the frame has none. After that each timestamp is
 * the previous one plus that frame's sample duration, and later frames' own timestamps are
 * ignored. lastTimestamp holds the next expected timestamp and is the only state.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.pipeline.timing.FrameTimestamps;
import de.lanteno.media.av.info.AudioStreamInfo;
import de.lanteno.media.av.info.StreamInfo;
import de.lanteno.media.av.time.AvMetadata;

class TimestampTracker implements FrameTimestamps {
	private AvMetadata lastTimestamp = null;

	@Override
	public AvMetadata nextTimestamp(AVFrame srcFrame, StreamInfo info) {
		
		if(lastTimestamp == null) {
			if (srcFrame.best_effort_timestamp() == AVUtilLib.AV_NOPTS_VALUE) {
				lastTimestamp = info.getStartTime();
			} else {
				lastTimestamp = AvMetadata.of(srcFrame.best_effort_timestamp(), info.getTimeBase());
			}
		}
		
		
		// Example: a first timestamp of 0 followed by frames of 1024 samples at 48000 Hz gives
		// timestamps 0, 1024/48000 s and 2048/48000 s, each rescaled to the stream timebase.
		AvMetadata result = lastTimestamp.rescale(info.getTimeBase());

		AvMetadata frameTime = computeFrameTime(srcFrame, info);
		lastTimestamp = lastTimestamp.plus(frameTime);

		// A frame with zero samples does not advance the total and fails this check with an
		// IllegalStateException.
		Preconditions.checkState(
				lastTimestamp.isGreaterThan(result),
				"pts should be strictly monoton, actual=%s, next=",
				result, lastTimestamp);

		return result;
	}

	@Override
	public AvMetadata frameTimestamp(AVFrame srcFrame, StreamInfo info) {
		AvMetadata frameTime = computeFrameTime(srcFrame, info);
		frameTime = frameTime.rescale(info.getTimeBase());
		// Also rejects a zero-sample frame, so a frame given zero duration is never returned.
		Preconditions.checkState(frameTime.isGreaterThan(AvMetadata.ZERO));
		return frameTime;
	}

	private AvMetadata computeFrameTime(AVFrame srcFrame, StreamInfo stream) {

		AvMetadata frameTime = AvMetadata.fromSamples(srcFrame.nb_samples(), ((AudioStreamInfo)stream).getSampleRate());
		return frameTime;
	}

}
