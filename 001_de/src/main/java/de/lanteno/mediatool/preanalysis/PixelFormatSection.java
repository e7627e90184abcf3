package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;

/**
 * Counts the main video stream's pixel format. Containers without a main video stream are skipped.
 */
class PixelFormatSection extends ReportSection<MediaContainer, PixelFormat> {
  final ReportStatistics statistics;

  PixelFormatSection(ReportStatistics statistics, String title) {
    super(title);
    this.statistics = statistics;
  }

  @Override
  protected PixelFormat extractValue(MediaContainer mediaContainer) {
    VideoStream videoStream = mediaContainer.getMainVideoStream();
    if (videoStream == null) return null;
    return videoStream.getPixelFormat();
  }
}
