/*
 * Holds every number one report run gathers. Plain counters, sums and averages are updated
 * directly by ReportWorker through package-visible fields. A map counts pairs of container format
 * and video codec, and a set of ReportSection instances each keep their own value counts.
 * ReportWorker creates a new instance per run, so every report starts from zero. Each section gets
 * its localized title at construction and is passed this object.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.mediatool.preanalyze.VideoPixelFormatSection;
import de.lanteno.mediatool.preanalyze.VideoFormatSection;
import de.lanteno.base.Pair;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.mediatool.Resources;

import java.util.HashMap;
import java.util.Map;

public class ReportStatistics {
  // time statistics
  double totalDuration = 0;
  int itemCount = 0;
  // count statistics
  int videoCount = 0;
  int audioCount = 0;
  int imageCount = 0;
  /**
   * Items of media type VIDEO or AUDIO, and the divisor of averageDuration. Unlike videoCount and
   * audioCount, it is not reduced when analysis of an item throws.
   */
  int mediaCount = 0;
  /**
   * Items whose media analysis threw; each one is also taken back out of its type counter.
   */
  int errorCount = 0;
  int subclipCount = 0;
  int defaultClipCount = 0;
  double averageDuration = 0;
  /**
   * Sum of subclip marker durations in seconds. subclipCount and defaultClipCount are marker
   * counts, and defaultClipLength sums effective ranges in seconds.
   */
  double subclipDuration = 0;
  double defaultClipLength = 0;
  // file statistics
  long totalFileSize = 0;
  double averageFileSize = 0;
  double averageBitrate = 0;
  // streams statistics
  Map<Pair<ContainerFormat, VideoCodec>, Integer> formatCounts = new HashMap<>();

  ReportSection<MediaContainer, PixelFormat> pixelFormatSection = new PixelFormatSection(this, Resources.getText("ReportDialog.Labels.PixelFormat"));
  ReportSection<MediaContainer, Resolution> resolutionSection = new TrackDimensionSource(this, Resources.getText("ReportDialog.Labels.Resolution"));
  ReportSection<MediaContainer, AspectRatio> aspectRatioSection = new TrackInfoSource(this, Resources.getText("ReportDialog.Labels.AspectRatio"));
  ReportSection<MediaContainer, FrameRate> frameRateSection = new TrackMetadataSource(this, Resources.getText("ReportDialog.Labels.FrameRate"));

  ReportSection<MediaContainer, Pair<ContainerFormat, VideoCodec>> videoFormatSection = new VideoFormatSection(this, Resources.getText("ReportDialog.Labels.VideoFormat"));
  ReportSection<MediaContainer, Pair<VideoCodec, PixelFormat>> videoPixelFormatSection = new VideoPixelFormatSection(this, Resources.getText("ReportDialog.Labels.VideoPixelFormat"));
  ReportSection<MediaContainer, VideoCodec> videoCodecSection = new AudioTrackSource(this, Resources.getText("ReportDialog.Labels.VideoCodec"));

  ReportSection<MediaContainer, StreamCodec> audioCodecSection = new ContainerStreamSource(this, Resources.getText("ReportDialog.Labels.AudioCodec"));
  ReportSection<MediaContainer, ChannelLayout> channelLayoutSection = new ContainerMetaSource(this, Resources.getText("ReportDialog.Labels.ChannelLayout"));
  ReportSection<MediaContainer, Codec2> otherCodecsSection = new PrimaryTrackSource(this, Resources.getText("ReportDialog.Labels.OtherCodecs"));
}
