package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.streams.MediaContainer;

/**
 * Counts the main video stream's display aspect ratio. Containers without a main video stream are skipped.
 */
class AspectRatioSection extends ReportSection<MediaContainer, AspectRatio> {
  final ReportStatistics statistics;

  AspectRatioSection(ReportStatistics statistics, String title) {
    super(title);
    this.statistics = statistics;
  }

  @Override
  protected AspectRatio extractValue(MediaContainer mediaContainer) {
    VideoStream videoStream = mediaContainer.getMainVideoStream();
    if (videoStream == null) return null;
    return videoStream.getDisplayAspectRatio();
  }
}
