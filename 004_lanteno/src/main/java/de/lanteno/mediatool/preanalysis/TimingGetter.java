/*
 * Report section that pulls the timing from a metadata holder's audio stream info.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.Timing;
import de.lanteno.media.av.metadata.AudioStreamInfo;
import de.lanteno.media.av.metadata.AvMetadataHolder;

class TimingGetter extends ReportSection<AvMetadataHolder, Timing> { // NOSONAR

	final ReportStatistics reportData;

	TimingGetter(final ReportStatistics reportData, final String name) {
		super(name);
		this.reportData = reportData;
	}

	@Override
	protected Timing extract(final AvMetadataHolder holder) { // NOSONAR
		AudioStreamInfo s = holder.getAudioStreamInfo();
		// Null when no audio stream info exists, so extraction does not fail on such files.
		return s == null ? null : s.getTiming();
	}

}
