/*
 * Takes each item from the pipeline input and returns it unchanged. If the stream filter accepts
 * its stream, every value in its first buffer is reported to the registered level callback. Only
 * audio in signed 16-bit or float sample formats is measured; any other media type or sample
 * format throws. Decibels are relative to full scale, so a silent sample yields negative infinity.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.info.AudioStreamInfo;
import de.lanteno.media.av.info.StreamInfo;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.settings.CallbackRegistry;
import de.lanteno.settings.ConfigFactory;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class LevelMeterPipeline extends Pipeline {

	private final CallbackRegistry<LevelCallback> callback = ConfigFactory.create("callback", null, false, LevelCallback.class, this);

	public LevelMeterPipeline() {
	}

	@Override
	protected AvProfiler process() {
		AvProfiler profiler = getInput().take();
		StreamInfo streamInfo = profiler.getAttribute(StreamInfo.class);

		// Items whose stream the filter rejects pass through without being measured or
		// type-checked.
		if (!getStreamFilter().get().apply(streamInfo)) {
			return profiler;
		}

		if (profiler.getMediaType() == MediaType.AUDIO) {
			SampleFormat sampleFormat = ((AudioStreamInfo)profiler.getAttribute(StreamInfo.class)).getSampleFormat();
			switch (sampleFormat) {
				case SIGNED_16_BIT:
					measureSigned16(profiler);
					break;
				case FLOAT:
					measureFloat(profiler);
					break;
				default:
					throw new IllegalStateException("Unsupported sample format " + sampleFormat);
			}
		} else {
			throw new IllegalStateException("Unsupported type " + profiler.getMediaType());
		}

		return profiler;
	}

	/**
	 * Reads the first buffer as 16-bit values. The index counts individual values, so interleaved
	 * channels each get their own index. Example: level 16384 gives 16384 / 32767 ≈ 0.5, and 20 ×
	 * log10(0.5) ≈ −6.02 dB.
	 */
	private void measureSigned16(AvProfiler profiler) {
		ByteBuffer result = profiler.getBuffer(0);
		ShortBuffer timestepData = result.asShortBuffer();
		int limit = timestepData.limit();
		for (int index = 0; index < limit; index++) {
			short level = timestepData.get(index);
			double db = 20.0 * Math.log10(Math.abs(level / 32767.0));
			callback.get().onSample(profiler, index, level, db);
		}
		// Leaves the byte buffer at position zero for the next stage, since the item is passed on
		// after measuring.
		result.position(0);
	}

	private void measureFloat(AvProfiler profiler) {
		ByteBuffer result = profiler.getBuffer(0);
		FloatBuffer timestepData = result.asFloatBuffer();
		int limit = timestepData.limit();
		for (int index = 0; index < limit; index++) {
			// Example: 1.0 gives 0 dB, −0.5 gives about −6.02 dB, and 0 gives negative infinity.
			float level = timestepData.get(index);
			// float samples are already normalized to full scale 1.0
			double db = 20.0 * Math.log10(Math.abs(level));
			callback.get().onSample(profiler, index, level, db);
		}
		result.position(0);
	}

	public CallbackRegistry<LevelCallback> getCallback() {
		return callback;
	}

}
