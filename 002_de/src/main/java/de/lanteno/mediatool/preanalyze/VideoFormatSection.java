package de.lanteno.mediatool.preanalyze;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;

/**
 * Uses the raw base type. The overrides below take Object and cast it to MediaContainer and the
 * pair key.
 */
class VideoFormatSection extends StatisticsSection {

	final ReportStats stats;
	
	VideoFormatSection(ReportStats stats, String title) {
		super(title);
		this.stats = stats;
	}

	protected Pair<ContainerFormat, VideoCodec> extractVideoFormat(MediaContainer ctx) {
		final VideoTrack videoTrack = ctx.getVideoTrack();
		if(videoTrack == null) {
			return null;
		}
		// Both parts come from the container, so one container format with two video codecs gives
		// two keys.
		return Pair.of(ctx.getFormat(), videoTrack.getCodecId());
	}
	
	protected String formatKey(Pair<ContainerFormat, VideoCodec> key) {
		// A null part is shown as "Unknown", so partly missing formats still get a label.
		return CreateReportActionImpl.displayValue(key.first) + "/" + CreateReportActionImpl.displayValue(key.second);
	}
	
	@Override
	protected String keyLabel(Object key) {
		return formatKey((Pair<ContainerFormat, VideoCodec>) key);
	}

	@Override
	protected Object extractKey(Object ctx) {
		return extractVideoFormat((MediaContainer)ctx);
	}
}
