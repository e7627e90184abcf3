package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;

/**
 * Counts the main audio stream's channel layout. Containers without a main audio stream are skipped.
 */
class ChannelLayoutSection extends ReportSection<MediaContainer, ChannelLayout> {
  final ReportStatistics statistics;

  ChannelLayoutSection(ReportStatistics statistics, String title) {
    super(title);
    this.statistics = statistics;
  }

  @Override
  protected ChannelLayout extractValue(MediaContainer mediaContainer) {
    AudioStream audioStream = mediaContainer.getMainAudioStream();
    if (audioStream == null) return null;
    return audioStream.getChannelLayout();
  }
}
