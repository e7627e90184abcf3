/*
 * Strategy for deriving a filtered frame's presentation time and duration from its input track.
 */
package de.lanteno.ffmpeg.filter.pts;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;

public interface PtsGenerator {
	Timestamp2 getPts(AVFrame frame, MediaTrack inputStream);

	Timestamp2 getDuration(AVFrame frame, MediaTrack inputStream);
}
