/*
 * Mutable holder for one report run: ReportWorker fills the counters and sums while it loops over
 * the files, then derives the averages, and the report dialog reads the result. Each statistics
 * section is built in a field initializer with this object and a localized title, and keeps its
 * own per-key counts, so a new ReportStats starts every counter and section empty. Only the
 * worker's background thread writes it, and the result is read after get returns.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.mediatool.Resources;

import java.util.HashMap;
import java.util.Map;

class ReportStats {
	double totalDuration = 0;
	int itemCount = 0;
	int videoCount = 0;
	int audioCount = 0;
	int imageCount = 0;
	/**
	 * Files whose category is video or audio, counted before analysis so that failures stay
	 * included; it is the divisor for averageDuration.
	 */
	int analyzedCount = 0;
	int errorCount = 0;
	double averageDuration = 0;
	/**
	 * Sum of getSize over every file, including images and failed files; averageSize divides it by
	 * the selection size.
	 */
	long totalSize = 0;
	double averageSize = 0;
	double averageBitRate = 0;

	// video format statistics
	Map<Pair<ContainerFormat, VideoCodec>, Integer> videoFormatCounts = new HashMap<Pair<ContainerFormat,VideoCodec>, Integer>();

	// pixel format statistics
	StatisticsSection<MediaContainer, PixelFormat> pixelFormatSection = new PixelFormatSection(this, Resources.getString("ReportDialog.Labels.PixelFormat"));
	
	// resolution statistics
	StatisticsSection<MediaContainer, Resolution> resolutionSection = new ResolutionSection(this, Resources.getString("ReportDialog.Labels.Resolution"));
	
	// aspect ratio statistics
	StatisticsSection<MediaContainer, AspectRatio> aspectRatioSection = new AspectRatioSection(this, Resources.getString("ReportDialog.Labels.AspectRatio"));
	
	// frame rate statistic
	StatisticsSection<MediaContainer, FrameRate> frameRateSection = new FrameRateSection(this, Resources.getString("ReportDialog.Labels.FrameRate"));

	// video format statistics
	StatisticsSection<MediaContainer, Pair<ContainerFormat, VideoCodec>> videoFormatSection = new VideoFormatSection(this, Resources.getString("ReportDialog.Labels.VideoFormat"));

	// video pixel format statistics
	StatisticsSection<MediaContainer, Pair<VideoCodec, PixelFormat>> videoPixelFormatSection = new VideoPixelFormatSection(this, Resources.getString("ReportDialog.Labels.VideoPixelFormat"));

	// video codec statistic
	StatisticsSection<MediaContainer, VideoCodec> videoCodecSection = new VideoCodecSection(this, Resources.getString("ReportDialog.Labels.VideoCodec"));

	// audio codec statistic
	StatisticsSection<MediaContainer, AudioCodec> audioCodecSection = new AudioCodecSection(this, Resources.getString("ReportDialog.Labels.AudioCodec"));

	// channel layout statistic
	StatisticsSection<MediaContainer, ChannelLayout> channelLayoutSection = new ChannelLayoutSection(this, Resources.getString("ReportDialog.Labels.ChannelLayout"));
	
	// any other tracks
	StatisticsSection<MediaContainer, Codec> otherCodecsSection = new OtherCodecsSection(this, Resources.getString("ReportDialog.Labels.OtherCodecs"));
}
