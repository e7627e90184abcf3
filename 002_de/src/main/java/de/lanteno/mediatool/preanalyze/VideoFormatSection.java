/*
 * Report section that tallies, for each container, the pair of container format and
 * main-video-stream codec, and labels each pair for display. extractValue delegates to
 * extractVideoFormat. formatValue delegates to formatKey, which passes each part of the pair
 * through CreateReportAction.valueOrUnknown and joins the two with a slash.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.mediatool.preanalysis.CreateReportAction;
import de.lanteno.mediatool.preanalysis.ReportSection;
import de.lanteno.mediatool.preanalysis.ReportStatistics;
import de.lanteno.base.Pair;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;

/**
 * Keys are (container format, video codec) pairs of each container's main video stream.
 */
public class VideoFormatSection extends ReportSection<MediaContainer, Pair<ContainerFormat, VideoCodec>> {

	final ReportStatistics stats;
	
	public VideoFormatSection(ReportStatistics stats, String title) {
		super(title);
		this.stats = stats;
	}

	protected Pair<ContainerFormat, VideoCodec> extractVideoFormat(MediaContainer ctx) {
		final VideoStream videoTrack = ctx.getMainVideoStream();
		// A container without a main video stream gives no pair, and null is returned instead.
		if(videoTrack == null) {
			return null;
		}
		return Pair.of(ctx.getFormat(), videoTrack.getCodec());
	}
	
	protected String formatKey(Pair<ContainerFormat, VideoCodec> key) {
		return CreateReportAction.valueOrUnknown(key.first) + "/" + CreateReportAction.valueOrUnknown(key.second);
	}
	
	@Override
	protected String formatValue(Pair<ContainerFormat, VideoCodec> key) {
		return formatKey(key);
	}

	@Override
	protected Pair<ContainerFormat, VideoCodec> extractValue(MediaContainer ctx) {
		return extractVideoFormat(ctx);
	}
}
