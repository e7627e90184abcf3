package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.streams.MediaContainer;

/**
 * Counts the main video stream's codec. Containers without a main video stream are skipped.
 */
class VideoCodecSection extends ReportSection<MediaContainer, VideoCodec> {
  final ReportStatistics statistics;

  VideoCodecSection(ReportStatistics statistics, String title) {
    super(title);
    this.statistics = statistics;
  }

  @Override
  protected VideoCodec extractValue(MediaContainer mediaContainer) {
    VideoStream videoStream = mediaContainer.getMainVideoStream();
    if (videoStream == null) return null;
    return videoStream.getCodec();
  }
}
