/*
 * Report section that pulls the audio format from a metadata holder's audio stream info.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.AudioFormat;
import de.lanteno.media.av.metadata.AudioStreamInfo;
import de.lanteno.media.av.metadata.AvMetadataHolder;

class FrameGetter extends ReportSection<AvMetadataHolder, AudioFormat> { // NOSONAR

	final ReportStatistics reportData;

	FrameGetter(final ReportStatistics reportData, final String name) {
		super(name);
		this.reportData = reportData;
	}

	@Override
	protected AudioFormat extract(final AvMetadataHolder holder) { // NOSONAR
		AudioStreamInfo s = holder.getAudioStreamInfo();
		// Null when the holder has no audio stream info, so files without audio give no value
		// rather than an exception.
		return s == null ? null : s.getFormat();
	}

}
