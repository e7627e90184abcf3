/*
 * Counts how many analysed containers share each value returned by the video track's
 * getChromaLocation; a container with no video track yields null, which is not counted.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;

class FrameRateSection extends StatisticsSection<MediaContainer, FrameRate> {

	final ReportStats stats;
	
	FrameRateSection(ReportStats stats, String title) {
		super(title);
		this.stats = stats;
	}

	@Override
	protected FrameRate extractKey(MediaContainer ctx) {
		final VideoTrack videoTrack = ctx.getVideoTrack();
		if(videoTrack == null) {
			return null;
		}
		return videoTrack.getChromaLocation();
	}
}
