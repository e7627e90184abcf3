/*
 * Adds to the report a count of codecs found on tracks that are neither video nor audio.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.MediaTrack;

/**
 * Counts the first codec that is neither a video nor an audio codec.
 */
class OtherCodecsSection extends StatisticsSection<MediaContainer, Codec> {

	final ReportStats stats;
	
	OtherCodecsSection(ReportStats stats, String title) {
		super(title);
		this.stats = stats;
	}

	@Override
	protected Codec extractKey(MediaContainer ctx) {
		for(final MediaTrack track: ctx.getTracks()) {
			final Codec codec = track.getCodec();
			// A null codec matches neither instanceof test, so it is returned at once; a track
			// with no codec placed ahead of another codec makes the result null, and nothing is
			// counted.
			if(codec instanceof VideoCodec || codec instanceof AudioCodec) {
				continue;
			}
			return codec;
		}
		return null;
	}
}
