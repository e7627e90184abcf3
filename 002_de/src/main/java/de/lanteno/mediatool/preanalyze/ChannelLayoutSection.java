/*
 * Counts how many analysed containers share each channel layout of their audio track; containers
 * with no audio track return null from extractKey and are left out of the counts.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;

class ChannelLayoutSection extends StatisticsSection<MediaContainer, ChannelLayout> {

	final ReportStats stats;
	
	ChannelLayoutSection(ReportStats stats, String title) {
		super(title);
		this.stats = stats;
	}

	@Override
	protected ChannelLayout extractKey(MediaContainer ctx) {
		final AudioTrack audioTrack = ctx.getAudioTrack();
		if(audioTrack == null) {
			return null;
		}
		return audioTrack.getChannelLayout();
	}
}
