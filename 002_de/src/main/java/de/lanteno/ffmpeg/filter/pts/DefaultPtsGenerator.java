/*
 * Converts a frame's best-effort timestamp and duration with Timestamp2.ofTicksIn and the input
 * track's metadata; the no-PTS sentinel and a zero duration both become UNDEFINED.
 */
package de.lanteno.ffmpeg.filter.pts;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;

public class DefaultPtsGenerator implements PtsGenerator {
	@Override
	public Timestamp2 getPts(AVFrame frame, MediaTrack inputStream) {
		long tstamp = frame.best_effort_timestamp();
		return tstamp == AVUtilLib.noPtsValue ? Timestamp2.UNDEFINED : Timestamp2.ofTicksIn(tstamp, inputStream.getMetadata());
	}

	@Override
	public Timestamp2 getDuration(AVFrame frame, MediaTrack inputStream) {
		long duration = frame.duration();
		return duration == 0 ? Timestamp2.UNDEFINED : Timestamp2.ofTicksIn(duration, inputStream.getMetadata());
	}
}
