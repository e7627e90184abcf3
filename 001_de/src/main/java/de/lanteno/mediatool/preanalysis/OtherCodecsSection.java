package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.MediaContainer;

/**
 * Counts the codec of the first stream that is neither video nor audio. Containers without one are skipped.
 */
class OtherCodecsSection extends ReportSection<MediaContainer, Codec2> {
  final ReportStatistics statistics;

  OtherCodecsSection(ReportStatistics statistics, String title) {
    super(title);
    this.statistics = statistics;
  }

  @Override
  protected Codec2 extractValue(MediaContainer mediaContainer) {
    for (Stream2 stream : mediaContainer.getStreams()) {
      Codec2 codec = stream.getCodecType();
      if (codec instanceof VideoCodec || codec instanceof AudioCodec) {
        continue;
      }
      return codec;
    }
    return null;
  }
}
