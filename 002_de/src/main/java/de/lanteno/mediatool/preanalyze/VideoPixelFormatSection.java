/*
 * Report section that tallies, for each container, the pair of codec and pixel format taken from
 * its main video stream. extractValue delegates to extractVideoPixelFormat, which returns null
 * when there is no main video stream. formatValue delegates to formatKey, which passes each part
 * of the pair through CreateReportAction.valueOrUnknown and joins the two with a slash.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.mediatool.preanalysis.CreateReportAction;
import de.lanteno.mediatool.preanalysis.ReportSection;
import de.lanteno.mediatool.preanalysis.ReportStatistics;
import de.lanteno.base.Pair;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;

/**
 * Keys are (video codec, pixel format) pairs.
 */
public class VideoPixelFormatSection extends ReportSection<MediaContainer, Pair<VideoCodec, PixelFormat>> {

	final ReportStatistics stats;
	
	public VideoPixelFormatSection(ReportStatistics stats, String title) {
		super(title);
		this.stats = stats;
	}

	protected Pair<VideoCodec, PixelFormat> extractVideoPixelFormat(MediaContainer ctx) {
		final VideoStream videoTrack = ctx.getMainVideoStream();
		if(videoTrack == null) {
			return null;
		}
		return Pair.of(videoTrack.getCodec(), videoTrack.getPixelFormat());
	}
	
	protected String formatKey(Pair<VideoCodec, PixelFormat> key) {
		return CreateReportAction.valueOrUnknown(key.first) + "/" + CreateReportAction.valueOrUnknown(key.second);
	}
	
	@Override
	protected String formatValue(Pair<VideoCodec, PixelFormat> key) {
		return formatKey(key);
	}

	@Override
	protected Pair<VideoCodec, PixelFormat> extractValue(MediaContainer ctx) {
		return extractVideoPixelFormat(ctx);
	}
}
