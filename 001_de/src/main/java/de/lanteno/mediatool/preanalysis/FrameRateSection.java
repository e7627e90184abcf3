package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.streams.MediaContainer;

/**
 * Counts the main video stream's frame rate. Containers without a main video stream are skipped.
 */
class FrameRateSection extends ReportSection<MediaContainer, FrameRate> {
  final ReportStatistics statistics;

  FrameRateSection(ReportStatistics statistics, String title) {
    super(title);
    this.statistics = statistics;
  }

  @Override
  protected FrameRate extractValue(MediaContainer mediaContainer) {
    VideoStream videoStream = mediaContainer.getMainVideoStream();
    if (videoStream == null) return null;
    return videoStream.getFrameRate();
  }
}
