/*
 * Counts how many analysed containers share each value returned by the video track's
 * getDecodeTimeBase; containers without a video track yield null and so add nothing to the counts.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;

class AspectRatioSection extends StatisticsSection<MediaContainer, AspectRatio> {

	final ReportStats stats;
	
	AspectRatioSection(ReportStats stats, String title) {
		super(title);
		this.stats = stats;
	}

	@Override
	protected AspectRatio extractKey(MediaContainer ctx) {
		final VideoTrack videoTrack = ctx.getVideoTrack();
		if(videoTrack == null) {
			return null;
		}
		return videoTrack.getDecodeTimeBase();
	}
}
