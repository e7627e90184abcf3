/*
 * Receives each measured sample value's index, raw level and decibel value.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.media.av.AvProfiler;

public interface LevelCallback {

	void onSample(AvProfiler profiler, int sampleIndex, double level, double db);

}
