package de.lanteno.mediatool.preanalysis;

import de.lanteno.base.Pair;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.streams.MediaContainer;

/**
 * Counts container format and video codec together. Containers without a main video stream are skipped.
 */
class VideoFormatSection extends ReportSection<MediaContainer, Pair<ContainerFormat, VideoCodec>> {
  final ReportStatistics statistics;

  VideoFormatSection(ReportStatistics statistics, String title) {
    super(title);
    this.statistics = statistics;
  }

  @Override
  protected Pair<ContainerFormat, VideoCodec> extractValue(MediaContainer mediaContainer) {
    VideoStream videoStream = mediaContainer.getMainVideoStream();
    if (videoStream == null) return null;
    return Pair.of(mediaContainer.getAttributes(), videoStream.getCodec());
  }

  /**
   * A missing part is shown as the localized "Unknown".
   */
  @Override
  protected String formatValue(Pair<ContainerFormat, VideoCodec> pair) {
    return CreateReportAction.valueOrUnknown(pair.first) + "/" + CreateReportAction.valueOrUnknown(pair.second);
  }
}
