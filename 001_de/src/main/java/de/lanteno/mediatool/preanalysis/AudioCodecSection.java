package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;

/**
 * Counts the main audio stream's codec. Containers without a main audio stream are skipped.
 */
class AudioCodecSection extends ReportSection<MediaContainer, StreamCodec> {
  final ReportStatistics statistics;

  AudioCodecSection(ReportStatistics statistics, String title) {
    super(title);
    this.statistics = statistics;
  }

  @Override
  protected StreamCodec extractValue(MediaContainer mediaContainer) {
    AudioStream audioStream = mediaContainer.getMainAudioStream();
    if (audioStream == null) return null;
    return audioStream.getStreamCodec();
  }
}
