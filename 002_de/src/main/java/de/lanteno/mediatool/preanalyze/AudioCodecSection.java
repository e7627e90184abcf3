/*
 * Counts how many analysed containers use each audio codec, read from the container's audio track;
 * a container without an audio track yields null, which StatisticsSection.count skips.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;

class AudioCodecSection extends StatisticsSection<MediaContainer, AudioCodec> {

	final ReportStats stats;
	
	AudioCodecSection(ReportStats stats, String title) {
		super(title);
		this.stats = stats;
	}

	@Override
	protected AudioCodec extractKey(MediaContainer ctx) {
		final AudioTrack audioTrack = ctx.getAudioTrack();
		if(audioTrack == null) {
			return null;
		}
		return audioTrack.getAudioCodec();
	}
}
