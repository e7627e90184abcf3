package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.streams.MediaContainer;

/**
 * Counts the main video stream's resolution. Containers without a main video stream are skipped.
 */
class ResolutionSection extends ReportSection<MediaContainer, Resolution> {
  final ReportStatistics statistics;

  ResolutionSection(ReportStatistics statistics, String title) {
    super(title);
    this.statistics = statistics;
  }

  @Override
  protected Resolution extractValue(MediaContainer mediaContainer) {
    VideoStream videoStream = mediaContainer.getMainVideoStream();
    if (videoStream == null) return null;
    return videoStream.getResolution();
  }
}
