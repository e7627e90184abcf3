package de.lanteno.mediatool.preanalyze;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;

/**
 * Keys are (video codec, pixel format) pairs. The raw base type is why the overrides take Object
 * and cast.
 */
class VideoPixelFormatSection extends StatisticsSection {

	final ReportStats stats;
	
	VideoPixelFormatSection(ReportStats stats, String title) {
		super(title);
		this.stats = stats;
	}

	protected Pair<VideoCodec, PixelFormat> extractVideoPixelFormat(MediaContainer ctx) {
		final VideoTrack videoTrack = ctx.getVideoTrack();
		if(videoTrack == null) {
			return null;
		}
		return Pair.of(videoTrack.getCodecId(), videoTrack.getPixelFormat());
	}
	
	protected String formatKey(Pair<VideoCodec, PixelFormat> key) {
		// A null part is shown as "Unknown".
		return CreateReportActionImpl.displayValue(key.first) + "/" + CreateReportActionImpl.displayValue(key.second);
	}
	
	@Override
	protected String keyLabel(Object key) {
		return formatKey((Pair<VideoCodec, PixelFormat>) key);
	}

	@Override
	protected Object extractKey(Object ctx) {
		return extractVideoPixelFormat((MediaContainer)ctx);
	}
}
