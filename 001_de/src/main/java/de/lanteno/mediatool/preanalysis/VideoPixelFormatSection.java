package de.lanteno.mediatool.preanalysis;

import de.lanteno.base.Pair;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.streams.MediaContainer;

/**
 * Counts video codec and pixel format together. Containers without a main video stream are skipped.
 */
class VideoPixelFormatSection extends ReportSection<MediaContainer, Pair<VideoCodec, PixelFormat>> {
  final ReportStatistics statistics;

  VideoPixelFormatSection(ReportStatistics statistics, String title) {
    super(title);
    this.statistics = statistics;
  }

  @Override
  protected Pair<VideoCodec, PixelFormat> extractValue(MediaContainer mediaContainer) {
    VideoStream videoStream = mediaContainer.getMainVideoStream();
    if (videoStream == null) return null;
    return Pair.of(videoStream.getCodec(), videoStream.getPixelFormat());
  }

  /**
   * A missing part is shown as the localized "Unknown".
   */
  @Override
  protected String formatValue(Pair<VideoCodec, PixelFormat> pair) {
    return CreateReportAction.valueOrUnknown(pair.first) + "/" + CreateReportAction.valueOrUnknown(pair.second);
  }
}
