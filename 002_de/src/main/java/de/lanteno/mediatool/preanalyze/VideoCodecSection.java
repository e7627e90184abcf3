/*
 * Counts how many analysed containers use each video codec, read through getCodecId of the video
 * track; containers without a video track yield null and are skipped.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;

class VideoCodecSection extends StatisticsSection<MediaContainer, VideoCodec> {

	final ReportStats stats;
	
	VideoCodecSection(ReportStats stats, String title) {
		super(title);
		this.stats = stats;
	}

	@Override
	protected VideoCodec extractKey(MediaContainer ctx) {
		final VideoTrack videoTrack = ctx.getVideoTrack();
		if(videoTrack == null) {
			return null;
		}
		return videoTrack.getCodecId();
	}
}
