/*
 * Counts how many analysed containers share each Resolution that Resolution.of builds from the
 * video track's getRefFrames and getDelay values; containers without a video track are not
 * counted.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.media.codec.Resolution;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;

class ResolutionSection extends StatisticsSection<MediaContainer, Resolution> {

	final ReportStats stats;
	
	ResolutionSection(ReportStats stats, String title) {
		super(title);
		this.stats = stats;
	}

	@Override
	protected Resolution extractKey(MediaContainer ctx) {
		final VideoTrack videoTrack = ctx.getVideoTrack();
		if(videoTrack == null) {
			return null;
		}
		return Resolution.of(videoTrack.getRefFrames(), videoTrack.getDelay());
	}
}
