package de.lanteno.apple.frameworks.jni.coremedia;

import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer.CMSampleBufferRef;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader.CMTime;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.time.TimeValue;

/**
 * A packet builder that takes its times from a CoreMedia sample buffer.
 */
public class SampleBuilder extends PacketBuilder {

	/**
	 * Takes the sample's presentation and decode times and its duration; a decode time CoreMedia
	 * leaves invalid stays TimeValue.INVALID.
	 */
	public SampleBuilder fromSampleBuffer(CMSampleBufferRef sampleBuffer) {
		setPts(read(CMSampleBuffer.CMSampleBufferGetPresentationTimeStamp(sampleBuffer)));
		setDts(read(CMSampleBuffer.CMSampleBufferGetDecodeTimeStamp(sampleBuffer)));
		setDuration(read(CMSampleBuffer.CMSampleBufferGetDuration(sampleBuffer)));
		return this;
	}

	private static TimeValue read(CMTime time) {
		try {
			return time.toTimeValue();
		} finally {
			CMTime.safeFreeCMTime(time);
		}
	}
}
