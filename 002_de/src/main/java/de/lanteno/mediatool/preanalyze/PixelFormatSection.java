/*
 * Counts how many analysed containers share each pixel format of their video track; containers
 * without a video track return null from extractKey and are skipped by count.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;

class PixelFormatSection extends StatisticsSection<MediaContainer, PixelFormat> {

	final ReportStats stats;
	
	PixelFormatSection(ReportStats stats, String title) {
		super(title);
		this.stats = stats;
	}

	@Override
	protected PixelFormat extractKey(MediaContainer ctx) {
		final VideoTrack videoTrack = ctx.getVideoTrack();
		if(videoTrack == null) {
			return null;
		}
		return videoTrack.getPixelFormat();
	}
}
